package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.oauth.OAuthAppsManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.SiteRecords;

/**
 * The site's security records: its security config (identity stores and properties) and its token config.
 * The <code>…Local</code> operations act on this machine, which with one machine is the site.
 */
public class SiteSecurityManager {
    private static final String SECURITY_CONFIG = "security/config.json";
    private static final String TOKEN_CONFIG = "security/tokenconfig.json";

    private final OAuthAppsManager oauthAppsManager = new OAuthAppsManager();

    public OAuthAppsManager getOAuthAppsManager() {
        return oauthAppsManager;
    }

    /**
     * @return the security config, or null if none was set
     */
    public SecurityConfig getSecurityConfig() {
        JSONObject record = SiteRecords.read(SECURITY_CONFIG);
        return record == null ? null : SecurityConfig.fromJSON(record);
    }

    public void updateSecurityConfig(SecurityConfig config) {
        SiteRecords.write(SECURITY_CONFIG, config.toJSON());
    }

    public void updateSecurityConfigLocal(SecurityConfig config) {
        updateSecurityConfig(config);
    }

    /**
     * Sets the identity stores; the security properties stay as they are.
     */
    public void updateIdentityStore(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
        SecurityConfig current = getSecurityConfig();
        SecurityConfig config = new SecurityConfig(userStoreConfig, groupStoreConfig);
        if (current != null) {
            config.setProperties(current.getProperties());
        }
        updateSecurityConfig(config);
    }

    public void updateIdentityStoreLocal(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
        updateIdentityStore(userStoreConfig, groupStoreConfig);
    }

    /**
     * @param json an identity store config, or empty for the built-in store
     * @throws org.json.JSONException if the text is no identity store config
     * @throws IllegalArgumentException if its type is unknown
     */
    public void validateIdentityConfig(String json) {
        if (json != null && !json.isEmpty()) {
            IdentityStoreConfig.fromJSONString(json);
        }
    }

    /**
     * Tests that the site reaches the given stores. The only kind is the built-in store, which the site keeps
     * in its config store.
     *
     * @throws PortalException if a store is given and the config store is missing
     */
    public void testIdentityStore(IdentityStoreConfig groupStoreConfig, IdentityStoreConfig userStoreConfig) {
        if (groupStoreConfig != null || userStoreConfig != null) {
            SiteManager.getInstance().assertSiteConfigured();
        }
    }

    public void updateTokenConfigurationLocal(TokenConfig config) {
        SiteRecords.write(TOKEN_CONFIG, config);
    }
}
