package com.esri.arcgis.discovery.persistence.objectstore;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.InputStream;

/**
 * A store of objects under slash-separated keys.
 */
public interface IObjectStore {

    String getUrl(String key) throws ObjectStoreException, ObjectNotFoundException;

    void delete(String key) throws ObjectStoreException;

    void deleteTree(String key) throws ObjectStoreException;

    Object getAsObject(String key) throws ObjectStoreException, ObjectNotFoundException;

    InputStream getAsInputStream(String key) throws ObjectStoreException, ObjectNotFoundException;

    ObjectStoreObjectInfo getInfo(String key) throws ObjectStoreException, ObjectNotFoundException;

    void put(String key, Object item) throws ObjectStoreException;

    void put(String key, File itemFile) throws ObjectStoreException;

    void put(String key, InputStream is) throws ObjectStoreException;

    /**
     * Starts a multipart upload to the key.
     *
     * @return the transaction id that names the upload
     */
    String create(String key) throws ObjectStoreException;

    void putPart(String key, String transactionId, int partNum, InputStream is, long contentLength)
            throws ObjectStoreException;

    /**
     * Joins the parts of an upload, in part number order, into the object under the key.
     */
    void commit(String key, String transactionId) throws ObjectStoreException;

    void cancel(String key, String transactionId) throws ObjectStoreException;

    /**
     * @return the part numbers uploaded so far, in order
     */
    int[] getParts(String key, String transactionId) throws ObjectStoreException;

    boolean exists(String key) throws ObjectStoreException;

    long length(String key) throws ObjectStoreException, ObjectNotFoundException;

    /**
     * @return the keys of all objects under the base key
     */
    String[] keys(String baseKey) throws ObjectStoreException;

    ObjectListing listObjects(String baseKey, String marker) throws ObjectStoreException, ObjectNotFoundException;

    ObjectListing listNextBatchOfObjects(ObjectListing previousObjectListing)
            throws ObjectStoreException, ObjectNotFoundException;

    void rename(String from, String to) throws ObjectStoreException, ObjectNotFoundException;

    void copy(String srcBucketName, String srcKey, String destBucketName, String destKey)
            throws ObjectStoreException, ObjectNotFoundException;

    boolean bucketExists(String bucketName) throws ObjectStoreException;

    boolean exists(String bucketName, String key) throws ObjectStoreException;

    boolean createbucket(String bucketName) throws ObjectStoreException;

    InputStream getAsInputStream(String bucketName, String key) throws ObjectStoreException, ObjectNotFoundException;

    ObjectMetadata getObjectMetadata(String key, long ttl);

    String getBucketName();

    void copyContents(CopyRequest copyRequest);

    void checkForWritePermissions() throws ObjectStorePermissionException;
}
