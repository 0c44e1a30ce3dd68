package com.esri.arcgis.portal.admin.core.system;

import java.util.Date;

/**
 * A licensed feature as the licence key codes give it.
 */
public class LicenseInfoFeature {
    private final LicenseInfo.LicenseLevel level;
    private final String name;
    private final String displayName;
    private final Date expiration;
    private final int maxRegisteredUsers;
    private final String version;
    private final boolean valid;

    public LicenseInfoFeature(LicenseInfo.LicenseLevel level, String name, String displayName, Date expiration,
            int maxRegisteredUsers, String version, boolean valid) {
        this.level = level;
        this.name = name;
        this.displayName = displayName;
        this.expiration = expiration;
        this.maxRegisteredUsers = maxRegisteredUsers;
        this.version = version;
        this.valid = valid;
    }

    /**
     * @return the user level the feature licenses, or null for a feature of no level
     */
    public LicenseInfo.LicenseLevel getLevel() {
        return level;
    }

    public Date getExpiration() {
        return expiration;
    }

    public int getMaxRegisteredUsers() {
        return maxRegisteredUsers;
    }

    public boolean isValid() {
        return valid;
    }
}
