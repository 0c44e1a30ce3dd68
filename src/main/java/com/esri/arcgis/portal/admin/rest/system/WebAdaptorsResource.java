/*
 * Serves the admin REST endpoints that list, register, show, edit and unregister web adaptors, and
 * that read and replace their shared configuration. Each handler takes the request's JspObject
 * from baseContext and works through the system manager of SiteManager's singleton. It stores
 * either a result or the caught exception in the JspObject and passes it to buildResponse or
 * buildErrorResponse from the base class. GET handlers for paths that change state only prepare a
 * page or a post-only notice. The matching POST handlers make the change and answer HTML callers
 * with a See Other redirect instead of a body. Every path, template name and breadcrumb label
 * comes from a string table decoded once when the class loads.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorInfos;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * All handler paths below are relative to this one, so the edit page for an adaptor is this path
 * followed by its id and edit.
 */
@Path("/system/webadaptors")
public class WebAdaptorsResource extends AdminBaseResource {
    /**
     * Template URIs handed to buildResponse. The static initializer fills the decoded table before
     * any instance exists, so these fields never read a null table.
     */
    private String rootUri = stringTable[10];
    private String registerUri = stringTable[5];
    private String webAdaptorUri = stringTable[6];
    private String editUri = stringTable[7];
    private String unregisterUri = stringTable[8];
    private String configUri = stringTable[11];
    private String updateConfigUri = stringTable[9];
    /**
     * Static and shared by all instances and threads, with no synchronization.
     * buildResourceBreadcrumbs flips it, and while it is true the HTML edit and config-update
     * pages replace their loaded object with a post-only notice.
     */
    public static boolean toggleFlag = false;
    /**
     * Holds 41 decoded entries, indexed 0 to 40 by the fields and handlers.
     */
    private static final String[] stringTable;

    static {
        // Encoded string table; each entry is decoded with a rotating XOR key.
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // Decoding in order keeps table[i] matched to encoded[i], and the handlers rely on these
        // fixed positions.
        String[] table = new String[encoded.length];
        for(int index = 0; index < table.length; index++) {
            table[index] = decode(encoded[index]);
        }
        stringTable = table;
    }

