package com.esri.arcgis.discovery.logging.query;

/**
 * The kinds of logs that a query reads.
 */
public enum LogQueryType {
    PORTAL
}
