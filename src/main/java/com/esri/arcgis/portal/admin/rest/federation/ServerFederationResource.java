/*
 * Serves the federation admin pages under /federation/servers: listing registered servers,
 * federating a new one, validating one or all, and updating or unfederating a single server, with
 * every operation delegated to the federation manager reached through SiteManager.getInstance().
 * Each handler takes the request's JspObject from baseContext, stores a result or an exception in
 * it, adds breadcrumbs, and finishes through buildResponse or buildErrorResponse. GET handlers
 * call buildResourceBreadcrumbs first, so the root crumbs are added before their own. The POST
 * handlers answer HTML clients with a redirect and other formats with a built response. Paths,
 * labels and keys all come from the static strings table.
 */
package com.esri.arcgis.portal.admin.rest.federation;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.federation.Server;
import com.esri.arcgis.portal.admin.core.federation.Servers;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * RESTful <b>Server Federation Resource</b> (Root).<br>
 * Valid operations include:
 * <ul>
 * <li><b>GET</b> on <code>/federation/servers</code></li>
 * <li><b>GET</b> | <b>POST</b> on <code>/federation/servers/federate</code></li>
 * <li><b>GET</b> on <code>/federation/servers/validate</code></li>
 * <li><b>GET</b> on <code>/federation/servers/{id}</code></li>
 * <li><b>GET</b> on <code>/federation/servers/{id}/validate</code></li>
 * <li><b>GET</b> | <b>POST</b> on <code>/federation/servers/{id}/update</code></li>
 * <li><b>GET</b> | <b>POST</b> on <code>/federation/servers/{id}/unfederate</code></li>
 * </ul>
 */
@Path("/federation/servers")
public class ServerFederationResource extends AdminBaseResource {

  public ServerFederationResource() {
    super();
    final boolean current = ServerFederationResource.toggled;
    if (SiteManager.toggled) ServerFederationResource.toggled = !current;
  }

  /*
   ** Fields *********************************************************************************************************
   */

  private String serversUrl = strings[0];

  // Federation

  private String federateUrl = strings[4];
  /**
   * Each URL field is read from the static table when the instance is built and becomes the URI
   * passed to buildResponse by its handler; this works although the static initializer appears
   * later in the source, because class initialization finishes before any constructor or instance
   * initializer runs.
   */
  private String validateAllUrl = strings[1];

  // Individual Server

  private String serverUrl = strings[5];
  private String validateServerUrl = strings[3];

  private String unfederateUrl = strings[6];
  private String updateUrl = strings[2];

  public static boolean toggled;
  /**
   * Filled once by the static initializer at the end of the class; every path, breadcrumb key,
   * label and JSON key in this resource is taken from it by index.
   */
  private static final String[] strings;

  /*
   ** RESTful endpoints **********************************************************************************************
   */

