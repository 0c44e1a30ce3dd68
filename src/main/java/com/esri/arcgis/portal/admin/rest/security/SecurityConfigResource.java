/*
 * Serves a configured site's security settings over REST under /security/config. Each GET handler
 * checks that the site is configured and puts either the current SecurityConfig (HTML) or a
 * post-only notice (other formats) on the shared JspObject. It then adds breadcrumbs and builds a
 * response at a fixed location. Each POST handler sanitizes form JSON, builds config objects and
 * passes them to the SiteSecurityManager to store or test. Caught failures are put on the
 * JspObject and returned through buildErrorResponse.
 */
package com.esri.arcgis.portal.admin.rest.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/security/config")
public class SecurityConfigResource extends AdminBaseResource {

	/**
	 * Literal paths, labels and JSON keys, read by index throughout the class, so every STRINGS[n]
	 * use depends on the order of this table.
	 */
	private static final String[] STRINGS;

	static {
		// Encoded literals, decoded with a repeating five-value XOR key
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		// Each entry is decoded into a new array slot of the same index, keeping the index meaning
		// of the table.
		String[] strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				// The key is picked by position modulo 5, so the sixth character (pos 5) reuses
				// the first key, 90, and pos 7 gets 7 % 5 = 2, key 65.
				switch (pos % 5) {
					case 0:
						key = 90;
						break;
					case 1:
						key = 65;
						break;
					case 2:
						key = 65;
						break;
					case 3:
						key = 60;
						break;
					default:
						key = 3;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// Interning makes decoded strings that are equal share one instance.
			strings[index] = new String(chars).intern();
		}
		// The table is published only after every entry is filled.
		STRINGS = strings;
	}
	
