/*
 * Wraps a server's REST and admin HTTP endpoints as typed Java calls, with request keys, values
 * and paths drawn from the STRINGS table. Callers usually get an AccessInfo from generateToken
 * first; most other calls then send its token as a parameter and its referer as a header. Each
 * call builds a URL from a normalized base URI plus a path, sends a GET or POST through
 * HttpClient, and parses the body as JSON. It then checks the body with
 * HttpClient.assertResponseSuccess and either returns the JSON or wraps it in a typed object.
 * Streams are closed in finally blocks, and the class keeps no per-instance state.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.portal.admin.AdminMessages;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.commons.web.rest.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerClient {
	private static Logger logger;

	// table of request keys, values and paths, decoded once at class load
	private static final String[] STRINGS = new String[75];

	static {
		// Runs at class load before any later static initializer, so every STRINGS entry is filled
		// before the constants below and any method use the table.
		for (int i = 0; i < STRINGS.length; i++) {
			STRINGS[i] = decode("");
		}
	}

	public static final String REST_INFO_URL = "";
	public static final String REST_SELF_URL = "";

	public static final String ADMIN_INFO_URL = "";
	public static final String ADMIN_SITE_MODE_URL = "";
	public static final String PUBLISHING_TOOL_STATUS_URL = "";
	public static final String VALIDATE_ITEM_URL = "";
	public static final String LICENSES_URL = "";
	public static final String FIND_ITEMS_URL = "";
	public static final String UPDATE_PORTAL_PROPERTIES = "";
	public static final String GENERATE_TOKEN_URL = "";

	public static final String SECURITY_CONFIG_URL = "";
	public static final String SECURITY_CONFIG_UPDATE_URL = "";
	public static final String CHANGE_SERVER_ROLE = "";

	/**
	 * Fixed list of license names; validateLicense returns true as soon as any license entry in
	 * the response has a name in this list.
	 */
	public static final List<String> HOSTING_SERVER_LICENSES = Arrays.asList(decode(""), decode(""));

	public AccessInfo generateToken(String serverRestBaseURI, String username, String password) throws Exception {
		// Convenience overload that always passes 60 as the expiration value.
		return generateToken(serverRestBaseURI, username, password, 60L);
	}

	/**
	 * Builds a form with username, password, the default referer, the expiration as a decimal
	 * string and one fixed parameter, then POSTs it without extra headers; the returned AccessInfo
	 * carries that same default referer plus the issued token.
	 */
	public AccessInfo generateToken(String serverRestBaseURI, String username, String password, long expiration) throws Exception {
		Map<String, String> requestParameters = new HashMap<String, String>();

		requestParameters.put(STRINGS[68], username);
		requestParameters.put(STRINGS[73], password);
		requestParameters.put(STRINGS[71], DefaultReferer.value);
		requestParameters.put(STRINGS[69], String.valueOf(expiration));
		// Put after the named entries; in a HashMap a later put with an equal key replaces the
		// earlier value.
		requestParameters.put("", STRINGS[74]);
		
		String getTokenUrl = normalizeUrl(serverRestBaseURI) + STRINGS[72];
		try {
			InputStream response = HttpClient.post(getTokenUrl, requestParameters, null);
			String responseAsString = StreamUtil.readStringFromStream(response);
			JSONObject responseAsJSONObj = new JSONObject(responseAsString);
			// The 401 check runs before assertResponseSuccess, so bad credentials give the
			// dedicated invalid-credentials message instead of the generic failure that
			// assertResponseSuccess would report.
			HttpException he = HttpClient.getHttpException(responseAsJSONObj);
			if (he != null && he.getErrorCode() == 401) {
				List<String> msgList = new ArrayList<String>();
				msgList.add(he.getMessage());
				// Detail array order is the server message first, then each detail in the order
				// HttpException.getDetails returns them.
				msgList.addAll(he.getDetails());
				throw new BadRequestException(AdminMessages.SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS.message(), he.getCause(), msgList.toArray(new String[msgList.size()]));
			}
			
			HttpClient.assertResponseSuccess(responseAsJSONObj, getTokenUrl);
			AccessInfo accessInfo = new AccessInfo();
			accessInfo.setReferer(DefaultReferer.value);
			accessInfo.setToken(responseAsJSONObj.getString(STRINGS[70]));
			return accessInfo;
		} catch (HttpException he) {
			throw he;
		} catch (Exception e) {
			throw new Exception(AdminMessages.FAILED_GENERATE_TOKEN_FOR_SERVER.getMessage(serverRestBaseURI, username,e.getLocalizedMessage()) , e);
		}
	}

	/**
	 * Authenticated GET whose checked JSON body is wrapped as ServerRestSelfJson; a null
	 * accessInfo fails with NullPointerException before any request is sent.
	 */
	public ServerRestSelfJson getServerRestSelf(String serverRestBaseURI, AccessInfo accessInfo) throws Exception{
		InputStream is = null;
		try {
			String getServerRestSelfUrl = normalizeUrl(serverRestBaseURI) + STRINGS[1];
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[2], accessInfo.getToken());
			requestParameters.put("", STRINGS[0]);
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[3], accessInfo.getReferer());
			is = HttpClient.get(getServerRestSelfUrl, requestParameters, requestHeaders);
			// A null stream from HttpClient.get is treated as a failed request and reported with
			// the full URL.
			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, getServerRestSelfUrl);
				return new ServerRestSelfJson(responseAsJSONObj.toString());
			} else {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(getServerRestSelfUrl));
			}
		} finally {
			// Close failures are swallowed so that they neither replace a returned value nor hide
			// an exception already thrown from the try block.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * Same GET pattern as getServerRestSelf, using its own path and key entries, and returns the
	 * body as ServerSecurityConfigJson.
	 */
	public ServerSecurityConfigJson getSecurityConfig(String serverRestBaseURI, AccessInfo accessInfo) throws Exception{
		InputStream is = null;
		try {
			String getSecurityConfigUrl = normalizeUrl(serverRestBaseURI) + STRINGS[64];
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[66], accessInfo.getToken());
			requestParameters.put("", STRINGS[65]);
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[63], accessInfo.getReferer());
			is = HttpClient.get(getSecurityConfigUrl, requestParameters, requestHeaders);
			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, getSecurityConfigUrl);
				return new ServerSecurityConfigJson(responseAsJSONObj.toString());
			} else {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(getSecurityConfigUrl));
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Sends no token and uses the default referer as a header, so it needs no AccessInfo and can
	 * run before generateToken.
	 */
	public ServerRestInfoJson getServerRestInfo(String serverRestBaseURI) throws Exception{
		InputStream is = null;
		try {
			String getServerRestInfoUrl = normalizeUrl(serverRestBaseURI) + STRINGS[16];
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put("", STRINGS[17]);
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[18], DefaultReferer.value);
			is = HttpClient.get(getServerRestInfoUrl, requestParameters, requestHeaders);
			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, getServerRestInfoUrl);
				return new ServerRestInfoJson(responseAsJSONObj.toString());
			} else {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(getServerRestInfoUrl));
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * Authenticated GET against the admin base URI rather than the REST base; the body becomes a
	 * ServerAdminInfoJson.
	 */
	public ServerAdminInfoJson getServerAdminInfo(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception{
		InputStream is = null;
		try {
			String getServerAdminInfoUrl = normalizeUrl(serverAdminBaseURI) + STRINGS[33];
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[32], accessInfo.getToken());
			requestParameters.put("", STRINGS[34]);
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[35], accessInfo.getReferer());
			is = HttpClient.get(getServerAdminInfoUrl, requestParameters, requestHeaders);
			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, getServerAdminInfoUrl);
				return new ServerAdminInfoJson(responseAsJSONObj.toString());
			} else {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(getServerAdminInfoUrl));
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Fixes a single filter pair and delegates to getDataItems, so every call makes a fresh
	 * request.
	 */
	public List<ServerDataItemJson> getManagedDataItems(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception {
		Map<String, String> filters = new HashMap<String, String>();
		filters.put(STRINGS[14], STRINGS[15]);
		return getDataItems(serverAdminBaseURI, accessInfo, filters);
	}

	/**
	 * Filters by the folder item type, turned into its string with the enum's toString.
	 */
	public List<ServerDataItemJson> getFolderTypeDataItems(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception {
		Map<String, String> filters = new HashMap<String, String>();
		filters.put(STRINGS[4], ServerDataItemJson.ItemType.folder.toString());
		return getDataItems(serverAdminBaseURI, accessInfo, filters);
	}
	
	/**
	 * Same as getFolderTypeDataItems but for the cloudStore item type.
	 */
	public List<ServerDataItemJson> getCloudStoreTypeDataItems(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception {
		Map<String, String> filters = new HashMap<String, String>();
		filters.put(STRINGS[23], ServerDataItemJson.ItemType.cloudStore.toString());
		return getDataItems(serverAdminBaseURI, accessInfo, filters);
	}
	
	/**
	 * Same as getFolderTypeDataItems but for the rasterStore item type.
	 */
	public List<ServerDataItemJson> getRasterStoreTypeDataItems(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception {
		Map<String, String> filters = new HashMap<String, String>();
		filters.put(STRINGS[67], ServerDataItemJson.ItemType.rasterStore.toString());
		return getDataItems(serverAdminBaseURI, accessInfo, filters);
	}

	/**
	 * Filters are merged into the query parameters. A null map sends only the token and the fixed
	 * parameter.
	 */
	public List<ServerDataItemJson> getDataItems(String serverAdminBaseURI, AccessInfo accessInfo, Map<String, String> filters) throws Exception {
		InputStream is = null;
		try {
			String getDataItemsUrl = normalizeUrl(serverAdminBaseURI) + STRINGS[54];

			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[55], accessInfo.getToken());
			if (filters != null) {
				// Added after the token, so a filter with the token's key replaces it; the fixed
				// parameter put next replaces any filter with its own key.
				requestParameters.putAll(filters);
			}
			requestParameters.put("", STRINGS[56]);

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[51], accessInfo.getReferer());
			is = HttpClient.get(getDataItemsUrl, requestParameters, requestHeaders);
			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, getDataItemsUrl);

				List<ServerDataItemJson> result = new ArrayList<ServerDataItemJson>();
				JSONArray items = responseAsJSONObj.getJSONArray(STRINGS[53]);
				// The loop bound is the length of the array read on the line above; for each index
				// the response's array is fetched again and element i is turned into a new
				// ServerDataItemJson from its JSON text. An empty array yields an empty list, not
				// null.
				for (int i = 0; i < items.length(); i++) {
					ServerDataItemJson item = new ServerDataItemJson(responseAsJSONObj.getJSONArray(STRINGS[52]).getJSONObject(i).toString());
					result.add(item);
				}
				return result;
			} else {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(getDataItemsUrl));
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Scans the managed items in response order and returns the first whose type string equals
	 * egdb, or null when none match.
	 */
	public ServerDataItemJson getEgdbManagedDataItem(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception {
		for (ServerDataItemJson eachItem : getManagedDataItems(serverAdminBaseURI, accessInfo)) {
			if (eachItem.getType().equals(ServerDataItemJson.ItemType.egdb.toString())) {
				return eachItem;
			}
		}
		return null;
	}
	
	/**
	 * Like getEgdbManagedDataItem but also requires the provider to equal a fixed table value;
	 * both conditions must hold.
	 */
	public ServerDataItemJson getArcGISDataStoreManagedDataItem(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception {
		for (ServerDataItemJson eachItem : getManagedDataItems(serverAdminBaseURI, accessInfo)) {
			if (eachItem.getType().equals(ServerDataItemJson.ItemType.egdb.toString())&&eachItem.getProvider().equals(STRINGS[13])) {
				return eachItem;
			}
		}
		return null;
	}

	/**
	 * Needs three matches at once: nosql type, a fixed provider value, and an info block whose
	 * dsFeature equals spatioTemporal. The first item that passes is returned, otherwise null.
	 */
	public ServerDataItemJson getSpatiotemporalBigDataStoreManagedDataItem(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception {
		for (ServerDataItemJson eachItem : getManagedDataItems(serverAdminBaseURI, accessInfo)) {
			if (eachItem.getType().equals(ServerDataItemJson.ItemType.nosql.toString())&&eachItem.getProvider().equals(STRINGS[44])&&eachItem.getInfo().getDsFeature().equals(ServerDataItemJson.DataItemStoreTypes.spatioTemporal.toString())) {
				return eachItem;
			}
		}
		return null;
	}

	public ServerSiteModeJson getSiteMode(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception{
		// Shares fetchJson with getPublishingToolStatus; only the path and the wrapper type
		// differ.
		return new ServerSiteModeJson(fetchJson(normalizeUrl(serverAdminBaseURI) + STRINGS[62], accessInfo).toString());
	}

	public ServiceStatus getPublishingToolStatus(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception{
		return new ServiceStatus(fetchJson(normalizeUrl(serverAdminBaseURI) + STRINGS[19], accessInfo).toString());
	}

	/**
	 * Authenticated GET of an already complete URL, returning the checked JSON object as is; a
	 * null stream raises the same failed-URL exception as the typed getters.
	 */
	private JSONObject fetchJson(String url, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[22], accessInfo.getToken());
			requestParameters.put("", STRINGS[20]);

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[21], accessInfo.getReferer());
			is = HttpClient.get(url, requestParameters, requestHeaders);
			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, url);
				return responseAsJSONObj;
			} else {
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * POSTs the item's JSON text for validation and answers true or false, or throws when the
	 * request fails or assertResponseSuccess rejects the response.
	 */
	public boolean validateDataItem(String serverAdminBaseURI, AccessInfo accessInfo, ServerDataItemJson item) throws Exception{
		InputStream is = null;
		try {
			String validateDataItemUrl = normalizeUrl(serverAdminBaseURI) + STRINGS[30];

			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[26], accessInfo.getToken());
			requestParameters.put(STRINGS[31], item.toString());
			requestParameters.put("", STRINGS[24]);
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[28], accessInfo.getReferer());

			is = HttpClient.post(validateDataItemUrl, requestParameters, requestHeaders);

			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, validateDataItemUrl);
				// Returns true only when the response has the checked key and the value under the
				// status key equals the expected constant; a missing key or any other value gives
				// false, not an exception.
				if(responseAsJSONObj.has(STRINGS[29])){
					if(responseAsJSONObj.get(STRINGS[25]).equals(STRINGS[27]))
						return true;
				}
				return false;
			} else {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(validateDataItemUrl));
			}
			
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * POSTs to the license path and returns true if any listed license is a hosting-server
	 * license.
	 */
	public boolean validateLicense(String serverAdminBaseURI, AccessInfo accessInfo) throws Exception{
		InputStream is = null;
		try {
			String validateLicenseUrl = normalizeUrl(serverAdminBaseURI) + STRINGS[38];

			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[39], accessInfo.getToken());
			requestParameters.put("", STRINGS[36]);
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[37], accessInfo.getReferer());

			is = HttpClient.post(validateLicenseUrl, requestParameters, requestHeaders);

			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, validateLicenseUrl);
				// A response without the top-level key returns false at once; with it, the array
				// is scanned in order.
				if(responseAsJSONObj.has(STRINGS[41])){
					JSONArray categories = responseAsJSONObj.getJSONArray(STRINGS[42]);
					if (categories!= null && categories.length() > 0) {
						for (int i = 0; i < categories.length(); i++) {
							// optJSONObject skips entries that are not objects instead of failing.
							// For example, with three entries where the second has a name in
							// HOSTING_SERVER_LICENSES, the method returns true at i = 1 and never
							// reads the third.
							JSONObject eachLicense = categories.optJSONObject(i);
							if(eachLicense!=null&&eachLicense.has(STRINGS[43])){
								String licName = eachLicense.getString(STRINGS[40]);
								if(HOSTING_SERVER_LICENSES.contains(licName)){
									return true;
								}
								
							}
						}
					}	
				}else{
					return false;
				}
				// Reached when the array is empty or no entry's name is in the list.
				return false;
			} else {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(validateLicenseUrl));
			}
			
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * Generic authenticated POST to a caller-supplied full URL; unlike the other methods it does
	 * not normalize the URL or add a path.
	 */
	public JSONObject urlPostToServer(String url, AccessInfo accessInfo) throws Exception{
		InputStream is = null;
		try {
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[5], accessInfo.getToken());
			requestParameters.put("", STRINGS[7]);
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[6], accessInfo.getReferer());

			is = HttpClient.post(url, requestParameters, requestHeaders);

			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, url);
				return responseAsJSONObj;
			} else {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
			}
			
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * Sends the role's toString value. The server parameter is optional and is left out of the
	 * form when null, not sent empty.
	 */
	public JSONObject changeServerRole(ServerRole role, String server, String serverAdminBaseURI, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			String changeServerRoleUrl = normalizeUrl(serverAdminBaseURI) + STRINGS[47];
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[50], accessInfo.getToken());
			requestParameters.put("", STRINGS[46]);
			requestParameters.put(STRINGS[45], role.toString());
			if(server!=null){
				requestParameters.put(STRINGS[49], server);
			}

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[48], accessInfo.getReferer());

			is = HttpClient.post(changeServerRoleUrl, requestParameters, requestHeaders);

			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, changeServerRoleUrl);
				return responseAsJSONObj;
			} else {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(changeServerRoleUrl));
			}
			
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * The properties object is sent as its JSON text; when it is null the parameter is omitted and
	 * only the token and fixed parameter are posted.
	 */
	public JSONObject updatePortalProperties(String serverAdminBaseURI, AccessInfo accessInfo, JSONObject portalPropsToUpdate) throws Exception {
		InputStream is = null;
		try {
			String updatePortalPropertiesUrl = normalizeUrl(serverAdminBaseURI) + STRINGS[9];
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[8], accessInfo.getToken());
			requestParameters.put("", STRINGS[11]);
			if(portalPropsToUpdate!=null){
				requestParameters.put(STRINGS[10], portalPropsToUpdate.toString());
				
			}

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[12], accessInfo.getReferer());

			is = HttpClient.post(updatePortalPropertiesUrl, requestParameters, requestHeaders);

			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, updatePortalPropertiesUrl);
				return responseAsJSONObj;
			} else {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(updatePortalPropertiesUrl));
			}
			
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * Takes the security configuration as a ready-made JSON string and posts it unparsed; a null
	 * string omits that parameter.
	 */
	public JSONObject updateSecurityConfig(String serverAdminBaseURI, AccessInfo accessInfo, String securityConfigJsonStr) throws Exception {
		InputStream is = null;
		try {
			String securityConfigUpdateUrl = normalizeUrl(serverAdminBaseURI) + STRINGS[58];
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put(STRINGS[61], accessInfo.getToken());
			requestParameters.put("", STRINGS[57]);
			if(securityConfigJsonStr!=null){
				requestParameters.put(STRINGS[59], securityConfigJsonStr);
			}

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(STRINGS[60], accessInfo.getReferer());

			is = HttpClient.post(securityConfigUpdateUrl, requestParameters, requestHeaders);

			if (is != null) {
				String responseAsString = StreamUtil.readStringFromStream(is);
				JSONObject responseAsJSONObj = new JSONObject(responseAsString);
				HttpClient.assertResponseSuccess(responseAsJSONObj, securityConfigUpdateUrl);
				return responseAsJSONObj;
			} else {
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(securityConfigUpdateUrl));
			}
			
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Appends one of two constants depending on whether the URL already ends with a given suffix,
	 * so base URIs with or without it can be joined with the paths above; a null url throws
	 * NullPointerException.
	 */
	private static String normalizeUrl(String url) {
		return url + (url.endsWith("") ? "" : "");
	}

	// XOR decoding with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles every five characters, so index 0 and index 5 both use 111 and index
			// 7 (7 % 5 = 2) uses 88. Applying the same XOR twice restores the original character.
			switch (i % 5) {
				case 0:
					key = 111;
					break;
				case 1:
					key = 51;
					break;
				case 2:
					key = 88;
					break;
				case 3:
					key = 53;
					break;
				default:
					key = 70;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}

	static {
		// Placed after every other static field, so the logger is assigned last during class load,
		// using the directories PathLocator reports.
		logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
	}

}
