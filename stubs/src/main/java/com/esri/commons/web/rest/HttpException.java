// Stand-in for the web library's HTTP error: an error code, a message and its details.
package com.esri.commons.web.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final List<String> details;

    public HttpException(String message) {
        this(400, message, null, null);
    }

    public HttpException(int errorCode, String message, Throwable cause, String[] details) {
        super(message, cause);
        this.errorCode = errorCode;
        this.details = details == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(details));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<String> getDetails() {
        return details;
    }
}
