/*
 * Handles a cache-reset request by reading a JSON parameter, taking a type name from it and, by a
 * case-insensitive match against fixed names, either re-running init on a group of injected
 * collaborators or clearing the memory cache. Each path writes a JSON success or failure reply.
 * The collaborators are set through the setters and must be in place before clearCache runs. Any
 * Exception is logged and answered with a failure reply, so the method does not throw.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalCacheManager
    implements GWCacheManager
{

    /**
     * Collaborators injected through the setters; clearCache calls init on them without null
     * checks, so every one reached by a matched type must be set first.
     */
    protected GWInfo gwInfo;
    public GWAccounts accounts;
    protected GWEnvironment environment;
    protected GWContent content;
    protected GWTrustManager trustManager;
    protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;
    protected GWIdentityStoreProviderImpl identityStoreProvider;
    /**
     * May stay unset, since it has no getter and clearCache skips clearing when it is null.
     */
    protected MemoryCache cache;

    static 
    {
        // Holds the lookup table used by clearCache: [10] is the parameter name, [6] and [5] are
        // the nested JSON keys, [3], [7], [0], [4] and [9] are type names, [1] is a property key,
        // and [2] and [8] are failure messages.
        String values[] = new String[11];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        values[4] = decode("");
        values[5] = decode("");
        values[6] = decode("");
        values[7] = decode("");
        values[8] = decode("");
        values[9] = decode("");
        values[10] = decode("");
        strings = values;
    }

    public PortalCacheManager()
    {
    }

    public void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest)
    {
        try
        {
            // Checks the format against a list holding only json; if this throws, the catch below
            // answers with the strings[8] failure.
            GWMacros.throwInvalidFormatHE(gwRequest.getFormat(), new GWFormat[] {
                GWFormat.json
            });
            String paramValue = GWUtil.getParamIgnoreCase(strings[10], request);
            String cacheType;
            // A missing parameter gets the strings[2] failure without any parse.
            if(GWUtil.isEmpty(paramValue))
            {
                JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[2]), request, response);
                return;
            }
            // The parameter must be a JSON object whose strings[6] member is an object holding a
            // strings[5] string; a parse or lookup failure that raises an exception ends in the
            // catch below.
            cacheType = (new JSONObject(paramValue)).getJSONObject(strings[6]).getString(strings[5]);
            if(!GWUtil.isEmpty(cacheType) && cacheType.equalsIgnoreCase(strings[3])) {
            	// environment.init runs first so that the hostname and proxy base URLs copied on
            	// the next lines come from the refreshed environment.
            	environment.init();
            	gwInfo.init();
            	accounts.setPortalHostname(environment.getHostname());
            	content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
            	content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
            	trustManager.init();
            	JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
            	return;
            }
            else if(!GWUtil.isEmpty(cacheType) && cacheType.equalsIgnoreCase(strings[7]))
            {
                // The flag defaults to false when the property is absent, and it is applied after
                // environment.init so the reinitialized environment carries the current value.
                boolean serviceDirectoryDisabled = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig().getProperties().optBoolean(strings[1], false);
                environment.init();
                environment.setServiceDirectoryDisabled(serviceDirectoryDisabled);
                securityRequestHandler.init();
                trustManager.init();
                identityStoreProvider.init();
                JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
                return;
            }
            else if(!GWUtil.isEmpty(cacheType) && cacheType.equalsIgnoreCase(strings[0]))
            {
                // This type reinitializes only the identity store provider and the security
                // handler.
                identityStoreProvider.init();
                securityRequestHandler.init();
                JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
                return;
            }
            // Reached only when cacheType is empty, because each branch above requires a non-empty
            // value; it gets the same strings[2] failure as a missing parameter.
            if(GWUtil.isEmpty(cacheType))
            {
                JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[2]), request, response);
                return;
            }
            // Either of two names clears the memory cache, and the reply is success even when no
            // cache was set.
            if(cacheType.equalsIgnoreCase(strings[4]) || cacheType.equalsIgnoreCase(strings[9]))
            {
                if(cache != null)
                {
                    cache.clear();
                }
                JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
                return;
            }
            // Any other non-empty type is unrecognized and gets the strings[8] failure.
            JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[8]), request, response);
        }
        catch(Exception exception)
        {
            PortalLogger.debug(exception);
            PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] {
                exception.getLocalizedMessage()
            }));
            // Writing the failure reply can itself fail; those errors are only logged, so none
            // leaves the method.
            try
            {
                JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[8]), request, response);
            }
            catch(IOException ioException)
            {
                PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] {
                    ioException.getLocalizedMessage()
                }));
            }
            catch(ServletException servletException)
            {
                PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] {
                    servletException.getLocalizedMessage()
                }));
            }
        }
    }

    public GWInfo getGwInfo()
    {
        return gwInfo;
    }

    public void setGwInfo(GWInfo gwInfo)
    {
        this.gwInfo = gwInfo;
    }

    public GWAccounts getAccounts()
    {
        return accounts;
    }

    public void setAccounts(GWAccounts accounts)
    {
        this.accounts = accounts;
    }

    public GWEnvironment getEnvironment()
    {
        return environment;
    }

    public void setEnvironment(GWEnvironment environment)
    {
        this.environment = environment;
    }

    public GWContent getContent()
    {
        return content;
    }

    public void setContent(GWContent content)
    {
        this.content = content;
    }

    public GWTrustManager getTrustManager()
    {
        return trustManager;
    }

    public void setTrustManager(GWTrustManager trustManager)
    {
        this.trustManager = trustManager;
    }

    public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler()
    {
        return securityRequestHandler;
    }

    public void setSecurityRequestHandler(GWSecurityRequestHandlerPortalImpl securityRequestHandler)
    {
        this.securityRequestHandler = securityRequestHandler;
    }

    public GWIdentityStoreProviderImpl getIdentityStoreProvider()
    {
        return identityStoreProvider;
    }

    public void setIdentityStoreProvider(GWIdentityStoreProviderImpl identityStoreProvider)
    {
        this.identityStoreProvider = identityStoreProvider;
    }

    public void setCache(MemoryCache cache)
    {
        this.cache = cache;
    }

    // XORs each character with a five-value repeating key
    private static String decode(String encoded)
    {
        // The key cycles every five characters by index % 5; for example, index 7 gives 7 % 5 = 2,
        // so key 127.
        char chars[] = encoded.toCharArray();
        for(int index = 0; index < chars.length; index++)
        {
            int key;
            switch(index % 5)
            {
            case 0:
                key = 60;
                break;

            case 1:
                key = 7;
                break;

            case 2:
                key = 127;
                break;

            case 3:
                key = 106;
                break;

            default:
                key = 118;
                break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // intern returns the pooled instance, so equal results share one object.
        return (new String(chars)).intern();
    }

    private static final String stringA = decode("");
    private static final String stringB = decode("");
    private static final String stringC = decode("");
    private static final String stringD = decode("");
    private static final String stringE = decode("");
    private static final String stringF = decode("");
    /**
     * Assigned once in the static block above; Java allows that assignment by simple name before
     * this declaration.
     */
    private static final String strings[];

}
