package com.esri.arcgis.portal.admin.core.security;

/**
 * A user of the portal.
 */
public class User {

    /**
     * The licence level of a user, with the value that the sharing API names it by.
     */
    public enum UserLevel {
        LEVEL1("1"),
        LEVEL2("2");

        private final String value;

        UserLevel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
