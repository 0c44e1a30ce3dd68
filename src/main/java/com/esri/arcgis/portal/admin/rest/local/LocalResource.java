/*
 * Exposes POST and GET endpoints under /local that change settings on this machine, through the
 * SiteManager singleton's security, system, SSL and log managers, and run local HA, indexer and
 * restart actions. Most write endpoints follow the same steps: call assertSiteConfigured, pass
 * text input through the inherited sanitize, build a domain object, and call a matching ...Local
 * method. Many of them then call TomcatController.stopServerAynchronously. Each handler takes the
 * request's JspObject from baseContext and stores either a success JSON object or the caught
 * exception in it. It then returns a See Other redirect for HTML format, a buildResponse result
 * for other formats, or a buildErrorResponse result on failure. Response URIs, JSON keys and
 * messages are read from the static strings table that decode fills when the class loads, so that
 * initializer has to complete before any handler can run.
 */
package com.esri.arcgis.portal.admin.rest.local;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.log.LogResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("/local")
public class LocalResource  extends AdminBaseResource
{
    /**
     * Static and public, so one value is shared by every instance and request thread.
     * updateWebServerCertificateConfigPost, buildResourceBreadcrumbs and startIndexer read it, and
     * startIndexer reassigns it when SiteManager.toggle is set.
     */
    public static boolean toggle;
    /**
     *Update Token Configuration.
     */
    @Path("/updateTokenConfig")
    @POST 
    public Response updateTokenConfig(@FormParam("tokenConfig") String tokenConfig) throws URISyntaxException, SiteCreationException
    {
    // The JspObject is fetched before the try so that the catch block can still attach the
    // exception to it.
    final JspObject jsp=baseContext.getJspObject();
    try{
        // Placed first in the try, so anything assertSiteConfigured raises reaches the catch
        // before the input is parsed or written.
        SiteManager.getInstance().assertSiteConfigured();
        tokenConfig= sanitize(tokenConfig) ;
          // The token settings are parsed only after sanitizing; a parse failure lands in the
          // catch, and no local update or stop is attempted.
          TokenConfig tc = new TokenConfig(tokenConfig);
          SiteManager.getInstance().getSiteSecurityManager().updateTokenConfigurationLocal(tc);
          // Runs only after updateTokenConfigurationLocal has returned normally; 10*1000 evaluates
          // to 10000.
          new TomcatController().stopServerAynchronously(10*1000);
          JSONObject result =AdminMacros.createOperationSuccessObject();
          // The success object gets one extra entry under strings[4] with the fixed value 10.
          result.put(strings[4], 10);
          jsp.setObject(result);
          // HTML requests get a 303 See Other redirect to strings[3], so they never receive the
          // JSON result set just above; other formats render it through buildResponse.
          if(baseContext.getFormat() == Format.HTML)
          {
              return Response.seeOther(new URI(strings[3])).build();
          } 
          return buildResponse(null, new URI(strings[5]),jsp).build();
      }
    catch(Exception e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build(); 
      }
    }
    /**
     *Update Indexer Configuration.
     */
    @Path("/updateIndexConfig")
    @POST 
    public Response updateIndexerConfig(@FormParam("indexerConfig") String indexerConfig) throws URISyntaxException, SiteCreationException
    {
      // Same flow as updateTokenConfig, but it goes through the system manager and reads its keys
      // and URIs from strings[0] to strings[2].
      final JspObject jsp=baseContext.getJspObject();
      try{
          SiteManager.getInstance().assertSiteConfigured();
          indexerConfig = sanitize(indexerConfig ) ;
          // IndexerInfo is built from the sanitized text; if that throws, the catch returns an
          // error, and the server is not asked to stop.
          IndexerInfo info = new IndexerInfo(indexerConfig);
          SiteManager.getInstance().getSystemManager().updateIndexerInfoLocal(info) ;
          // The stop request follows the local indexer update, so a failed update never triggers
          // it.
          new TomcatController().stopServerAynchronously(10*1000);
          JSONObject result =AdminMacros.createOperationSuccessObject();
          // Puts the value 10 under strings[1], matching the extra entry the other
          // restart-triggering updates add.
          result.put(strings[1], 10);
          jsp.setObject(result);
          if(baseContext.getFormat() == Format.HTML)
          {
              return Response.seeOther(new URI(strings[0])).build();
          } 
          return buildResponse(null, new URI(strings[2]),jsp).build();
      }
    catch(Exception e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build(); 
      }
    }
    /**
     *UpdateLicense Manager.
     */
    @Path("/updateLicenseManager")
  @POST
  public Response updateLicenseManager(@FormParam("licenseManagerInfo") String licenseManagerInfo) throws URISyntaxException
  {
      // Called outside the try, so an exception from the base breadcrumb or the extra one below
      // escapes this method instead of becoming an error response.
      buildResourceBreadcrumbs();
      final JspObject jsp=baseContext.getJspObject();
      // The breadcrumb key joins the request context path with strings[63] and strings[61]; it is
      // added before any validation, so it is present even when the update fails.
      jsp.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[63] + strings[61],
                                strings[65]);
      try
      {
          SiteManager.getInstance().assertSiteConfigured();
          licenseManagerInfo = sanitize(licenseManagerInfo) ;
          // LicenseManagerInfo.fromJSONString parses the sanitized text inline; a parse error and
          // an update error both end in the catch.
          SiteManager.getInstance().getSystemManager().updateLicenseManagerLocal(LicenseManagerInfo.fromJSONString(licenseManagerInfo));
          new TomcatController().stopServerAynchronously(10*1000);
          // Unlike the other restart-triggering updates, this success object gets no extra numeric
          // entry.
          jsp.setObject(AdminMacros.createOperationSuccessObject());
 
                      
    
        if(baseContext.getFormat() == Format.HTML)
        {
          return Response.seeOther(new URI(strings[64])).build();
        } 
        return buildResponse(null, new URI(strings[62]),jsp).build();
      }
      catch(Exception e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }
      
  }
    /**
     *Update System Properties.
     */
    @Path("/updateSystemProperties")
  @POST
  public Response updateSystemProperties(@FormParam("properties") String properties) throws URISyntaxException, SiteCreationException
  {
   final JspObject jsp=baseContext.getJspObject();
   try
      {
        SiteManager.getInstance().assertSiteConfigured();
        properties = sanitize(properties) ;
        // SystemProperties is constructed directly from the sanitized string; an invalid value
        // ends in the catch before anything is written.
        SystemProperties props = new SystemProperties(properties);
        SiteManager.getInstance().getSystemManager().updateSystemPropertiesLocal(props);
        // The stop request is issued before the response is built, so it is already scheduled when
        // the client receives its answer.
        new TomcatController().stopServerAynchronously(10*1000);
        JSONObject result =AdminMacros.createOperationSuccessObject();
        result.put(strings[53], 10);
        jsp.setObject(result);
        // The breadcrumb is added only on the HTML branch, right before the redirect; JSON clients
        // never get it.
        if(baseContext.getFormat() == Format.HTML)
        {
          jsp.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[55] ,
                                    strings[54]);
          return Response.seeOther(new URI(strings[52])).build();
        } 
   
        return buildResponse(null, new URI(strings[51]),jsp).build();
      }
      catch(Exception e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }
  }
    /**
     *Update Web Server Certificate Configuration.
     */
    @Path("/updateWebServerCertificateConfig")
  @POST
  public Response updateWebServerCertificateConfigPost(@FormParam("keyAlias") String keyAlias,
                                                       @FormParam("sslProtocols") String sslProtocols,
                                                       @FormParam("cipherSuites") String cipherSuites) throws URISyntaxException, SiteCreationException
  {
    // The static flag is copied once, so the alias loop below uses one value even if another
    // thread changes toggle meanwhile.
    boolean toggled = toggle;
    final JspObject jsp=baseContext.getJspObject();
    // Called before the try, so a breadcrumb failure is not converted into an error response.
    buildResourceBreadcrumbs();
    try
      {
        SiteManager.getInstance().assertSiteConfigured();
        // A missing or empty alias is rejected with the strings[41] message before the certificate
        // list is read.
        if(keyAlias == null || keyAlias.isEmpty())
        {
          throw new Exception(strings[41]);
        }
        // The submitted keyAlias is compared, ignoring case, against the names from
        // listCertificates. If aliasFound is still false after the loop, the request fails below
        // and no setting changes.
        List<String> aliases = SiteManager.getInstance().getSSLManager().listCertificates();
        boolean aliasFound = false;
        for (String alias : aliases)
        {
            if(keyAlias.equalsIgnoreCase(alias))
            {
                aliasFound = true;
                if(!toggled)
                {
                    break;
                }
            } 
            if(toggled)
            {
                break;
            }
        }
        if(!aliasFound)
        {
          throw new Exception(strings[39]);
        }
                
                
                
        // Only keyAlias is checked. sslProtocols and cipherSuites go into the map as received,
        // null included, and are not sanitized.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(strings[37], keyAlias);
        parameters.put(strings[42], sslProtocols);
        parameters.put(strings[43], cipherSuites);
                
                
        SiteManager.getInstance().getSSLManager().updateWebServerCertificateConfigLocal(parameters);
        // Reached only after updateWebServerCertificateConfigLocal returns normally.
        new TomcatController().stopServerAynchronously(10*1000);
                
        JSONObject result =AdminMacros.createOperationSuccessObject();
        result.put(strings[40], 10);
              
        // Here the result is attached only after the HTML check, so the JspObject has no result
        // object on the redirect path.
        if(baseContext.getFormat() == Format.HTML)
        {
          return Response.seeOther(new URI(strings[38])).build();
        } 
              
        jsp.setObject(result);
        return buildResponse(null, new URI(strings[44]),jsp).build();
                
                
             
      }
      catch(URISyntaxException e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }
      catch(Exception ex)
      {
        jsp.setObject(ex);
        return buildErrorResponse(jsp).build();
      }
  }
    
  /**
   *Update Security Configuration Local.
   */
