package com.esri.arcgis.discovery.logging;

/**
 * Holds the name of the user that the current thread works for.
 */
public class UserContext {
    private static final ThreadLocal<String> userName = new ThreadLocal<String>();

    public static void setUserName(String name) {
        userName.set(name);
    }

    public static String getUserName() {
        return userName.get();
    }
}
