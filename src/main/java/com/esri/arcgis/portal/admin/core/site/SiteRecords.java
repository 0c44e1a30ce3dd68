package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException;
import com.esri.arcgis.discovery.persistence.objectstore.file.FileObjectStore;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The site's records: JSON text kept under relative keys in the site's config store.
 */
public final class SiteRecords {
    private static final Map<String, IObjectStore> stores = new ConcurrentHashMap<String, IObjectStore>();

    private SiteRecords() {
    }

    /**
     * @return the record under the key, or null if there is none
     */
    public static JSONObject read(String key) {
        try {
            IObjectStore store = store();
            return store.exists(key) ? new JSONObject((String) store.getAsObject(key)) : null;
        } catch (ObjectStoreException e) {
            throw new PortalException(e.getMessage(), e);
        }
    }

    /**
     * @return the records under the folder key, in key order; none if the folder is missing
     */
    public static List<JSONObject> readAll(String folder) {
        List<JSONObject> records = new ArrayList<JSONObject>();
        if (!new File(baseDir(), folder).isDirectory()) {
            return records;
        }
        try {
            String[] keys = store().keys(folder);
            Arrays.sort(keys);
            for (String key : keys) {
                records.add(read(key));
            }
        } catch (ObjectStoreException e) {
            throw new PortalException(e.getMessage(), e);
        }
        return records;
    }

    public static void write(String key, org.json.JSONObject record) {
        try {
            store().put(key, record.toString());
        } catch (ObjectStoreException e) {
            throw new PortalException(e.getMessage(), e);
        }
    }

    /**
     * @throws PortalException if there is no record under the key
     */
    public static void delete(String key) {
        try {
            IObjectStore store = store();
            if (!store.exists(key)) {
                throw new PortalException("No record " + key);
            }
            store.delete(key);
        } catch (ObjectStoreException e) {
            throw new PortalException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the folder key with the records in it.
     */
    public static void deleteAll(String folder) {
        try {
            store().deleteTree(folder);
        } catch (ObjectStoreException e) {
            throw new PortalException(e.getMessage(), e);
        }
    }

    /**
     * @return a new id for a record
     */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String baseDir() {
        return ConfigStoreFactory.getConfigStoreConnection().getConnectionString();
    }

    private static IObjectStore store() {
        return stores.computeIfAbsent(baseDir(), FileObjectStore::new);
    }
}