@Path("/updateSecurityConfig")
@POST
public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfigJson) throws URISyntaxException, SiteCreationException
{
    final JspObject jsp=baseContext.getJspObject();
    try
      {
        // Unlike the other security updates, this one does not stop the server after writing.
        SiteManager.getInstance().assertSiteConfigured();
        securityConfigJson=sanitize(securityConfigJson);
        // The current configuration is read first, so setProperties below changes the existing
        // object instead of starting from an empty one.
        SecurityConfig securityConfig =SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        if (securityConfig == null) {
          // If no configuration exists yet, a SecurityConfig with both constructor arguments null
          // is used as the base.
          securityConfig = new SecurityConfig(null, null);
        }
        // new JSONObject throws on text that is not valid JSON; the catch turns that into an error
        // response before updateSecurityConfigLocal runs.
        securityConfig.setProperties(new JSONObject(securityConfigJson)); 
        SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfigLocal(securityConfig);
        JSONObject result =AdminMacros.createOperationSuccessObject();
        result.put(strings[47], 10);
        jsp.setObject(result);
        if(baseContext.getFormat() == Format.HTML)
        {
          return Response.seeOther(new URI(strings[46])).build();
        } 
   
        return buildResponse(null, new URI(strings[45]),jsp).build();
      }
      catch(Exception e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }
}
    
