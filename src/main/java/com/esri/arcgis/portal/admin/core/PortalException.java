/*
 * Unchecked exception for failed portal administration operations, so callers need not declare it;
 * it can be built from a message, a cause or a log code.
 */
package com.esri.arcgis.portal.admin.core;

import com.esri.arcgis.portal.admin.AdminLogCode;

/**
 * Unchecked failure of a portal administration operation.
 */
public class PortalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PortalException(String message) {
        super(message);
    }

    public PortalException(String message, Throwable cause) {
        super(message, cause);
    }

    public PortalException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes the code's message, which for an AdminLogCode is its bare name, with no parameters
     * appended.
     */
    public PortalException(AdminLogCode logCode) {
        super(logCode.message());
    }
}
