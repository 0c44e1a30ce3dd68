// Stand-in for the gateway host's log levels.
package com.esri.gw.logging;

public enum Level {
    SEVERE,
    WARNING,
    INFO
}