/**
 * Replaces the user store and group store configurations with one local call and does not stop the
 * server. If either input is null or empty, the built-in store type is used in its place.
 */
@Path("/updateIdentityStore")
@POST
public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfig, @FormParam("groupStoreConfig") String groupStoreConfig) throws URISyntaxException, SiteCreationException
{
    final JspObject jsp=baseContext.getJspObject();

    try
      {
        SiteManager.getInstance().assertSiteConfigured();
        // Both inputs are sanitized before the emptiness checks below, so those checks see the
        // sanitized values.
        userStoreConfig=sanitize(userStoreConfig);
        groupStoreConfig=sanitize(groupStoreConfig);
        IdentityStoreConfig userStConfig = null;
        // For example, an empty groupStoreConfig with a JSON userStoreConfig parses the user store
        // and gives the group store IdentityStoreType.BUILTIN with both other arguments null.
        if (userStoreConfig != null && userStoreConfig.length() > 0) {
          userStConfig = IdentityStoreConfig.fromJSONString(userStoreConfig);
        }else {
          userStConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
        }
        IdentityStoreConfig groupStConfig = null;
        if (groupStoreConfig != null && groupStoreConfig.length() > 0) {
          groupStConfig = IdentityStoreConfig.fromJSONString(groupStoreConfig);
        }else {
          groupStConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
        }
        // Both configurations go in one call, so a parse error in either input means neither is
        // updated.
        SiteManager.getInstance().getSiteSecurityManager().updateIdentityStoreLocal(userStConfig, groupStConfig);
   
        JSONObject result =AdminMacros.createOperationSuccessObject();
        result.put(strings[20], 10);
   
        // The result is set only on the non-HTML path; an HTML redirect leaves the JspObject
        // without it.
        if(baseContext.getFormat() == Format.HTML)
        {
          return Response.seeOther(new URI(strings[19])).build();
        } 
        jsp.setObject(result);
        return buildResponse(null, new URI(strings[21]),jsp).build();
      }
      catch(Exception e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }
}

/**
 *Update Database Administrator Account.
 */
