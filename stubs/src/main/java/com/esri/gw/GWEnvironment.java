// Stand-in for the gateway host's environment: host name and proxy base URLs, read from settings its creator fills.
package com.esri.gw;

import java.util.Properties;

public class GWEnvironment {
    private final Properties settings;
    private String hostname;
    private String proxyServerBaseUrl;
    private String proxyServerBaseHttpsUrl;
    private boolean serviceDirectoryDisabled;

    public GWEnvironment(Properties settings) {
        this.settings = settings;
    }

    public void init() {
        hostname = settings.getProperty("hostname");
        proxyServerBaseUrl = settings.getProperty("proxyServerBaseUrl");
        proxyServerBaseHttpsUrl = settings.getProperty("proxyServerBaseHttpsUrl");
    }

    public String getHostname() {
        return hostname;
    }

    public String getProxyServerBaseUrl() {
        return proxyServerBaseUrl;
    }

    public String getProxyServerBaseHttpsUrl() {
        return proxyServerBaseHttpsUrl;
    }

    public void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled) {
        this.serviceDirectoryDisabled = serviceDirectoryDisabled;
    }
}
