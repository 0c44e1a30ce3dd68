package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteRecords;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.util.Cryptographer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The site's system records: web adaptors and their config, server directories, system properties, the indexer,
 * the licence manager, the database administrator account and the entitlements of licensed apps.
 * The <code>…Local</code> operations act on this machine, which with one machine is the site.
 */
public class SystemManager {
    public static boolean controlFlowFlag;

    private static final String WEB_ADAPTORS = "system/webadaptors";
    private static final String WEB_ADAPTOR_CONFIG = "system/webadaptorconfig.json";
    private static final String DIRECTORIES = "system/directories";
    private static final String PROPERTIES = "system/properties.json";
    private static final String INDEXER = "system/indexer.json";
    private static final String LICENSE_MANAGER = "system/licensemanager.json";
    private static final String DB_ADMIN = "system/dbadmin.json";
    private static final String ENTITLEMENTS = "system/entitlements";

    public WebAdaptor[] getAllWebAdaptors() {
        List<WebAdaptor> webAdaptors = new ArrayList<WebAdaptor>();
        for (JSONObject record : SiteRecords.readAll(WEB_ADAPTORS)) {
            webAdaptors.add(WebAdaptor.fromJSON(record));
        }
        return webAdaptors.toArray(new WebAdaptor[0]);
    }

    /**
     * @return the web adaptor, or null if none has the id
     */
    public WebAdaptor getWebAdaptor(String id) {
        JSONObject record = SiteRecords.read(webAdaptorKey(id));
        return record == null ? null : WebAdaptor.fromJSON(record);
    }

