// Stand-in for the web library's view model: the object a page shows and its breadcrumbs.
package com.esri.commons.web.rest;

import java.util.LinkedHashMap;
import java.util.Map;

public class JspObject {
    private final Map<String, String> breadcrumbs = new LinkedHashMap<String, String>();
    private Object object;

    public Map<String, String> getBreadcrumbs() {
        return breadcrumbs;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