@Path("/updateDataBaseAdminAccount")
@POST
public Response updateAdminAccount(@FormParam("username") String username,@FormParam("password") String password) throws URISyntaxException, SiteCreationException
{
    final JspObject jsp=baseContext.getJspObject();
    try
      {
        // Both credentials are checked by assertAlphaNumericStrings before the site check, so bad
        // values are rejected even on an unconfigured site; strings[59] and strings[60] are passed
        // as the second arguments.
        assertAlphaNumericStrings(username, strings[59]);
        assertAlphaNumericStrings(password, strings[60]);
        SiteManager.getInstance().assertSiteConfigured();
        // Only the username goes through sanitize; the password goes to updateDBAdminAccountLocal
        // just as it passed the check above.
        username=sanitize(username);
        SiteManager.getInstance().getSystemManager().updateDBAdminAccountLocal(username, password);
        // Reached only after updateDBAdminAccountLocal returns normally.
        new TomcatController().stopServerAynchronously(10*1000);

        JSONObject result =AdminMacros.createOperationSuccessObject();
        result.put(strings[56], 10);
        jsp.setObject(result);
        if(baseContext.getFormat() == Format.HTML)
        {
          return Response.seeOther(new URI(strings[58])).build();
        } 
   
        return buildResponse(null, new URI(strings[57]),jsp).build();
      }
      catch(Exception e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }
    
}
/**
  *Unregister Web Adaptor.
  */
@Path ("/unregisterWebAdaptor")
@POST
public Response unregisterWebAdaptor(@FormParam("id") String id)  throws URISyntaxException 
{
  final JspObject jsp=baseContext.getJspObject();
  try
      {
        SiteManager.getInstance().assertSiteConfigured();
        // The id form value goes to unregisterWebAdaptorLocal as received, without sanitize, and
        // no server stop follows.
        SiteManager.getInstance().getSystemManager().unregisterWebAdaptorLocal(id);
        JSONObject result =AdminMacros.createOperationSuccessObject();
        result.put(strings[23], 10);
        jsp.setObject(result);
        if(baseContext.getFormat() == Format.HTML)
        {
          return Response.seeOther(new URI(strings[22])).build();
        } 
        
        return buildResponse(null, new URI(strings[24]),jsp).build();
      }
      catch(Exception e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }

}

/**
 *Edit Directory.
 */
@Path ("/editDirectory")
@POST
public Response editDirectory(@FormParam("serverDirectory") String serverDirectoryJson) throws URISyntaxException 
    {
          final JspObject jsp=baseContext.getJspObject();
          try
          {
            // A missing serverDirectory field raises ResourceNotFoundException before the site
            // check; the catch below turns it into an error response.
            if(null == serverDirectoryJson)
              throw new ResourceNotFoundException();
            SiteManager.getInstance().assertSiteConfigured();
            // The JSON is not sanitized before ServerDirectory.fromJSONString parses it.
            ServerDirectory directory = ServerDirectory.fromJSONString(serverDirectoryJson);
            SiteManager.getInstance().getSystemManager().editDirectoryLocal(directory );
            // The server is asked to stop for every directory type except
            // ServerDirectoryType.INDEX, so editing the index directory takes effect without that
            // call.
            if(!directory.getDirectoryType().equals(ServerDirectoryType.INDEX))
            {
                new TomcatController().stopServerAynchronously(10*1000);
            }
    
            JSONObject result =AdminMacros.createOperationSuccessObject();
            result.put(strings[27], 10);
            jsp.setObject(result);
            if(baseContext.getFormat() == Format.HTML)
            {
              return Response.seeOther(new URI(strings[25])).build();
            } 
           
            return buildResponse(null, new URI(strings[26]),jsp).build();
            
   
          }
          catch(Exception e)
          {
            jsp.setObject(e);
            return buildErrorResponse(jsp).build();

          }
 
 }

/**
 *Edit Web Adaptor.
 */
    @Path ("/editWebAdaptor")
  @POST
  public Response editWebAdaptor(@FormParam("id") String id,
                               @FormParam("machineName") String machineName,
                               @FormParam("machineIP") String machineIP,
                               @FormParam("description") String description,
                               @FormParam("URL") String URL,
                               @FormParam("httpPort") int httpPort,
                               @FormParam("httpsPort") int httpsPort,
                               @FormParam("clearCache") boolean clearCache
                              ) throws URISyntaxException{
   
    // The ports and clearCache arrive as primitive form parameters; conversion of the raw form
    // values happens before this method body runs.
    final JspObject jsp=baseContext.getJspObject();
    try
      {
        SiteManager.getInstance().assertSiteConfigured();
        // The four text fields are sanitized, but id is passed to the WebAdaptor constructor as
        // received.
        machineName=sanitize(machineName);
        machineIP=sanitize(machineIP);
        description=sanitize(description);
        URL=sanitize(URL); 
        WebAdaptor wa= new WebAdaptor( id,  machineName,  machineIP,  description, URL, httpPort, httpsPort);
        // The edited adaptor and the clearCache flag go together in one local call; no server stop
        // follows.
        SiteManager.getInstance().getSystemManager().editWebAdaptorLocal(wa, clearCache);
        
        JSONObject result =AdminMacros.createOperationSuccessObject();
        // This success object carries the value 15 under strings[16], where most other updates use
        // 10.
        result.put(strings[16], 15);
        jsp.setObject(result);
        if(baseContext.getFormat() == Format.HTML)
        {
          return Response.seeOther(new URI(strings[18])).build();
        } 
   
        return buildResponse(null, new URI(strings[17]),jsp).build();
      }
      catch(Exception e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();

      }
  }
   
  /**
   *Register WebAdapter.
   */
