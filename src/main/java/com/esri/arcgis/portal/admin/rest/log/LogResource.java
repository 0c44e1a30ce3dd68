package com.esri.arcgis.portal.admin.rest.log;

import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.rest.HttpException;

/**
 * Checks the parameters of the log operations.
 */
public class LogResource {

    /**
     * Reads a time in milliseconds since the epoch; an empty one gives null (no bound).
     */
    public static Long getValidatedTime(String value, String name) throws HttpException {
        if (RequestUtil.isEmpty(value)) return null;
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new HttpException(400, name + "=" + value, e, null);
        }
    }
}
