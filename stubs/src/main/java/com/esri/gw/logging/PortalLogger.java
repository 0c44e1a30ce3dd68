// Stand-in for the gateway host's logger: writes through java.util.logging, debug lines at FINE.
package com.esri.gw.logging;

import java.util.logging.Logger;

public final class PortalLogger {
    private static final Logger LOGGER = Logger.getLogger(PortalLogger.class.getName());

    private PortalLogger() {
    }

    public static void log(Level level, String message) {
        LOGGER.log(java.util.logging.Level.parse(level.name()), message);
    }

    public static void debug(String message) {
        LOGGER.fine(message);
    }

    public static void debug(Throwable e) {
        LOGGER.log(java.util.logging.Level.FINE, e.getLocalizedMessage(), e);
    }
}