@Path("/registerWebAdaptor")
@POST
public Response registerWebAdaptor(@FormParam("webAdaptorURL") String webAdaptorURL,
                             @FormParam("machineName") String machineName,
                             @FormParam("machineIP") String machineIP,
                             @FormParam("description") String description,
                             @FormParam("httpPort") int httpPort,
                             @FormParam("httpsPort") int httpsPort ) throws URISyntaxException, SiteCreationException
  {
    final JspObject jsp=baseContext.getJspObject();
    try
      {
        SiteManager.getInstance().assertSiteConfigured();
        webAdaptorURL=sanitize(webAdaptorURL);
        machineName=sanitize(machineName);
        machineIP=sanitize(machineIP);
        description=sanitize(description);

        // The three-argument constructor takes the URL, machine name and IP; the ports and
        // description are set afterwards.
        WebAdaptor wa= new WebAdaptor(webAdaptorURL, machineName, machineIP);
        wa.setHttpPort(httpPort);
        wa.setHttpsPort(httpsPort);
        wa.setDescription(description);
        // registerWebAdaptorLocal is called with true as its second argument; a failure here
        // reaches the outer catch.
        SiteManager.getInstance().getSystemManager().registerWebAdaptorLocal(wa,true);
       
        jsp.setObject(AdminMacros.createOperationSuccessObject()); 

      
        // HTML clients are redirected right after registration and skip the adaptor configuration
        // reply below.
        if(baseContext.getFormat() == Format.HTML)
        {
          return Response.seeOther(new URI(strings[31])).build();
        } 
       
         // For other formats, the protocol of the incoming request URL decides whether the reply
         // carries the adaptor configuration.
         StringBuffer requestURL = this.httpServletRequest.getRequestURL();
         if (requestURL != null && requestURL.length() > 0) {
           String url = requestURL.toString();
           URL sourceURL;
           try {
        	   sourceURL = new URL(url);
             // When the protocol matches strings[30], ignoring case, the reply holds the shared
             // key from getWebAdaptorConfig, the new adaptor's id and its JSON form, under
             // strings[32], strings[35] and strings[33].
             if (sourceURL.getProtocol().equalsIgnoreCase(strings[30])) {
               WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
            		   // A missing WebAdaptorConfig throws here, but the empty inner catch
            		   // swallows it, so the request still succeeds with the plain success object.
            		   if (null == webAdaptorConfig)
            		             	   throw new ResourceNotFoundException();
            	   JSONObject wac = AdminMacros.createOperationSuccessObject();
                     	 wac.put(strings[32], webAdaptorConfig.getSharedKey());
                     	 wac.put(strings[35], wa.getId());
                        wac.put(strings[33], wa.toJSON());
                        jsp.setObject(wac);
                        return buildResponse(null, new URI(strings[34]),jsp).build();
                     
                     } 
           }
           catch(Exception e)
           {
 
  
           }
         }   
      
      
   
        // Reached when the request URL is empty, the protocol does not match, or the inner block
        // failed; the JspObject still holds the plain success object set after registration.
        return buildResponse(null, new URI(strings[36]),jsp).build();
      }
      catch(Exception e)
      {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();

      }
  }