	/**
	 * These instance fields read STRINGS when the resource is constructed, which is after the
	 * static initializer has run.
	 */
	private String rootUri = STRINGS[4];
	private String identityStoreUri = STRINGS[2];
	private String testIdentityStoreUri = STRINGS[5];
	private String updateSecurityConfigUri = STRINGS[3];

	
	@Override
	public void buildResourceBreadcrumbs() {
		// Adds the two base breadcrumbs, each keyed by the request's context path plus a fixed
		// suffix; GET handlers call this before adding their own page entry.
		baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[9], STRINGS[11]);
		baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[12], STRINGS[10]);
	}

	@GET
	public Response getRoot() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager siteManager = SiteManager.getInstance();
			// Only URISyntaxException is caught below, so any other exception from here on leaves
			// the method.
			siteManager.assertSiteConfigured();
			SecurityConfig sconfig = siteManager.getSiteSecurityManager().getSecurityConfig();
			// A missing config becomes an empty SecurityConfig so the view always gets an object.
			if(sconfig==null) sconfig = new SecurityConfig(null, null);
			jspObject.setObject(sconfig);
			URI location = new URI(rootUri);
			return buildResponse(null, location, jspObject).build();
		}catch(URISyntaxException e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
		
	}
    
    @Path("/update")
    @GET
	public Response getUpdateSecurityConfig() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager siteManager = SiteManager.getInstance();
			siteManager.assertSiteConfigured();
			// HTML clients get the current config to fill the edit form; other formats get a
			// post-only notice because this path changes nothing on GET.
			if(baseContext.getFormat()==Format.HTML) {
				SecurityConfig sconfig = siteManager.getSiteSecurityManager().getSecurityConfig();
				if(sconfig==null) sconfig = new SecurityConfig(null, null);
				jspObject.setObject(sconfig);
			}else {
				jspObject.setObject(AdminMacros.postOnlyRequest());
			}
			// The page-specific breadcrumb is added after the two base ones from
			// buildResourceBreadcrumbs.
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[7]+STRINGS[6],STRINGS[8]);
			URI location = new URI(updateSecurityConfigUri);
			return buildResponse(null, location, jspObject).build();
		}catch(URISyntaxException e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
    }
    
    @Path("/update")
    @POST
	public Response updateSecurityConfig(@FormParam("securityConfig") String scStr) throws URISyntaxException, SiteCreationException {
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager siteManager = SiteManager.getInstance();
			siteManager.assertSiteConfigured();
			// The posted text is sanitized before parsing; its properties are laid over the stored
			// config (or an empty one) and the merged object is saved.
			scStr = sanitize(scStr);
			SecurityConfig securityConfig = siteManager.getSiteSecurityManager().getSecurityConfig();
			if(securityConfig==null) {
				securityConfig = new SecurityConfig(null, null);
			}
			JSONObject jsonSc = new JSONObject(scStr);
			securityConfig.setProperties(jsonSc);
			siteManager.getSiteSecurityManager().updateSecurityConfig(securityConfig);
			JSONObject resp = AdminMacros.createOperationSuccessObject();
			// The success object gets an extra numeric field, set to 10, under the key
			// STRINGS[35].
			resp.put(STRINGS[35], 10);
			jspObject.setObject(resp);
			// HTML clients are sent a 303 See Other redirect to a fixed location; other formats
			// get the JSON reply built at rootUri.
			if(baseContext.getFormat()==Format.HTML) {
				URI location = new URI(STRINGS[36]);
				return Response.seeOther(location).build();
			}else {
				URI location = new URI(rootUri);
				return buildResponse(null, location, jspObject).build();
			}
			
			
		}catch(Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build(); 
		}
    }
    
    //Identity Store
    //=============================
    @Path("/updateIdentityStore")
    @GET
	public Response getUpdateIdentityStore() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager siteManager = SiteManager.getInstance();
			siteManager.assertSiteConfigured();
			if(baseContext.getFormat()==Format.HTML) {
				SecurityConfig sconfig = siteManager.getSiteSecurityManager().getSecurityConfig();
				if(sconfig==null) sconfig = new SecurityConfig(null, null);
				jspObject.setObject(sconfig);
			}else {
				jspObject.setObject(AdminMacros.postOnlyRequest());
			}
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[30]+STRINGS[31],STRINGS[29]);
			URI location = new URI(identityStoreUri);
			return buildResponse(null, location, jspObject).build();
		}catch(URISyntaxException e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
    }
    
    @Path("/updateIdentityStore")
    @POST
	public Response updateIdentityStore(@FormParam("userStoreConfig")String userStoreStr, @FormParam("groupStoreConfig")String groupStoreStr) throws URISyntaxException, SiteCreationException {
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager siteManager = SiteManager.getInstance();
			siteManager.assertSiteConfigured();
			// Both strings are normalized first, and the normalized text, including null or empty,
			// is what validateIdentityConfig checks.
			userStoreStr = normalizeConfig(userStoreStr);
			groupStoreStr = normalizeConfig(groupStoreStr);
			IdentityStoreConfig groupStoreConfig = null;
			IdentityStoreConfig userStoreConfig = null;
			SiteSecurityManager securityManager = siteManager.getSiteSecurityManager();
			securityManager.validateIdentityConfig(userStoreStr);
			securityManager.validateIdentityConfig(groupStoreStr);
			// Null or empty input selects a BUILTIN store with no settings, so posting an empty
			// groupStoreConfig stores a BUILTIN group store.
			if(userStoreStr==null || userStoreStr.length()<=0){
				userStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN,null, null);
			}else {
				userStoreConfig = IdentityStoreConfig.fromJSONString(userStoreStr);
			}
			if(groupStoreStr==null || groupStoreStr.length()<=0) {
				groupStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN,null, null);
			}else {
				groupStoreConfig = IdentityStoreConfig.fromJSONString(groupStoreStr);
			}
			// User and group stores are updated together in one call, user first.
			securityManager.updateIdentityStore(userStoreConfig,groupStoreConfig);
			JSONObject resp = AdminMacros.createOperationSuccessObject();
			resp.put(STRINGS[0], 10);
			// The success object is attached to the JspObject only in the non-HTML branch; HTML
			// gets a 303 redirect.
			if(baseContext.getFormat()==Format.HTML) {
				URI location = new URI(STRINGS[1]);
				return Response.seeOther(location).build();
			}else {
				jspObject.setObject(resp);
				URI location = new URI(rootUri);
				return buildResponse(null, location, jspObject).build();
			}
			
			
		}catch(Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build(); 
		}
    }
    
    /**
     * Null or empty input is only sanitized. JSON whose text equals STRINGS[28] becomes "", which
     * updateIdentityStore turns into a BUILTIN store. Otherwise the result depends on whether the
     * STRINGS[27] object holds the key STRINGS[23].
     */
    private String normalizeConfig(String cStr) {
    	if(cStr!=null && !cStr.isEmpty()) {
    		JSONObject jsonObj = new JSONObject(cStr);
        	if(jsonObj.toString().equals(STRINGS[28])) return "";
        	JSONObject props = jsonObj.getJSONObject(STRINGS[27]);
        	if(props.has(STRINGS[23])){
        		// Drop one property before sanitizing, then put the saved value back under another key
        		String secDomain = jsonObj.getJSONObject(STRINGS[25]).getString(STRINGS[21]);
        		jsonObj.getJSONObject(STRINGS[26]).remove(STRINGS[20]);
        		cStr = sanitize(jsonObj.toString());
        		// The sanitized text is parsed again so the saved value can be put into the new
        		// object.
        		jsonObj = new JSONObject(cStr); 
        		jsonObj.getJSONObject(STRINGS[22]).put(STRINGS[24], secDomain);
        		cStr = jsonObj.toString();
        	}else {
        		cStr = sanitize(cStr);
        	}
    	}else {
    		// Null or empty input reaches sanitize unchanged; the result is whatever sanitize
    		// returns for it.
    		cStr = sanitize(cStr);
    	}
    	
    	return cStr;
    }
    
    @Path("/testIdentityStore")
    @GET
	public Response getTestIdentityStore() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		// Same flow as the other GET handlers, ending at testIdentityStoreUri.
		buildResourceBreadcrumbs();
		try {
			SiteManager siteManager = SiteManager.getInstance();
			siteManager.assertSiteConfigured();
			if(baseContext.getFormat()==Format.HTML) {
				SecurityConfig sconfig = siteManager.getSiteSecurityManager().getSecurityConfig();
				if(sconfig==null) sconfig = new SecurityConfig(null, null);
				jspObject.setObject(sconfig);
			}else {
				jspObject.setObject(AdminMacros.postOnlyRequest());
			}
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[34]+STRINGS[33],STRINGS[32]);
			URI location = new URI(testIdentityStoreUri);
			return buildResponse(null, location, jspObject).build();
		}catch(URISyntaxException e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
    }
    
    @Path("/testIdentityStore")
    @POST
	public Response testIdentityStore(@FormParam("userStoreConfig")String userStoreStr, @FormParam("groupStoreConfig")String groupStoreStr) throws URISyntaxException, SiteCreationException {
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager siteManager = SiteManager.getInstance();
			siteManager.assertSiteConfigured();
			// Unlike updateIdentityStore, this uses plain sanitize and no validateIdentityConfig.
			// Empty input leaves the config null instead of BUILTIN.
			userStoreStr = sanitize(userStoreStr);
			groupStoreStr = sanitize(groupStoreStr);
			IdentityStoreConfig groupStoreConfig = null;
			IdentityStoreConfig userStoreConfig = null;
			
			if(userStoreStr!=null && userStoreStr.length()>0){
				userStoreConfig = IdentityStoreConfig.fromJSONString(userStoreStr);
			}
			if(groupStoreStr!=null && groupStoreStr.length()>0) {
				groupStoreConfig = IdentityStoreConfig.fromJSONString(groupStoreStr);
			}
			// The group config is passed first and the user config second, the reverse of the
			// order used in updateIdentityStore.
			siteManager.getSiteSecurityManager().testIdentityStore(groupStoreConfig,userStoreConfig);
			jspObject.setObject(AdminMacros.createOperationSuccessObject());
			if(baseContext.getFormat()==Format.HTML) {
				buildResourceBreadcrumbs();
				jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[17]+STRINGS[18],STRINGS[13]);
				// For HTML the success object is replaced by a SecurityConfig built from the
				// tested configs, either of which may be null, so the form shows what was tested.
				jspObject.setObject(new SecurityConfig(userStoreConfig, groupStoreConfig));
				// Two fixed request attributes are set for the view to read.
				httpServletRequest.setAttribute(STRINGS[15], STRINGS[16]);
				httpServletRequest.setAttribute(STRINGS[14], STRINGS[19]);
				URI location = new URI(testIdentityStoreUri);
				return buildResponse(null, location, jspObject).build();
			}else {
				// Both branches build at the same location; only HTML adds breadcrumbs, the tested
				// config and request attributes.
				URI location = new URI(testIdentityStoreUri);
				return buildResponse(null, location, jspObject).build();
			}
			
		}catch(Exception e) {
			// Errors from parsing or from the store test itself end up here, so a failed test is
			// returned as an error response.
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build(); 
		}
    }
    

    
}
