package com.esri.arcgis.portal.admin.core.site;

import com.esri.commons.web.rest.HttpException;

/**
 * A request refused for what it holds (code 400), with the details of why.
 */
public class BadRequestException extends HttpException {
    private static final long serialVersionUID = 1L;

    public BadRequestException(String message, Throwable cause, String[] details) {
        super(400, message, cause, details);
    }
}
