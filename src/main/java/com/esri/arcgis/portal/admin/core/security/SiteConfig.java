package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's key settings, a JSON object; its text is what a content store keeps of them.
 */
public class SiteConfig extends JSONObject {
}
