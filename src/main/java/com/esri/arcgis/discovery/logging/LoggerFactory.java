package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one {@link Logger} per log folder.
 */
public class LoggerFactory {
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    /**
     * @return the logger that writes into the given log folder
     */
    public static Logger getPortalAdminLogger(String logDir, String etcDir, String statsDir) {
        return loggers.computeIfAbsent(new File(logDir).getAbsolutePath(), Logger::new);
    }

    /**
     * @return the logger that writes into the given log folder
     */
    public static Logger getAdminLogger(String logDir, String etcDir, String statsDir) {
        return getPortalAdminLogger(logDir, etcDir, statsDir);
    }
}
