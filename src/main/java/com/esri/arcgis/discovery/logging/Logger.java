/*
 * Turns a level, a log code and parameter texts into a one-line JSON record with the time, level
 * name, code, the thread's user name and the message. It then appends that record to
 * portal-admin.log in the log folder. A record is kept only when neither it nor the logger is OFF
 * and its level is no more detailed than the logger's level, which is WARNING until set. Both
 * fields are volatile so a change from another thread is seen by later calls, and write is
 * synchronized so records from one instance go out one at a time.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Appends log records, one JSON object a line, to a file in its log folder.
 * Records below the configured level are dropped.
 */
public class Logger {
    /** Name of the log file in the log folder. */
    public static final String LOG_FILE_NAME = "portal-admin.log";

    private volatile File logFile;
    private volatile Level level = Level.WARNING;

    Logger(String logDir) {
        this.logFile = new File(logDir, LOG_FILE_NAME);
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Moves the log file into another log folder.
     */
    public void setLogDir(String logDir) {
        this.logFile = new File(logDir, LOG_FILE_NAME);
    }

    public void log(Level level, LogCode logCode, String... params) {
        // Lower ordinals are more severe: at INFO (3), a WARNING record (2) is kept and a FINE
        // record (4) is dropped.
        if (level == Level.OFF || this.level == Level.OFF || level.ordinal() > this.level.ordinal()) {
            return;
        }
        StringBuilder message = new StringBuilder(logCode.message());
        for (String param : params) {
            if (param != null) {
                // Null params are skipped and the other parts are joined by single spaces, so
                // NO_CODE's empty message with "x" gives just "x".
                message.append(message.length() > 0 ? " " : "").append(param);
            }
        }
        JSONObject record = new JSONObject();
        record.put("time", System.currentTimeMillis());
        record.put("type", level.name())
                .put("code", logCode.toString())
                .put("user", UserContext.getUserName() == null ? "" : UserContext.getUserName())
                .put("message", message.toString());
        write(record.toString());
    }

    public void debug(String message) {
        log(Level.DEBUG, CommonLogCode.NO_CODE, message);
    }

    public void debug(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        log(Level.DEBUG, CommonLogCode.NO_CODE, trace.toString());
    }

    private synchronized void write(String line) {
        // The folder is created on demand, and the file is opened in append mode and closed on
        // each call, so a new log folder applies from the next record.
        logFile.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            out.write(line);
            out.write(System.lineSeparator());
        } catch (IOException e) {
            // A failed write goes to standard error and is not passed to the caller.
            e.printStackTrace(System.err);
        }
    }
}
