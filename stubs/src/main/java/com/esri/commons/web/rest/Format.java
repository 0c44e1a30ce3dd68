// Stand-in for the web library's response format of a REST request (f=json or HTML).
package com.esri.commons.web.rest;

public enum Format {
    HTML,
    JSON
}