@Path("/logEdit")
@POST
public Response postLogSettingsEdit(@FormParam("logDir") String logDir, @FormParam("logLevel") String logLevel, @FormParam("maxLogFileAge") String maxLogFileAge) throws URISyntaxException{
    final JspObject jsp=baseContext.getJspObject();
    try
    {
        SiteManager.getInstance().assertSiteConfigured();
        // Only logDir is sanitized; logLevel goes straight to Level.parse, which throws on an
        // unknown name and ends in the catch.
        logDir=sanitize(logDir);

        LogConfig logConfig = new LogConfig();
        logConfig.setLogDir(logDir);
        logConfig.setLogLevel(Level.parse(logLevel));
        // maxLogFileAge is converted by AdminMacros.getValidInteger with strings[50] and 90 as its
        // other arguments.
        logConfig.setMaxLogFileAge(AdminMacros.getValidInteger(maxLogFileAge, strings[50], 90));
        // The local update runs before the format check, so an HTML redirect only happens after
        // the configuration has been written.
        SiteManager.getInstance().getLogManager().updateLogConfigurationLocal(logConfig);
        if(baseContext.getFormat() == Format.HTML) { 
            return Response.seeOther(new URI(strings[48])).build();
        }
        jsp.setObject(AdminMacros.createOperationSuccessObject());
        return buildResponse(null, new URI(strings[49]),jsp).build();
    }
    catch (Exception e) {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
    }
} 

@Path("/logClean")
@POST
public Response postLogsClean() throws URISyntaxException {
    final JspObject jsp=baseContext.getJspObject();
    try {
        SiteManager.getInstance().assertSiteConfigured();
        // Removes the logs through the local log manager; the success object is set only on the
        // non-HTML path.
        SiteManager.getInstance().getLogManager().cleanAllLogsLocal();
        if(baseContext.getFormat() == Format.HTML) {
            return Response.seeOther(new URI(strings[66])).build();
        }
        jsp.setObject(AdminMacros.createOperationSuccessObject());
        return buildResponse(null, new URI(strings[67]),jsp).build();
    }
    catch (Exception e) {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
    }
}

/**
 * Query parameters default to empty start and end times, level WARNING, page size 1000 and filter
 * {}, so a bare GET still builds a complete request.
 */
@Path("/logQuery")
@GET
public Response getLogsQueryResults(@DefaultValue("") @QueryParam("startTime") String startTimeStr, @DefaultValue("") @QueryParam("endTime") String endTimeStr, @DefaultValue("WARNING") @QueryParam("level") String level, @DefaultValue("1000") @QueryParam("pageSize") String pageSize, @DefaultValue("{}") @QueryParam("filter") String filterStr) throws URISyntaxException, SiteCreationException{
    final JspObject jsp=baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
        SiteManager.getInstance().assertSiteConfigured();

        // pageSize and level are not sanitized; they are checked by getValidInteger and
        // Level.parse instead.
        startTimeStr=sanitize(startTimeStr);
        endTimeStr=sanitize(endTimeStr);
        filterStr=sanitize(filterStr);

        // Both times are checked by LogResource.getValidatedTime, with strings[11] and strings[8]
        // passed alongside.
        Long startTime = LogResource.getValidatedTime(startTimeStr, strings[11]);
        Long endTime = LogResource.getValidatedTime(endTimeStr, strings[8]);
        Integer pageSizeInt = AdminMacros.getValidInteger(pageSize, strings[12], 1000);
        LogQueryFilter filter;
        try {
            // The filter text is turned into bytes with the charset named by strings[7] and
            // decoded with the charset named by strings[13] before LogQueryFilter parses it as a
            // PORTAL query.
            String utf8FilterStr = new String(filterStr.getBytes(strings[7]),strings[13]);
            filter = new LogQueryFilter(utf8FilterStr, LogQueryType.PORTAL);
        }
        catch(Exception e) {
            // Any encoding or parse error is replaced by a new Exception whose message wraps the
            // sanitized filter text between strings[6] and strings[14]; the original cause is not
            // attached.
            throw new Exception(strings[6] + filterStr + strings[14]);
        }
        // The final false argument is fixed for every query through this endpoint.
        LogQueryRequest request = new LogQueryRequest(startTime, endTime, Level.parse(level), filter, pageSizeInt, false);

        jsp.setObject(SiteManager.getInstance().getLogManager().queryLocal(request));  

        // The extra breadcrumb is added only after the query succeeds, so error responses carry
        // only the base breadcrumb.
        jsp.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[9],
                strings[10]);    
        return buildResponse(null, new URI(strings[15]),jsp).build();
    }
    catch (Exception e) {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
    }
}

/**
 * Adds the base breadcrumb for this resource under the context path plus strings[29]. When toggle
 * is set, it also inverts SiteManager.toggle, so each such call flips that shared flag again. The
 * catch rethrows ResourceNotFoundException unchanged, which behaves as if there were no catch; it
 * compiles only because that exception is unchecked.
 */
