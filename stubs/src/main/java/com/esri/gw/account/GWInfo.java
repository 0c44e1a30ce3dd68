// Stand-in for the gateway host's portal info: the site's system properties, read again on init.
package com.esri.gw.account;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;

public class GWInfo {
    private SystemProperties systemProperties;

    public void init() {
        systemProperties = SiteManager.getInstance().getSystemManager().getSystemProperties();
    }
}
