// Stand-in for the gateway host's identity store provider: it holds the site's security config (its identity stores).
package com.esri.gw.security;

import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

public class GWIdentityStoreProviderImpl {
    private SecurityConfig securityConfig;

    public void init() {
        securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
    }
}