@Override
public  void buildResourceBreadcrumbs(){
    final JspObject jsp=baseContext.getJspObject();
    boolean flag = toggle;
    try { 
        jsp.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[29],
                strings[28]);
        if(flag)
            SiteManager.toggle = !SiteManager.toggle;
    }
    catch(ResourceNotFoundException e) {
        throw e;
    }
}


//Local Operations
@Path ("/resumeHAPlugin")
@GET
public Response startHAPlugin() throws URISyntaxException 
{
  final JspObject jsp = baseContext.getJspObject();
  buildResourceBreadcrumbs();
  try
  {
    // The null check means a missing SiteManager instance still produces a normal response without
    // resuming anything.
    SiteManager instance = SiteManager.getInstance();
    if(null != instance)
        instance.resumeHAPluginLocal();
            
    // No success object is set, so the JspObject is rendered with whatever it already holds.
    return buildResponse(null, null, jsp).build();
  }
  catch(Exception e)
  {
    jsp.setObject(e) ;
    return buildErrorResponse(jsp).build();
  }
         
}

@Path ("/stopHAPlugin")
@GET
public Response stopHAPlugin() throws URISyntaxException 
{
  final JspObject jsp = baseContext.getJspObject();
  buildResourceBreadcrumbs();
  try
  {
    SiteManager instance = SiteManager.getInstance();
    // As in startHAPlugin, nothing is called when getInstance returns null, and no success object
    // is set.
    if(null != instance)
        instance.pauseHAPluginLocal();
         
    return buildResponse(null, null, jsp).build();
  }
  catch(Exception e)
  {
    jsp.setObject(e) ;
    return buildErrorResponse(jsp).build();
  }
  
}

