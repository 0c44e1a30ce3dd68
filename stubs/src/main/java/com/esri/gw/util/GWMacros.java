// Stand-in for the gateway host's request checks: refuses a response format the handler does not serve.
package com.esri.gw.util;

import com.esri.commons.web.rest.HttpException;
import com.esri.gw.GWFormat;

import java.util.Arrays;

public final class GWMacros {
    private GWMacros() {
    }

    public static void throwInvalidFormatHE(GWFormat format, GWFormat[] allowed) throws HttpException {
        if (!Arrays.asList(allowed).contains(format)) {
            throw new HttpException("Unsupported format: " + format);
        }
    }
}
