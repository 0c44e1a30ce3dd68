/*
 * Carries a config item's name and content stream, along with the container name and ETag from
 * AbstractItem. Each setter returns this so calls can be chained.
 */
package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

/**
 * A named piece of content in a container.
 */
public class ConfigItem extends AbstractItem {
    private String configItemName;
    /**
     * Held as given and never read here.
     */
    private InputStream content;

    public String getConfigItemName() {
        return configItemName;
    }

    public ConfigItem setConfigItemName(String configItemName) {
        this.configItemName = configItemName;
        return this;
    }

    public InputStream getContent() {
        return content;
    }

    public ConfigItem setContent(InputStream content) {
        this.content = content;
        return this;
    }
}
