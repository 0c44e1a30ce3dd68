package com.esri.arcgis.portal.admin.core.system;

import java.util.ArrayList;
import java.util.List;

/**
 * The portal's licence: its licensed features, one per user level, with how many users each allows
 * and how many are registered.
 */
public class LicenseInfo {

    public enum LicenseLevel {
        LEVEL1, LEVEL2;

        public String getName() {
            return name();
        }
    }

    /**
     * A licensed feature with the count of users registered at its level.
     */
    public static class Feature {
        private final LicenseInfoFeature licenseInfoFeature;
        private final LicensedUserInfoFeature licensedUserInfoFeature;

        Feature(LicenseInfoFeature licenseInfoFeature, LicensedUserInfoFeature licensedUserInfoFeature) {
            this.licenseInfoFeature = licenseInfoFeature;
            this.licensedUserInfoFeature = licensedUserInfoFeature;
        }

        public LicenseLevel getLevel() {
            return licenseInfoFeature.getLevel();
        }

        public LicenseInfoFeature getLicenseInfoFeature() {
            return licenseInfoFeature;
        }

        public LicensedUserInfoFeature getLicensedUserInfoFeature() {
            return licensedUserInfoFeature;
        }

        public boolean isValid() {
            return licenseInfoFeature.isValid();
        }

        public int getMaxRegisteredUsers() {
            return licenseInfoFeature.getMaxRegisteredUsers();
        }

        /**
         * @return the registered users, or -1 when they are not counted
         */
        public int getCurrentRegisteredUsers() {
            return licensedUserInfoFeature == null ? -1 : licensedUserInfoFeature.getCurrentRegisteredUsers();
        }
    }

    private final List<Feature> features = new ArrayList<Feature>();
    private boolean valid;
    private int maxRegisteredUsers = -1;
    private int currentRegisteredUsers = -1;
    private String expiration;

    /**
     * Adds a feature; it replaces the feature of the same level.
     */
    public synchronized void addFeature(LicenseInfoFeature licenseInfoFeature, LicensedUserInfoFeature users) {
        Feature feature = new Feature(licenseInfoFeature, users);
        for (int i = 0; i < features.size(); i++) {
            if (feature.getLevel() != null && features.get(i).getLevel() == feature.getLevel()) {
                features.set(i, feature);
                return;
            }
        }
        features.add(feature);
    }

    /**
     * @return a copy of the features
     */
    public synchronized List<Feature> getFeatures() {
        return new ArrayList<Feature>(features);
    }

    /**
     * @return the feature of the level, or null
     */
    public synchronized Feature getFeatureByLevel(LicenseLevel level) {
        for (Feature feature : features) {
            if (feature.getLevel() == level) {
                return feature;
            }
        }
        return null;
    }

    /**
     * @return whether the level is licensed, valid and has room for one more user
     *         (users that are not counted count as none)
     */
    public boolean canAddUser(LicenseLevel level) {
        Feature feature = getFeatureByLevel(level);
        return feature != null && feature.isValid()
                && Math.max(0, feature.getCurrentRegisteredUsers()) < feature.getMaxRegisteredUsers();
    }

    /**
     * @return whether the level is licensed, valid and its registered users do not exceed the licence
     */
    public boolean hasEnoughLicense(LicenseLevel level) {
        Feature feature = getFeatureByLevel(level);
        return feature != null && feature.isValid()
                && feature.getCurrentRegisteredUsers() <= feature.getMaxRegisteredUsers();
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getMaxRegisteredUsers() {
        return maxRegisteredUsers;
    }

    public void setMaxRegisteredUsers(int maxRegisteredUsers) {
        this.maxRegisteredUsers = maxRegisteredUsers;
    }

    public void setCurrentRegisteredUsers(int currentRegisteredUsers) {
        this.currentRegisteredUsers = currentRegisteredUsers;
    }

    /**
     * @param expiration the expiration time of the licence, in milliseconds since 1970
     */
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
}
