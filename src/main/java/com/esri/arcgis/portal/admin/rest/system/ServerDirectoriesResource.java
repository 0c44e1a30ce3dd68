/*
 * Serves the admin REST endpoints under /system/directories that list, show, register and edit
 * server directories through the SiteManager singleton's system manager. Each handler takes the
 * request's JspObject from baseContext, sets its breadcrumbs and payload, and renders it with
 * buildResponse against one of the view links, or with buildErrorResponse when it catches an
 * exception. Every view link, breadcrumb path, label and redirect target comes from the static
 * strings table, which the class initializer fills before any instance field reads it. The POST
 * handlers sanitize their form values before use and answer HTML clients with a redirect instead
 * of a rendered page.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryInfos;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Path("/system/directories")
public class ServerDirectoriesResource extends AdminBaseResource {

    /**
     * These instance fields can read strings because the static initializer at the end of the
     * class runs at class initialization, before any instance is constructed; each value selects
     * the view one handler renders.
     */
    private String rootLink = strings[15];
    private String registerLink = strings[14];
    private String directoryLink = strings[13];
    private String editLink = strings[16];

    /**
     * Lists all registered server directories.
     *
     * @throws URISyntaxException
     */
    @GET
    public Response getRoot() throws URISyntaxException {
        // Only URISyntaxException is caught here, so a failure from assertSiteConfigured or from
        // the directory lookup leaves the method instead of becoming an error response.
        final JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            ServerDirectory[] serverDirectories = SiteManager.getInstance().getSystemManager().getAllServerDirectories();
            // The whole array is wrapped as a list, together with a label from strings, for the
            // listing view.
            jspObject.setObject(new ServerDirectoryInfos(Arrays.asList(serverDirectories), strings[9]));
            return buildResponse(null, new URI(rootLink), jspObject).build();
        } catch (URISyntaxException e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Gets a JSP to facilitate user input.
     *
     * @throws URISyntaxException
     */
    @Path("/register")
    @GET
    public Response getRegisterDirectory() throws URISyntaxException {
        final JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            jspObject.setObject(AdminMacros.postOnlyRequest());
            // Adds the register page's breadcrumb after the two resource-level entries that
            // buildResourceBreadcrumbs has already put.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[10]
                    + strings[11], strings[12]);
            // Unlike the listing, this view is built with an empty entity tag.
            return buildResponse(new EntityTag(""), new URI(registerLink), jspObject).build();
        } catch (URISyntaxException e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/register")
    @POST
    public Response registerDirectory(
            @FormParam("name") String name,
            @FormParam("physicalPath") String physicalPath,
            @FormParam("directoryType") String directoryType,
            @FormParam("description") String description)
            throws URISyntaxException, SiteCreationException {
        final JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // All four values are sanitized before any is used, so the directory and its type are
            // built from the cleaned text.
            name = sanitize(name);
            physicalPath = sanitize(physicalPath);
            directoryType = sanitize(directoryType);
            description = sanitize(description);
            // valueOf must match a ServerDirectoryType constant name exactly; any other value
            // throws, and the catch below turns that into an error response.
            ServerDirectory directory = new ServerDirectory(name, physicalPath, ServerDirectoryType.valueOf(directoryType));
            directory.setDescription(description);
            SiteManager.getInstance().getSystemManager().registerServerDirectory(directory);
            // The stop is requested only after registerServerDirectory returns, so a registration
            // that throws skips it; because the stop is asynchronous, the response below is still
            // built and returned.
            new TomcatController().stopServerAynchronously(10000L);
            JSONObject json = AdminMacros.createOperationSuccessObject();
            // The success object gains a numeric field of 10 under a key taken from strings.
            json.put(strings[1], 10);
            jspObject.setObject(json);
            // HTML clients get a 303 See Other redirect, and other formats receive the success
            // JSON rendered with the root listing view.
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(strings[0])).build();
            } else {
                URI uri = new URI(rootLink);
                return buildResponse(null, uri, jspObject).build();
            }
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Gets whatever information there is regarding the given
     * <code>name</code>.
     *
     * @param name
     * @throws URISyntaxException
     */
    @Path("/{name}")
    @GET
    public Response getDirectory(@PathParam("name") String name)
            throws URISyntaxException {
        final JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // A null lookup result becomes ResourceNotFoundException, which the outer catch
            // renders as an error response like any other failure.
            ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
            try {
                if (serverDirectory == null) {
                    throw new ResourceNotFoundException();
                }
            } catch (Exception e) {
                throw e;
            }
            jspObject.setObject(serverDirectory);
            // The breadcrumb key is the context path plus a strings prefix plus the name, and its
            // label is the raw name.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[8]
                    + name, name);
            URI uri = new URI(directoryLink);
            return buildResponse(null, uri, jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Gets a JSP to allow editing of the directory's physical path.
     *
     * @param name
     * @throws URISyntaxException
     */
    @Path("/{name}/edit")
    @GET
    public Response getEditDirectory(@PathParam("name") String name) throws URISyntaxException {
        final JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            jspObject.setObject(AdminMacros.postOnlyRequest());
            ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
            try {
                if (serverDirectory == null) {
                    throw new ResourceNotFoundException();
                }
            } catch (Exception e) {
                throw e;
            }
            jspObject.setObject(serverDirectory);
            // Two breadcrumbs follow the resource-level ones: one for the directory itself and one
            // for its edit page, whose key ends with a further strings suffix.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[5]
                    + name, name);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[3]
                    + name + "" + strings[4], strings[2]);
            return buildResponse(new EntityTag(""), new URI(editLink), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Edits the physical path or the description of the given
     * <code>name</code> .
     *
     * @param name
     * @param directoryPath
     * @param description
     * @throws URISyntaxException
     */
    @Path("/{name}/edit")
    @POST
    public Response editDirectory(@PathParam("name") String name,
            @FormParam("physicalPath") String directoryPath,
            @FormParam("description") String description)
            throws URISyntaxException {
        final JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Only the path and description are sanitized; the name from the URL path is passed to
            // the lookup as given.
            directoryPath = sanitize(directoryPath);
            description = sanitize(description);
            ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
            try {
                if (serverDirectory == null) {
                    throw new ResourceNotFoundException();
                }
            } catch (Exception e) {
                throw e;
            }
            try {
                // The path is always replaced, but the description changes only when the form
                // sends a non-empty value; for example, a description of "" keeps the old text,
                // and "Logs" replaces it.
                serverDirectory.setDirectoryPath(directoryPath);
                if (description != null) {
                    if (!description.isEmpty()) {
                        serverDirectory.setDescription(description);
                    }
                }
            } catch (Exception e1) {
                throw e1;
            }
            // editDirectory receives the modified object; unlike registration, no server stop
            // follows.
            SiteManager.getInstance().getSystemManager().editDirectory(serverDirectory);
            JSONObject json = AdminMacros.createOperationSuccessObject();
            json.put(strings[7], 10);
            jspObject.setObject(json);
            // As in registerDirectory, HTML clients are redirected with 303 See Other, and other
            // formats get the success JSON under the root view.
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(strings[6])).build();
            } else {
                URI uri = new URI(rootLink);
                return buildResponse(null, uri, jspObject).build();
            }
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Override
    public void buildResourceBreadcrumbs() {
        // Puts the two resource-level breadcrumbs on the JspObject that baseContext returns; the
        // GET handlers call this first and then add their page-specific entries.
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()
                + strings[18], strings[17]);
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()
                + strings[20], strings[19]);
    }
    /**
     * Filled once by the static initializer below, and read by index from 0 to 20 throughout the
     * class.
     */
    private final static String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        // Each entry is decoded on its own, and the key position restarts at zero for every
        // string.
        for (int index = 0; index < decoded.length; index++) {
            // each character is XOR-ed with a repeating five-value key
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key depends on pos modulo 5: position 7 gives remainder 2 and key 104, and
                // position 4 falls to the default branch with key 87.
                switch (pos % 5) {
                    case 0: {
                        key = 85;
                        break;
                    }
                    case 1: {
                        key = 46;
                        break;
                    }
                    case 2: {
                        key = 104;
                        break;
                    }
                    case 3: {
                        key = 87;
                        break;
                    }
                    default: {
                        key = 87;
                        break;
                    }
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning makes equal decoded texts share one String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
