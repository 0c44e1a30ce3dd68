// Stand-in for the gateway host's in-memory cache of computed responses.
package com.esri.gw.cache;

import java.util.concurrent.ConcurrentHashMap;

public class MemoryCache extends ConcurrentHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
