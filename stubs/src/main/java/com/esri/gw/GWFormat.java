// Stand-in for the gateway host's response format of a request (f=json, anything else HTML).
package com.esri.gw;

public enum GWFormat {
    json,
    html
}
