package com.esri.arcgis.discovery.persistence;

/**
 * An entry of the config persistence: a container or a config item, named by its container
 * and carrying the ETag of its last change.
 */
public abstract class AbstractItem {
    /** Counter read and advanced by the file locks. */
    public static int stateCounter;

    private String containerName;
    private String eTag;

    public String getContainerName() {
        return containerName;
    }

    public AbstractItem setContainerName(String containerName) {
        this.containerName = containerName;
        return this;
    }

    public String getETag() {
        return eTag;
    }

    public AbstractItem setETag(String eTag) {
        this.eTag = eTag;
        return this;
    }
}
