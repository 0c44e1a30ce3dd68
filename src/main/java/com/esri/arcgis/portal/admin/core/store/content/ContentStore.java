/*
 * Declares the operations of a portal content store, with no behaviour of its own. They cover
 * setting up initial portal and sharing content, reading and saving property sets as
 * EnhancedProperties or JSON, text access by path, and moving content between stores through
 * export, import, backup and rollback. Most methods declare a plain Exception, so callers must
 * handle any failure.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.util.EnhancedProperties;

import java.util.List;
import java.util.Map;

/**
 * Where the portal keeps its content: items, their settings and the portal's own settings files.
 */
public interface ContentStore {

    void configureInitialPortalContent(boolean overWrite);

    void configureInitialPortalContent();

    void configurePortalSiteContent();

    void configureSharingAPI();

    void storeArchivedPortalConfig();

    void deleteHAConfigFiles() throws Exception;

    EnhancedProperties getPortalConfigProperties();

    void savePortalConfigProperties(EnhancedProperties properties);

    EnhancedProperties getNodesProperties();

    void saveNodesProperties(EnhancedProperties properties);

    JSONObject getPropertiesJson() throws Exception;

    void SavePropertiesJson(JSONObject propertiesJson) throws Exception;

    void updateHelperServices(String baseURL) throws Exception;

    void updateItemUrls(String baseUrl, Map<String, String> patterns) throws Exception;

    void validateSharedContent() throws Exception;

    void updateProductConfiguration() throws Exception;

    boolean validateContentStore();

    void savePortalHAConfigProperties(EnhancedProperties properties);

    EnhancedProperties getPortalHAConfigProperties();

    JSONObject getSiteKeyJson();

    void storeSiteKeyToContent(SiteConfig siteConfig);

    /**
     * The destination is itself a ContentStore, so an export needs only this interface on both
     * sides.
     */
    void exportContentStore(ContentStore destContentStore, String prefix, List<String> updatedItemIds) throws Exception;

    /**
     * Declares only the unchecked ImportSiteException, so callers are not forced to catch its
     * failures.
     */
    JSONObject preImportConfiguration(String backupPath, String objectStore, BackupRestoreMode mode, String contentStoreJson) throws ImportSiteException;

    void importContentStore(String contentImportPath, String contentStoreJson);

    boolean isDirUpdateRequired(String backupPath);

    String getDBStagingDir() throws Exception;

    String getContent(String path) throws Exception;

    String backupContentStore(String contentBackupLocation, String srcContentStoreJson) throws Exception;

    JSONObject getUpgradeBackupPropertiesJson(String contentBackupLocation) throws Exception;

    JSONObject getAccountSettings() throws Exception;

    void SaveAccountSettings(JSONObject accountSettingsJson) throws Exception;

    JSONObject getUpgradeBackupAccountSettings(String contentBackupLocation) throws Exception;

    void putContent(String path, String content) throws Exception;

    JSONObject getContentStoreJson() throws Exception;

    void setContentStoreJson(JSONObject contentStoreJson) throws Exception;

    /**
     * Returns the same IObjectStore type that SiteRecords uses for the config store, whose keys
     * are relative paths.
     */
    IObjectStore getObjectStore();

    /**
     * ImportSiteException is unchecked and Exception already covers it, so naming it only
     * documents that this failure can occur.
     */
    void rollbackContentStore(String backupKeyPrefix, JSONObject backupContentStoreJson) throws ImportSiteException, Exception;
}
