// Stand-in for the gateway host's view of a request: the response format it asks for.
package com.esri.gw;

public class GWRequest {
    private final GWFormat format;

    public GWRequest(GWFormat format) {
        this.format = format;
    }

    public GWFormat getFormat() {
        return format;
    }
}
