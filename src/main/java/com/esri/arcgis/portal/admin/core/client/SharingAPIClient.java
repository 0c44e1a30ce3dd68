package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnection;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.util.HttpClient;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the portal's sharing API, served by the gateway, about the users of the site whose config store
 * it is given. The URL of the API's user search is the setting {@value #USERS_URL_PROPERTY} of
 * {@link AdminProperties}; it answers JSON with the number of users found under {@code total}.
 */
public class SharingAPIClient {
    /** The setting that holds the URL of the sharing API's user search. */
    public static final String USERS_URL_PROPERTY = "sharing.users.url";

    private final ConfigPersistenceConnection configStore;

    public SharingAPIClient(ConfigPersistenceConnection configStore) {
        this.configStore = configStore;
    }

    /**
     * @param level the user level as the sharing API names it
     * @return the number of users at the level, or -1 when the site is not configured, no URL is set,
     *         or the API gives no count
     */
    public int getUsersCountInLevel(String level) {
        String url = AdminProperties.get(USERS_URL_PROPERTY);
        if (url == null || !new File(configStore.getConnectionString()).isDirectory()) {
            return -1;
        }
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("level", level);
        parameters.put("f", "json");
        try (InputStream answer = HttpClient.get(url, parameters, null)) {
            return new JSONObject(StreamUtil.readStringFromStream(answer)).optInt("total", -1);
        } catch (Exception e) {
            LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
                    PathLocator.getDefaultStatsDir()).debug(e);
            return -1;
        }
    }
}
