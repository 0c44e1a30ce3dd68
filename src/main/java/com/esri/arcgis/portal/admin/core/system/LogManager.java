package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.site.SiteRecords;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The log settings of this machine (kept in the record {@value #LOG_SETTINGS}) and its log files:
 * one JSON record a line, as the loggers write them, in the configured log folder.
 */
public class LogManager {
    private static final String LOG_SETTINGS = "system/logsettings.json";
    private static final String LOG_FILE_SUFFIX = ".log";

    /**
     * Applies the kept log settings, if any, to the loggers.
     */
    public LogManager() {
        apply();
    }

    /**
     * Keeps the log settings and applies their level and folder to the loggers.
     */
    public void updateLogConfigurationLocal(LogConfig config) {
        SiteRecords.write(LOG_SETTINGS, new JSONObject().put("logDir", config.getLogDir())
                .put("logLevel", config.getLogLevel().name()).put("maxLogFileAge", config.getMaxLogFileAge()));
        apply();
    }

    /**
     * Deletes the log files in the log folder.
     */
    public void cleanAllLogsLocal() throws IOException {
        File[] files = getLogDir().listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile() && file.getName().endsWith(LOG_FILE_SUFFIX)) {
                Files.delete(file.toPath());
            }
        }
    }

    /**
     * @return the log records in the time range at or above the level, newest first unless the request asks
     *         for the oldest first, at most a page of them, under <code>logMessages</code>
     */
    public JSONObject queryLocal(LogQueryRequest request) throws IOException {
        List<JSONObject> records = new ArrayList<JSONObject>();
        File logFile = new File(getLogDir(), Logger.LOG_FILE_NAME);
        List<String> lines = logFile.isFile()
                ? Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
        for (String line : lines) {
            JSONObject record = new JSONObject(line);
            long time = record.getLong("time");
            if (Level.valueOf(record.getString("type")).ordinal() <= request.getLevel().ordinal()
                    && (request.getStartTime() == null || time >= request.getStartTime())
                    && (request.getEndTime() == null || time <= request.getEndTime())) {
                records.add(record);
            }
        }
        Comparator<JSONObject> byTime = Comparator.comparingLong(record -> record.getLong("time"));
        records.sort(request.isAscending() ? byTime : byTime.reversed());
        JSONArray messages = new JSONArray();
        for (JSONObject record : records.subList(0, Math.min(records.size(), request.getPageSize()))) {
            messages.put(record);
        }
        return new JSONObject().put("logMessages", messages);
    }

    private void apply() {
        JSONObject settings = SiteRecords.read(LOG_SETTINGS);
        if (settings != null) {
            Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), null, null);
            logger.setLevel(Level.valueOf(settings.getString("logLevel")));
            logger.setLogDir(getLogDir().getPath());
        }
    }

    private File getLogDir() {
        JSONObject settings = SiteRecords.read(LOG_SETTINGS);
        String logDir = settings == null ? "" : settings.optString("logDir");
        return new File(logDir.isEmpty() ? PathLocator.getDefaultLogHomeDir() : logDir);
    }
}
