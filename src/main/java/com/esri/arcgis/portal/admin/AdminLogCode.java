package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.logging.LogCode;

import java.util.Arrays;

/**
 * Log codes of the portal administration. The message of a code is its name, followed by the
 * parameters given through {@link #params(Object...)}.
 */
public enum AdminLogCode implements LogCode {
    COPYING_DIRECTORY_INACCESSIBLE,
    COPYING_TEMPLATE_CONTENT,
    DIR_PATH_EMPTY,
    DIR_NOT_ACCESSIBLE,
    ERROR_AT_CHECK_UPDATE_URL,
    FAILED_TO_REGISTER_PORTAL_DIR,
    IMPORT_CONTENT_FAILED,
    INVALID_CONTENT_STORE,
    RENAME_DIR_FAILED,
    SHARED_CONTENT_FOLDER_EMPTY,
    SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER,
    SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS,
    SHARED_CONTENT_FOLDER_NOT_EXISTS,
    SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE,
    UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE,
    UNABLE_TO_UNZIP_PORTAL_CONTENT,
    UNZIPPING_TEMPLATE_CONTENT;

    @Override
    public String message() {
        return name();
    }

    /**
     * @return this code with the given parameters appended to its message
     */
    public LogCode params(final Object... params) {
        return new LogCode() {
            @Override
            public String message() {
                return AdminLogCode.this.name() + " " + Arrays.toString(params);
            }

            @Override
            public String toString() {
                return AdminLogCode.this.toString();
            }
        };
    }
}
