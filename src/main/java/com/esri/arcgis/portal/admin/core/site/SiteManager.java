package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnection;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.federation.ServerFederationManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.system.LogManager;
import com.esri.arcgis.portal.admin.core.system.SSLManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The site of this machine: its managers, its state and its high availability (HA) and indexer operations.
 * The site is initialized and configured when its config store folder exists.
 * HA records live under {@value #HA} in the config store; the indexer's state in {@value #INDEXER_STATUS}.
 */
public class SiteManager {
    private static final String HA = "ha";
    private static final String HA_PLUGIN = HA + "/plugin.json";
    private static final String INDEXER_STATUS = "system/indexerstatus.json";

    public static boolean toggle;
    public static boolean toggleFlag;
    public static boolean toggled;
    public static boolean controlFlag;
    public static boolean F;

    private static final SiteManager instance = new SiteManager();

    private final SystemManager systemManager = new SystemManager();
    private final SiteSecurityManager siteSecurityManager = new SiteSecurityManager();
    private final SSLManager sslManager = new SSLManager();
    private final LogManager logManager = new LogManager();
    private final ServerFederationManager serverFederationManager = new ServerFederationManager();

    public static SiteManager getInstance() {
        return instance;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }

    public SiteSecurityManager getSiteSecurityManager() {
        return siteSecurityManager;
    }

    public SSLManager getSSLManager() {
        return sslManager;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public ServerFederationManager getServerFederationManager() {
        return serverFederationManager;
    }

    public boolean isSiteInitialized() {
        return new File(SiteRecords.baseDir()).isDirectory();
    }

    public boolean isSiteConfigured() {
        return isSiteInitialized();
    }

    /**
     * @throws PortalException if the site is not configured
     */
    public void assertSiteConfigured() {
        if (!isSiteConfigured()) {
            throw new PortalException("Site not configured: no config store at " + SiteRecords.baseDir());
        }
    }

    public void pauseHAPluginLocal() {
        SiteRecords.write(HA_PLUGIN, new JSONObject().put("paused", true));
    }

    public void resumeHAPluginLocal() {
        SiteRecords.write(HA_PLUGIN, new JSONObject().put("paused", false));
    }

    /**
     * Resets this machine: deletes its database directory and its config store, so the site is no longer initialized.
     */
    public void resetMachine(ConfigPersistenceConnection configStore, String dbDirectoryPath) throws IOException {
        FileUtils.deleteDirectory(new File(dbDirectoryPath));
        FileUtils.deleteDirectory(new File(configStore.getConnectionString()));
    }

    /**
     * Makes this portal stand-alone: its HA records are deleted.
     */
    public void restoreToStandAlonePortal() {
        SiteRecords.deleteAll(HA);
    }

    /**
     * Rolls back the HA setup of this machine; with one machine that leaves it stand-alone.
     */
    public void rollbackHA() {
        restoreToStandAlonePortal();
    }

    public void stopIndexer() {
        SiteRecords.write(INDEXER_STATUS, new JSONObject().put("running", false));
    }

    public void startIndexer() {
        SiteRecords.write(INDEXER_STATUS, new JSONObject().put("running", true));
    }
}