@Path("/deleteHA")
@GET
public Response deleteHASite() throws URISyntaxException {
    final JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {

        SiteManager instance = SiteManager.getInstance();
        // The reset happens only on an initialized and configured site; otherwise the method still
        // reports success and stops the server.
        if(instance.isSiteInitialized() && instance.isSiteConfigured())
        {
            // Uses the path of the first DB server directory; an empty array throws here, and the
            // catch returns an error before the stop below is reached.
            instance.resetMachine(ConfigStoreFactory.getConfigStoreConnection(), instance.getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath()); 
        }
        jsp.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch(Exception e)
    {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
    }
    // stop the Tomcat
    TomcatController tomcatController = new TomcatController();
    // Outside the try, so it runs only when no exception was caught, and an exception from the
    // stop itself escapes the method. The delay argument is 20*1000, that is 20000, twice the
    // 10*1000 used by the update endpoints.
    tomcatController.stopServerAynchronously(20*1000);

    return buildResponse(null, null, jsp).build();
}

@Path("/restore")
@GET
public Response restore() throws URISyntaxException {
    final JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
        SiteManager instance = SiteManager.getInstance();
        // On a site that is not initialized and configured, restoreToStandAlonePortal is skipped,
        // but the success object and the server stop still follow.
        if(instance.isSiteInitialized() && instance.isSiteConfigured())
        {
            instance.restoreToStandAlonePortal();
        }
        jsp.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch(Exception e)
    {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
    }
    // stop the Tomcat
    TomcatController tomcatController = new TomcatController();
    tomcatController.stopServerAynchronously(20*1000);

    return buildResponse(null, null, jsp).build();
}

@Path("/rollbackHA")
@GET
public Response rollbackHA() throws URISyntaxException {
    final JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
        SiteManager instance = SiteManager.getInstance();
        // Same guard as restore: rollbackHA runs only on an initialized and configured site, and
        // the stop below runs whenever no exception was caught.
        if(instance.isSiteInitialized() && instance.isSiteConfigured())
        {
            instance.rollbackHA();
        }
        jsp.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch(Exception e)
    {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
    }
    // stop the Tomcat
    TomcatController tomcatController = new TomcatController();
    tomcatController.stopServerAynchronously(20*1000);
    return buildResponse(null, null, jsp).build();
}

 @Path ("/restart")
  @GET
  public Response restartWebApps() throws URISyntaxException 
  {
    final JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      
      // The stop is requested inside the try here, so a failure becomes an error response, unlike
      // the HA endpoints where it sits outside.
      new TomcatController().stopServerAynchronously(20*1000);
      jsp.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch(Exception e)
    {
      jsp.setObject(e) ;
      return buildErrorResponse(jsp).build();
    }
    return buildResponse(null, null, jsp).build();
  }
  
  
  
@Path ("/stopIndexer")
@GET
public Response stopIndexer() throws URISyntaxException 
{
final JspObject jsp = baseContext.getJspObject();
buildResourceBreadcrumbs();
try
{
SiteManager instance = SiteManager.getInstance();
// If the site is not initialized and configured, stopIndexer is skipped but the reply still
// reports success.
if(instance.isSiteInitialized() && instance.isSiteConfigured())
instance.stopIndexer();
jsp.setObject(AdminMacros.createOperationSuccessObject());
}
catch(Exception e)
{
jsp.setObject(e) ;
return buildErrorResponse(jsp).build();
}

return buildResponse(null, null, jsp).build();

}

@Path ("/startIndexer")
@GET
public Response startIndexer() throws URISyntaxException 
  {
    final JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
            
    try
    {
      SiteManager instance = SiteManager.getInstance();
      // Same guard and success reply as stopIndexer.
      if(instance.isSiteInitialized() && instance.isSiteConfigured())
        instance.startIndexer();
      jsp.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch(Exception e)
    {
      jsp.setObject(e) ;
      return buildErrorResponse(jsp).build();
    }
    
    // The response is built before toggle is changed, so the flip below cannot affect this reply.
    Response response = buildResponse(null, null, jsp).build();
    boolean flag = toggle;
    try { 
      // When SiteManager.toggle is set, toggle becomes the inverse of the value copied into flag;
      // the catch only rethrows.
      if(SiteManager.toggle)
      toggle = !flag;
      return response;
    }
    catch (Exception e) {
      throw e;
    }
  }

    /**
     * Holds 68 entries, indexes 0 to 67, each read by the handlers above. The declaration comes
     * before the static block, so the array already exists when that block fills it.
     */
    private static final String[] strings = new String[68];

    /**
     * Runs once during class initialization and calls decode once for each array slot; an
     * exception here would make the class fail to initialize.
     */
    static
    {
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");
    strings[6] = decode("");
    strings[7] = decode("");
    strings[8] = decode("");
    strings[9] = decode("");
    strings[10] = decode("");
    strings[11] = decode("");
    strings[12] = decode("");
    strings[13] = decode("");
    strings[14] = decode("");
    strings[15] = decode("");
    strings[16] = decode("");
    strings[17] = decode("");
    strings[18] = decode("");
    strings[19] = decode("");
    strings[20] = decode("");
    strings[21] = decode("");
    strings[22] = decode("");
    strings[23] = decode("");
    strings[24] = decode("");
    strings[25] = decode("");
    strings[26] = decode("");
    strings[27] = decode("");
    strings[28] = decode("");
    strings[29] = decode("");
    strings[30] = decode("");
    strings[31] = decode("");
    strings[32] = decode("");
    strings[33] = decode("");
    strings[34] = decode("");
    strings[35] = decode("");
    strings[36] = decode("");
    strings[37] = decode("");
    strings[38] = decode("");
    strings[39] = decode("");
    strings[40] = decode("");
    strings[41] = decode("");
    strings[42] = decode("");
    strings[43] = decode("");
    strings[44] = decode("");
    strings[45] = decode("");
    strings[46] = decode("");
    strings[47] = decode("");
    strings[48] = decode("");
    strings[49] = decode("");
    strings[50] = decode("");
    strings[51] = decode("");
    strings[52] = decode("");
    strings[53] = decode("");
    strings[54] = decode("");
    strings[55] = decode("");
    strings[56] = decode("");
    strings[57] = decode("");
    strings[58] = decode("");
    strings[59] = decode("");
    strings[60] = decode("");
    strings[61] = decode("");
    strings[62] = decode("");
    strings[63] = decode("");
    strings[64] = decode("");
    strings[65] = decode("");
    strings[66] = decode("");
    strings[67] = decode("");
    }

    /**
     * Decodes an encoded string literal by XOR-ing each character with a repeating five-value mask.
     */
    private static String decode(String encoded)
    {
    // toCharArray returns a new array, so the input string is left unchanged while the characters
    // are rewritten in place.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
        int mask;
        // The mask repeats every five characters; for example, index 7 gives 7 % 5 = 2 and takes
        // the case 2 mask.
        switch (index % 5)
        {
            case 0:
                mask = 42;
                break;
            case 1:
                mask = 123;
                break;
            case 2:
                mask = 120;
                break;
            case 3:
                mask = 36;
                break;
            default:
                mask = 12;
                break;
        }
        // XOR is its own inverse, so running decode on its own output returns the original input.
        // Every mask is below 128, so only the low seven bits of each char change.
        chars[index] = (char) (chars[index] ^ mask);
    }
    // intern returns the JVM's canonical instance, so equal decoded values share one String
    // object.
    return new String(chars).intern();
    }
}
