// Stand-in for the gateway host's accounts service: it keeps the portal host name that account URLs use.
package com.esri.gw.account;

public class GWAccounts {
    private String portalHostname;

    public void setPortalHostname(String portalHostname) {
        this.portalHostname = portalHostname;
    }
}
