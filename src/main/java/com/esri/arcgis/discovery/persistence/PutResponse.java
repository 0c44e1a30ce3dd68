package com.esri.arcgis.discovery.persistence;

/**
 * The result of a put: the ETag of the stored entry.
 */
public class PutResponse {
    private String eTag;

    public String getETag() {
        return eTag;
    }

    public PutResponse setETag(String eTag) {
        this.eTag = eTag;
        return this;
    }
}
