package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;

/**
 * A query for the log records in a time range at or above a level.
 */
public class LogQueryRequest {
    private final Long startTime;
    private final Long endTime;
    private final Level level;
    private final Integer pageSize;
    private final boolean ascending;

    public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter,
            Integer pageSize, boolean ascending) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.level = level;
        this.pageSize = pageSize;
        this.ascending = ascending;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Level getLevel() {
        return level;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    /**
     * @return whether the oldest records come first
     */
    public boolean isAscending() {
        return ascending;
    }
}
