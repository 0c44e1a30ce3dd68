package com.esri.arcgis.discovery.persistence;

/**
 * Asks for the direct children of a container, optionally filtered.
 */
public class GetAllRequest {
    private final String containerName;
    private final ConfigFilter filter;

    /**
     * @param filter chooses the children returned, or null for all
     */
    public GetAllRequest(String containerName, ConfigFilter filter) {
        this.containerName = containerName;
        this.filter = filter;
    }

    public String getContainerName() {
        return containerName;
    }

    public ConfigFilter getFilter() {
        return filter;
    }
}
