/*
 * Mutable holder of a stored object's ETag, size and last change, filled through setters; until
 * set, the fields stay null or zero.
 */
package com.esri.arcgis.discovery.persistence.objectstore;

import java.util.Date;

/**
 * Facts about a stored object: its ETag, size and last change.
 */
public class ObjectStoreObjectInfo {
    private String etag;
    private long size;
    /**
     * The Date is kept and handed back as the same reference, so a caller that changes it changes
     * this record too.
     */
    private Date lastModified;

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
