package com.esri.arcgis.discovery.logging;

/**
 * Log settings: the log folder, the level and how long log files are kept.
 */
public class LogConfig {
    private String logDir;
    private Level logLevel;
    private int maxLogFileAge;

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * @return how many days log files are kept
     */
    public int getMaxLogFileAge() {
        return maxLogFileAge;
    }

    public void setMaxLogFileAge(int maxLogFileAge) {
        this.maxLogFileAge = maxLogFileAge;
    }
}