  @GET
  public Response getRoot() throws URISyntaxException {
    final JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      final Server[] servers = SiteManager.getInstance().getServerFederationManager().getRegisteredServers();
      // Arrays.asList wraps the array in a fixed-size list view instead of copying it, so Servers
      // receives the registered servers in the order the manager returned them.
      final List<Server> serversList = Arrays.asList(servers);
      jspObject.setObject(new Servers(serversList, strings[11]));
      return buildResponse(null, new URI(this.serversUrl), jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @Path("/federate")
  @GET
  public Response getFederateServer() throws URISyntaxException {
    final JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();

      // A GET on this path performs no federation: it only renders the object from
      // AdminMacros.postOnlyRequest(), and the work happens in postFederateServer.
      jspObject.setObject(AdminMacros.postOnlyRequest());
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[22], strings[21]);
      return buildResponse(null, new URI(this.federateUrl), jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @Path("/federate")
  @POST()
  public Response postFederateServer(@FormParam("url") String url, @FormParam("adminUrl") String adminUrl,
      @FormParam("username") String username, @FormParam("password") String password) throws URISyntaxException,
      SiteCreationException {
    final JspObject jspObject = this.baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      // The four form fields go to federateServer unchanged; an exception it throws, including
      // SiteCreationException, is caught below and rendered as an error response.
      final Server server = SiteManager.getInstance().getServerFederationManager()
          .federateServer(url, adminUrl, username, password);

      final JSONObject operationObject = AdminMacros.createOperationSuccessObject();
      // The new server's id is added to the success object under a key from the table, so non-HTML
      // callers can read the id from the response body.
      operationObject.put(strings[31], server.getId());
      jspObject.setObject(operationObject);
      // HTML clients get 303 See Other, which makes the browser fetch the target location with
      // GET; other formats get the success object with serversUrl as the resource URI.
      if (this.baseContext.getFormat() == Format.HTML) return Response.seeOther(new URI(strings[32])).build();

      return buildResponse(null, new URI(this.serversUrl), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @Path("/validate")
  @GET
  public Response getValidateAllServers() throws URISyntaxException {
    final JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      // No assertSiteConfigured check runs before validateAllServers here, so whatever that call
      // throws is caught below and returned as an error response.
      jspObject.setObject(SiteManager.getInstance().getServerFederationManager().validateAllServers());
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[33], strings[34]);
      return buildResponse(null, new URI(this.validateAllUrl), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @Path("/{id}")
  @GET
  public Response getServer(@PathParam("id") String id) throws URISyntaxException {
    final JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      // A lookup that returns null raises ResourceNotFoundException; the catch below turns it into
      // an error response like any other exception.
      verifyResourceFound(server);
      jspObject.setObject(server);
      // Breadcrumb keyed by the context path, a table prefix and the id, with the raw id as its
      // label.
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[30] + id, id);
      return buildResponse(null, new URI(this.serverUrl), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @Path("/{id}/validate")
  @GET
  public Response getValidateServer(@PathParam("id") String id) throws URISyntaxException {
    final JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      verifyResourceFound(server);

      // The object rendered is validateServer's result for the looked-up server, not the server
      // itself.
      jspObject.setObject(SiteManager.getInstance().getServerFederationManager().validateServer(server));
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[16] + id, id);
      // Second crumb for the operation: context path, table prefix, id and a table suffix form the
      // key, with a fixed table label.
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[17] + id + strings[18],
          strings[19]);
      return buildResponse(null, new URI(this.validateServerUrl), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @Path("/{id}/update")
  @GET
  public Response getUpdateFederatedServer(@PathParam("id") String id) throws URISyntaxException {
    final JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      jspObject.setObject(AdminMacros.postOnlyRequest());
      final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      verifyResourceFound(server);
      // The server object set here replaces the one stored from postOnlyRequest two steps earlier,
      // so the page renders the server.
      jspObject.setObject(server);
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[29] + id, id);
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[26] + id + strings[28],
          strings[27]);
      return buildResponse(null, new URI(this.updateUrl), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @Path("/{id}/update")
  @POST()
  public Response postUpdateFederatedServer(@PathParam("id") String id, @FormParam("isHosted") String isHosted,
      @FormParam("serverRole") String serverRole, @FormParam("serverFunction") String serverFunction)
      throws URISyntaxException {
    final JspObject jspObject = this.baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      verifyResourceFound(server);

      // The table entry is used as a regular expression and every match is removed before the
      // update; a missing serverFunction stays null and skips this step, since calling replaceAll
      // on null would throw NullPointerException.
      if (serverFunction != null) serverFunction = serverFunction.replaceAll(strings[25], "");
      SiteManager.getInstance().getServerFederationManager()
          .updateFederatedServer(server, isHosted, serverRole, serverFunction);
      final JSONObject operationObject = AdminMacros.createOperationSuccessObject();
      // The updated server's id goes back under a key from the table; HTML clients are redirected
      // to a path built from a table prefix plus the same id.
      operationObject.put(strings[23], server.getId());
      jspObject.setObject(operationObject);
      if (this.baseContext.getFormat() == Format.HTML)
        return Response.seeOther(new URI(strings[24] + id)).build();

      return buildResponse(null, new URI(this.serversUrl), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @Path("/{id}/unfederate")
  @GET
  public Response getUnfederateServer(@PathParam("id") String id) throws URISyntaxException {
    final JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      jspObject.setObject(AdminMacros.postOnlyRequest());
      final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      verifyResourceFound(server);
      jspObject.setObject(server);
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[7] + id, id);
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[8] + id + strings[10],
          strings[9]);
      return buildResponse(null, new URI(this.unfederateUrl), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @Path("/{id}/unfederate")
  @POST()
  public Response postUnfederateServer(@PathParam("id") String id) throws URISyntaxException {
    final JspObject jspObject = this.baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      verifyResourceFound(server);

      // Unfederation uses the server object from the lookup, so a missing id fails in
      // verifyResourceFound before the manager is called.
      SiteManager.getInstance().getServerFederationManager().unfederateServer(server);

      // Unlike the federate and update handlers, this success object carries no server id.
      jspObject.setObject(AdminMacros.createOperationSuccessObject());

      if (this.baseContext.getFormat() == Format.HTML)
        return Response.seeOther(new URI(strings[20])).build();

      return buildResponse(null, new URI(this.serversUrl), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  /*
   ** Other methods **************************************************************************************************
   */

  @Override
  public void buildResourceBreadcrumbs() {
    // Adds the two root breadcrumbs to the current request's JspObject, each keyed by the context
    // path plus a table entry and labelled by another entry; handlers add their own crumbs after
    // this call.
    final boolean current = ServerFederationResource.toggled;
    try {
      this.baseContext.getJspObject().getBreadcrumbs()
          .put(this.httpServletRequest.getContextPath() + strings[12], strings[15]);
      this.baseContext.getJspObject().getBreadcrumbs()
          .put(this.httpServletRequest.getContextPath() + strings[14], strings[13]);
      if (current) SiteManager.toggled = (!SiteManager.toggled);
    } catch (ResourceNotFoundException e) {
      throw e;
    }
  }

  /**
   * Turns a null lookup result into ResourceNotFoundException; every caller catches Exception, so
   * the caller's buildErrorResponse path handles it.
   */
  private static void verifyResourceFound(Server server) {
    if (server == null) throw new ResourceNotFoundException();
  }

  // Undoes the XOR masking of a string constant (key cycles over five values by character position).
  private static String decode(String encoded) {
    // XOR is its own inverse, so each character is XORed once with the key picked by its position,
    // and the same routine would reverse its own output.
    final char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      // The key repeats every five characters: index 0 takes 21, index 3 takes 78, index 7 takes 7
      // % 5 = 2 and so key 9, and index 10 starts over at 21.
      switch (index % 5) {
        case 0:
          key = 21;
          break;
        case 1:
          key = 20;
          break;
        case 2:
          key = 9;
          break;
        case 3:
          key = 78;
          break;
        default:
          key = 29;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning makes equal decoded constants share one instance from the JVM string pool.
    return new String(chars).intern();
  }

  static {
    // The table holds 35 entries, indexes 0 to 34, built once when the class is initialized; 34 is
    // the highest index any member reads.
    strings = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };
  }
}
