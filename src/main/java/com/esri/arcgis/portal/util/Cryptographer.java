package com.esri.arcgis.portal.util;

/**
 * Encrypts and decrypts text for the portal with the discovery library's key.
 */
public class Cryptographer extends com.esri.arcgis.discovery.security.Cryptographer {
}
