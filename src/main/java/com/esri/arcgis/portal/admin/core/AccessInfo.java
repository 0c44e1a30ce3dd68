package com.esri.arcgis.portal.admin.core;

/**
 * What a request to another server needs to be let in: a token and the referer it was issued for.
 */
public class AccessInfo {
    private String token;
    private String referer;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }
}
