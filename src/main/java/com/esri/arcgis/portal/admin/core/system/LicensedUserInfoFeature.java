package com.esri.arcgis.portal.admin.core.system;

/**
 * How many users are registered at a licensed level.
 */
public class LicensedUserInfoFeature {
    private int currentRegisteredUsers = -1;
    private LicenseInfo.LicenseLevel level;

    /**
     * @return the registered users, or -1 when they are not counted
     */
    public int getCurrentRegisteredUsers() {
        return currentRegisteredUsers;
    }

    public void setCurrentRegisteredUsers(int currentRegisteredUsers) {
        this.currentRegisteredUsers = currentRegisteredUsers;
    }

    public void setLevel(LicenseInfo.LicenseLevel level) {
        this.level = level;
    }
}