    /**
     * Registers the web adaptor under a new id, which it is given.
     *
     * @param clearCache whether cached site settings are dropped; this site caches none
     */
    public void registerWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
        webAdaptor.setId(SiteRecords.newId());
        SiteRecords.write(webAdaptorKey(webAdaptor.getId()), webAdaptor.toJSON());
    }

    public void registerWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
        registerWebAdaptor(webAdaptor, clearCache);
    }

    /**
     * @param clearCache whether cached site settings are dropped; this site caches none
     * @throws PortalException if no web adaptor has the id
     */
    public void editWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
        if (getWebAdaptor(webAdaptor.getId()) == null) {
            throw new PortalException("No web adaptor " + webAdaptor.getId());
        }
        SiteRecords.write(webAdaptorKey(webAdaptor.getId()), webAdaptor.toJSON());
    }

    public void editWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
        editWebAdaptor(webAdaptor, clearCache);
    }

    /**
     * @throws PortalException if no web adaptor has the id
     */
    public void unregisterWebAdaptor(String id) {
        SiteRecords.delete(webAdaptorKey(id));
    }

    public void unregisterWebAdaptorLocal(String id) {
        unregisterWebAdaptor(id);
    }

    /**
     * @return the web adaptor config, or null if none was set
     */
    public WebAdaptorConfig getWebAdaptorConfig() {
        JSONObject record = SiteRecords.read(WEB_ADAPTOR_CONFIG);
        return record == null ? null : new WebAdaptorConfig(record);
    }

    public void updateWebAdaptorConfig(WebAdaptorConfig config) {
        SiteRecords.write(WEB_ADAPTOR_CONFIG, config.toJSON());
    }

    public ServerDirectory[] getAllServerDirectories() {
        List<ServerDirectory> directories = new ArrayList<ServerDirectory>();
        for (JSONObject record : SiteRecords.readAll(DIRECTORIES)) {
            directories.add(ServerDirectory.fromJSON(record));
        }
        return directories.toArray(new ServerDirectory[0]);
    }

    public ServerDirectory[] getServerDirectories(ServerDirectoryType type) {
        List<ServerDirectory> directories = new ArrayList<ServerDirectory>();
        for (ServerDirectory directory : getAllServerDirectories()) {
            if (directory.getDirectoryType() == type) {
                directories.add(directory);
            }
        }
        return directories.toArray(new ServerDirectory[0]);
    }

    /**
     * @return the directory, or null if none has the name
     */
    public ServerDirectory getServerDirectory(String name) {
        JSONObject record = SiteRecords.read(directoryKey(name));
        return record == null ? null : ServerDirectory.fromJSON(record);
    }

    public void registerServerDirectory(ServerDirectory directory) {
        SiteRecords.write(directoryKey(directory.getName()), directory.toJSON());
    }

    /**
     * @throws PortalException if no directory has the name
     */
    public void editDirectory(ServerDirectory directory) {
        if (getServerDirectory(directory.getName()) == null) {
            throw new PortalException("No server directory " + directory.getName());
        }
        registerServerDirectory(directory);
    }

    public void editDirectoryLocal(ServerDirectory directory) {
        editDirectory(directory);
    }

    /**
     * @return the system properties, or null if none were set
     */
    public SystemProperties getSystemProperties() {
        JSONObject record = SiteRecords.read(PROPERTIES);
        return record == null ? null : new SystemProperties(record.toString());
    }

    public void updateSystemPropertiesLocal(SystemProperties properties) {
        SiteRecords.write(PROPERTIES, properties);
    }

    public void updateIndexerInfoLocal(IndexerInfo info) {
        SiteRecords.write(INDEXER, info);
    }

    /**
     * @return the licence manager settings, or null if none were set
     */
    public LicenseManagerInfo getLicenseManagerInfo() {
        JSONObject record = SiteRecords.read(LICENSE_MANAGER);
        return record == null ? null : new LicenseManagerInfo(record);
    }

    public void updateLicenseManagerLocal(LicenseManagerInfo info) {
        SiteRecords.write(LICENSE_MANAGER, info.toJSON());
    }

    /**
     * Keeps the database administrator account; the password is kept encrypted.
     */
    public void updateDBAdminAccountLocal(String username, String password) throws IOException {
        SiteRecords.write(DB_ADMIN,
                new JSONObject().put("username", username).put("password", new Cryptographer().encrypt(password)));
    }

    /**
     * @return the pending entitlements of the licensed app, or null if it has none
     */
    public EntitlementsInfo getEntitlements(String licenseKey) {
        JSONObject record = SiteRecords.read(entitlementsKey(licenseKey));
        if (record == null) {
            return null;
        }
        JSONArray array = record.getJSONArray("entitlements");
        List<JSONObject> entitlements = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            entitlements.add(array.getJSONObject(i));
        }
        return new EntitlementsInfo(entitlements);
    }

    public void putEntitlements(String licenseKey, List<JSONObject> entitlements) {
        SiteRecords.write(entitlementsKey(licenseKey), new JSONObject().put("entitlements", entitlements));
    }

    /**
     * Rebuilds the site's index from the index files in a folder: they are copied into the site's index directory.
     *
     * @param included the files and folders to copy, or null for all
     * @param indexFilesDir the folder of the index files
     * @param overwrite whether index files already in the index directory are replaced
     * @throws PortalException if the site has no index directory or the files cannot be copied
     */
    public void reindex(IndexOptions options, Set<Path> included, String indexFilesDir, boolean overwrite) {
        ServerDirectory[] indexDirectories = getServerDirectories(ServerDirectoryType.INDEX);
        if (indexDirectories.length == 0) {
            throw new PortalException("No index directory registered");
        }
        try {
            ConfigUtil.copyDir(indexFilesDir, indexDirectories[0].getDirectoryPath(), overwrite, included,
                    Collections.<String>emptyList());
        } catch (IOException e) {
            throw new PortalException(e.getMessage(), e);
        }
    }

    private static String webAdaptorKey(String id) {
        return WEB_ADAPTORS + "/" + id + ".json";
    }

    private static String directoryKey(String name) {
        return DIRECTORIES + "/" + name + ".json";
    }

    private static String entitlementsKey(String licenseKey) {
        return ENTITLEMENTS + "/" + licenseKey + ".json";
    }
}
