// Stand-in for the licence library's License (reads licence key codes); it always refuses: no feature is licensed.
package com.esri.license;

import java.util.ArrayList;

public class License {

    public enum EsriApplication {
        esriArcGISPortal
    }

    public enum EsriFeatureCode {
        esriPortalLvl1, esriPortalLvl2
    }

    public enum esriLicenseStatus {
        licenseStatusSuccess, licenseStatusNotLicensed
    }

    private final int version;

    public License(String keycodesPath, EsriApplication application, int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /**
     * @return no feature: nothing is licensed
     */
    public ArrayList<EsriFeatureCode> getAllAvailableFeatures() {
        return new ArrayList<EsriFeatureCode>();
    }

    public esriLicenseStatus canIRun(EsriFeatureCode feature) {
        return esriLicenseStatus.licenseStatusNotLicensed;
    }

    /**
     * @return the start of 1970: expired
     */
    public String getExpirationDate(EsriFeatureCode feature) {
        return String.valueOf(0L);
    }

    public String getFeatureDisplayName(EsriFeatureCode feature) {
        return feature.name();
    }

    public int getFeatureUserCount(EsriFeatureCode feature) {
        return 0;
    }
}
