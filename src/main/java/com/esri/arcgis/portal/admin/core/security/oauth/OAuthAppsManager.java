package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteRecords;

/**
 * The site's registered apps: one record each under {@value #APPS}, holding the app's
 * <code>appId</code> and the <code>licenseKey</code> of its licence.
 */
public class OAuthAppsManager {
    private static final String APPS = "security/oauth/apps";

    /**
     * @param appId the app's id, or null for any app
     * @return the first app, in record order, with the licence key (and the id), or null if there is none
     */
    public AppsInfo queryAppsInfo(String licenseKey, String appId) {
        for (JSONObject app : SiteRecords.readAll(APPS)) {
            if (licenseKey.equals(app.optString("licenseKey"))
                    && (appId == null || appId.equals(app.optString("appId")))) {
                return new AppsInfo(app);
            }
        }
        return null;
    }
}
