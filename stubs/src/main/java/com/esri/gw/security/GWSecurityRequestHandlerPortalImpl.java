// Stand-in for the gateway host's request security handler backed by the portal: it holds the site's security config.
package com.esri.gw.security;

import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

public class GWSecurityRequestHandlerPortalImpl {
    public static boolean r;

    private SecurityConfig securityConfig;

    public void init() {
        securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
    }
}
