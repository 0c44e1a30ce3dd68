// Stand-in for the gateway host's user licence levels.
package com.esri.gw.data;

public enum GWUserLevel {
    LEVEL1,
    LEVEL2
}