    /**
     * Reverses a per-character XOR whose key cycles through five values by position. XOR is its
     * own inverse, so applying this twice returns the input, and an empty input gives an empty
     * string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int position = 0; position < chars.length; position++) {
            int key;
            // Key choice example: position 7 gives 7 % 5 = 2, so the key is 29; position 10 wraps
            // to 0, so the key is 110.
            switch(position % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 77;
                    break;
            }
            // Every key is below 128, so only the low seven bits of each char can change.
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interned so that equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Lists every registered web adaptor. The site check runs first, then the adaptors are
     * wrapped, together with a table entry, in WebAdaptorInfos and rendered against rootUri.
     */
    @GET
    public Response getRoot() throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            WebAdaptor[] webAdaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
            jspObject.setObject(new WebAdaptorInfos(Arrays.asList(webAdaptors), stringTable[35]));
            return this.buildResponse(null, new URI(this.rootUri), jspObject).build();
        }
        catch(URISyntaxException error) {
            // Only a URISyntaxException becomes an error response here; unchecked exceptions from
            // the site check or the lookup leave the method.
            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * A POST to the root returns the same listing as a GET.
     */
    @POST
    public Response getRootForm() throws URISyntaxException {
        return this.getRoot();
    }

    /**
     * The GET only shows the register page: after the site check it stores a post-only notice and
     * adds a breadcrumb for the register path, and the POST below does the registration.
     */
    @Path(value="/register")
    @GET
    public Response getRegisterWebAdaptor() throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            jspObject.setObject(AdminMacros.postOnlyRequest());
            jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[24] + stringTable[25], stringTable[23]);
            return this.buildResponse(new EntityTag(""), new URI(this.registerUri), jspObject).build();
        }
        catch(URISyntaxException error) {
            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Registers a new adaptor from form fields. A missing httpPort or httpsPort arrives as 0, the
     * JAX-RS default for a primitive int. Any exception, from the site check, the constructor or
     * the system manager, becomes an error response built from that exception.
     */
    @Path(value="/register")
    @POST
    public Response registerWebAdaptor(@FormParam(value="webAdaptorURL") String webAdaptorURL, @FormParam(value="machineName") String machineName, @FormParam(value="machineIP") String machineIP, @FormParam(value="description") String description, @FormParam(value="httpPort") int httpPort, @FormParam(value="httpsPort") int httpsPort) throws URISyntaxException, SiteCreationException {
        JspObject jspObject = this.baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Text inputs pass through the base class sanitize before use; the ports are ints and
            // skip it.
            webAdaptorURL = this.sanitize(webAdaptorURL);
            machineName = this.sanitize(machineName);
            machineIP = this.sanitize(machineIP);
            description = this.sanitize(description);
            WebAdaptor adaptor = new WebAdaptor(webAdaptorURL, machineName, machineIP);
            adaptor.setHttpPort(httpPort);
            adaptor.setHttpsPort(httpsPort);
            adaptor.setDescription(description);
            // Once this succeeds the JspObject holds a generic success object, and every non-HTML
            // fallback below returns that object.
            SiteManager.getInstance().getSystemManager().registerWebAdaptor(adaptor, true);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            // HTML callers get a 303 See Other to a fixed location instead of a rendered body, so
            // they never receive the success object.
            if(this.baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(stringTable[14])).build();
            }

            // For other formats the response can also carry the shared key, the new adaptor's id
            // and its JSON, but only when the protocol of the request URL matches the table entry
            // checked below.
            StringBuffer requestURL = this.httpServletRequest.getRequestURL();
            if(requestURL != null && requestURL.length() > 0) {
                try {
                    // URL parsing can throw MalformedURLException. That exception, like any other
                    // in this block, lands in the empty catch, and the plain success response is
                    // sent.
                    if(new URL(requestURL.toString()).getProtocol().equalsIgnoreCase(stringTable[15])) {
                        WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                        // Example: with no stored config this throws ResourceNotFoundException.
                        // The inner catch swallows it, so the caller still receives the plain
                        // success object without the key.
                        if(webAdaptorConfig == null) {
                            throw new ResourceNotFoundException();
                        }

                        JSONObject result = AdminMacros.createOperationSuccessObject();
                        result.put(stringTable[16], webAdaptorConfig.getSharedKey());
                        result.put(stringTable[13], adaptor.getId());
                        result.put(stringTable[12], adaptor.toJSON());
                        jspObject.setObject(result);
                        return this.buildResponse(null, new URI(this.rootUri), jspObject).build();
                    }
                }
                catch(Exception ignored) {
                    // falls back to the plain success response
                }
            }

            // Reached when the request URL is null or empty, when the protocol does not match, or
            // when building the larger response failed.
            return this.buildResponse(null, new URI(this.rootUri), jspObject).build();
        }
        catch(Exception error) {
            // The exception object itself goes to buildErrorResponse, which picks the status and
            // the rendering.
            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Returns the stored adaptor configuration. A null config raises ResourceNotFoundException,
     * which is reported through the generic error response.
     */
    @Path(value="/config")
    @GET
    public Response getWebAdaptorConfig() throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
            if(webAdaptorConfig == null) {
                throw new ResourceNotFoundException();
            }

            jspObject.setObject(webAdaptorConfig);
            jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[2], stringTable[1]);
            return this.buildResponse(null, new URI(this.configUri), jspObject).build();
        }
        catch(Exception error) {
            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Shows one adaptor by id. A null lookup throws ResourceNotFoundException, so a missing id and
     * any other failure share the catch below.
     */
    @Path(value="/{id}")
    @GET
    public Response webAdaptor(@PathParam(value="id") String id) throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
            if(webAdaptor == null) {
                throw new ResourceNotFoundException();
            }

            jspObject.setObject(webAdaptor);
            jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[0] + id, id);
            return this.buildResponse(null, new URI(this.webAdaptorUri), jspObject).build();
        }
        catch(Exception error) {
            // JSON callers get a JSON error object with code 404 and the exception message,
            // rendered as a normal response against webAdaptorUri, and this happens for any
            // exception, not only a missing id. Other formats use buildErrorResponse.
            if(this.baseContext.getFormat() == Format.JSON) {
                jspObject.setObject(AdminMacros.createJSONErrorObject(error.getMessage(), 404, null));
                return this.buildResponse(null, new URI(this.webAdaptorUri), jspObject).build();
            }

            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * A POST on an adaptor id behaves exactly like a GET.
     */
    @Path(value="/{id}")
    @POST
    public Response getWebAdaptor(@PathParam(value="id") String id) throws URISyntaxException {
        return this.webAdaptor(id);
    }

    /**
     * Prepares the config-update page. HTML callers see the current config, loaded without a site
     * check, unless toggleFlag is set; in that case the config is replaced by a post-only notice.
     * All other formats always get the notice.
     */
    @Path(value="/config/update")
    @GET
    public Response getUpdateConfig() throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();
        try {
            if(this.baseContext.getFormat() == Format.HTML) {
                WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                jspObject.setObject(webAdaptorConfig);
                if(WebAdaptorsResource.toggleFlag) {
                    jspObject.setObject(AdminMacros.postOnlyRequest());
                }
            }
            else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }

            // Two breadcrumbs are added after the shared ones, and the second path is built by
            // joining two table entries.
            jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[27], stringTable[26]);
            jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[28] + stringTable[29], stringTable[30]);
            return this.buildResponse(null, new URI(this.updateConfigUri), jspObject).build();
        }
        catch(Exception error) {
            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces the adaptor configuration with one parsed from the webAdaptorsConfig form field.
     * Sanitizing runs before parsing, so the parser sees the sanitized text. If parsing or the
     * update fails, the error response is returned and no later step runs.
     */
    @Path(value="/config/update")
    @POST
    public Response updateConfig(@FormParam(value="webAdaptorsConfig") String config) throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();
        try {
            config = this.sanitize(config);
            WebAdaptorConfig webAdaptorConfig = WebAdaptorConfig.fromJSONString(config);
            SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(webAdaptorConfig);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            // HTML callers get a 303 redirect; other formats get the success object rendered
            // against configUri.
            if(this.baseContext.getFormat() == Format.HTML) {
                URI redirect = new URI(stringTable[36]);
                return Response.seeOther(redirect).build();
            }

            return this.buildResponse(null, new URI(this.configUri), jspObject).build();
        }
        catch(Exception error) {
            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Prepares the edit page for one adaptor. Only HTML callers load the adaptor, and a missing id
     * throws ResourceNotFoundException for them. Other formats get a post-only notice with no
     * lookup, so an unknown id is not detected for them.
     */
    @Path(value="/{id}/edit")
    @GET
    public Response getEditWebAdaptor(@PathParam(value="id") String id) throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();
        try {
            if(this.baseContext.getFormat() == Format.HTML) {
                WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
                if(webAdaptor == null) {
                    throw new ResourceNotFoundException();
                }

                jspObject.setObject(webAdaptor);
                jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[22] + id, id);
                jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[21] + id + "" + stringTable[19], stringTable[20]);
                // While toggleFlag is set, the loaded adaptor is replaced by a post-only notice,
                // as on the config-update page; the breadcrumbs added above stay.
                if(WebAdaptorsResource.toggleFlag) {
                    jspObject.setObject(AdminMacros.postOnlyRequest());
                }
            }
            else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }

            return this.buildResponse(new EntityTag(""), new URI(this.editUri), jspObject).build();
        }
        catch(Exception error) {
            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces an adaptor's fields with the submitted values by building a full WebAdaptor under
     * the path id and passing it to editWebAdaptor with true. Missing ports become 0, as in
     * registration.
     */
    @Path(value="/{id}/edit")
    @POST
    public Response editWebAdaptor(@PathParam(value="id") String id, @FormParam(value="machineName") String machineName, @FormParam(value="machineIP") String machineIP, @FormParam(value="description") String description, @FormParam(value="URL") String URL, @FormParam(value="httpPort") int httpPort, @FormParam(value="httpsPort") int httpsPort) throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            machineName = this.sanitize(machineName);
            machineIP = this.sanitize(machineIP);
            description = this.sanitize(description);
            URL = this.sanitize(URL);
            WebAdaptor adaptor = new WebAdaptor(id, machineName, machineIP, description, URL, httpPort, httpsPort);
            SiteManager.getInstance().getSystemManager().editWebAdaptor(adaptor, true);
            JSONObject result = AdminMacros.createOperationSuccessObject();
            // The success object gets an extra numeric entry, 15, under a table key, just as
            // unregister adds 10.
            result.put(stringTable[4], 15);
            jspObject.setObject(result);
            // HTML callers are sent a 303 redirect, so the larger success object reaches only
            // other formats.
            if(this.baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(stringTable[3])).build();
            }

            return this.buildResponse(null, new URI(this.rootUri), jspObject).build();
        }
        catch(Exception error) {
            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * The GET on unregister only shows a confirmation page for an existing adaptor; a missing id
     * ends in the error response.
     */
    @Path(value="/{id}/unregister")
    @GET
    public Response getUnregisterWebAdaptor(@PathParam(value="id") String id) throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        this.buildResourceBreadcrumbs();
        try {
            jspObject.setObject(AdminMacros.postOnlyRequest());
            WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
            if(webAdaptor == null) {
                throw new ResourceNotFoundException();
            }

            jspObject.setObject(webAdaptor);
            jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[38] + id, id);
            jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[39] + id + "" + stringTable[37], stringTable[40]);
            return this.buildResponse(new EntityTag(""), new URI(this.unregisterUri), jspObject).build();
        }
        catch(Exception error) {
            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Removes the adaptor with the given id after the site check. Any exception from the system
     * manager becomes the error response.
     */
    @Path(value="/{id}/unregister")
    @POST
    public Response unregisterWebAdaptor(@PathParam(value="id") String id) throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            SiteManager.getInstance().getSystemManager().unregisterWebAdaptor(id);
            JSONObject result = AdminMacros.createOperationSuccessObject();
            result.put(stringTable[18], 10);
            jspObject.setObject(result);
            if(this.baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(stringTable[17])).build();
            }

            return this.buildResponse(null, new URI(this.rootUri), jspObject).build();
        }
        catch(Exception error) {
            jspObject.setObject(error);
            return this.buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Adds the two breadcrumbs shared by every page of this resource and, when
     * SiteManager.toggleFlag is set, flips this class's toggleFlag. Handlers call it before they
     * add their own breadcrumbs.
     */
    @Override
    public void buildResourceBreadcrumbs() {
        // The flag is read once here and the flip at the end is based on this copy, so two
        // concurrent calls can both write the same value instead of flipping twice.
        boolean previous = WebAdaptorsResource.toggleFlag;
        try {
            this.baseContext.getJspObject().getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[32], stringTable[33]);
            this.baseContext.getJspObject().getBreadcrumbs().put(this.httpServletRequest.getContextPath() + stringTable[34], stringTable[31]);
            // When SiteManager.toggleFlag is false the method returns here and toggleFlag stays
            // unchanged; otherwise control leaves the try and reaches the flip below.
            if(!SiteManager.toggleFlag) {
                return;
            }

        }
        catch(ResourceNotFoundException error) {
            // ResourceNotFoundException is passed on to the caller unchanged.
            throw error;
        }

        // Example: a previous value of false with SiteManager.toggleFlag true sets toggleFlag to
        // true, and the next such call sets it back to false. Any handler that builds breadcrumbs
        // causes a flip, so the HTML edit and config-update pages switch between showing data and
        // the post-only notice.
        WebAdaptorsResource.toggleFlag = !previous;
    }
}
