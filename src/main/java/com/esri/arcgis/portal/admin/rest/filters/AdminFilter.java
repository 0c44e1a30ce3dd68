/*
 * Rewrites each admin request so that its URL, URI, context path, server name and port appear as
 * seen through a gateway, then either redirects it or passes it down the chain. `init` reads the
 * gateway URL from system properties once. `doFilter` wraps every request in
 * `PortalRequestWrapper`, which derives a base URL from that value or from request headers, and
 * parses host, port and first path segment out of it. The static `controlFlag` is read by the
 * wrapper's constructor and helpers and changes which labeled-block branches fall through. The
 * user name in `UserContext` is cleared after every request.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AdminFilter
  implements Filter
{
  /**
   * Filled only by init when the site is initialized; stays null otherwise, and the wrapper then
   * derives its base URL from request headers.
   */
  private String gatewayUrl = null;
  /**
   * Read by the wrapper at construction and in both helpers; when true, each `break` out of a
   * labeled block is skipped, so later assignments overwrite the earlier result.
   */
  public static boolean controlFlag = false;
  
  private static final int[] FILTER_KEY = { 68, 30, 45, 19, 44 };
  private static final int[] WRAPPER_KEY = { 24, 126, 89, 103, 50 };
  
  private static final String[] strings = {
    decode("", FILTER_KEY), decode("", FILTER_KEY), decode("", FILTER_KEY), decode("", FILTER_KEY),
    decode("", FILTER_KEY), decode("", FILTER_KEY), decode("", FILTER_KEY), decode("", FILTER_KEY),
    decode("", FILTER_KEY), decode("", FILTER_KEY), decode("", FILTER_KEY) };
  
  // Decodes a string literal by XOR-ing each character with a repeating five-value key
  private static String decode(String encoded, int[] key)
  {
    // Each character is XOR-ed with key[n % 5], so position 7 uses key[2]; the result is interned
    // so equal results share one instance.
    char[] chars = encoded.toCharArray();
    for (int n = 0; n < chars.length; n++) {
      chars[n] = (char)(chars[n] ^ key[n % 5]);
    }
    return new String(chars).intern();
  }
  
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    // Requests whose decoded relative URI contains this marker skip the redirect check below.
    String exemptMarker = strings[1];
    try
    {
      PortalRequestWrapper wrappedRequest = new PortalRequestWrapper(
        (HttpServletRequest)request, gatewayUrl);
      HttpServletResponse httpResponse = (HttpServletResponse)response;
      
      // Built from the wrapper, so the redirect target carries the gateway-derived URL rather than
      // the container's own.
      String redirectUrl = wrappedRequest.getRequestURL().toString();
      if (wrappedRequest.getQueryString() != null) {
        redirectUrl = redirectUrl + "" + wrappedRequest.getQueryString();
      }
      boolean exempt = false;
      
      String relativeUri = wrappedRequest.relativeRequestUri;
      if (relativeUri != null) {
        exempt = relativeUri.contains(exemptMarker);
      }
      // The port tested below comes from the wrapper's parsed `serverPort`, not the connector
      // port, so only a gateway base resolving to 80 or 7080 (or a base with no parsable host,
      // which leaves the default 80) triggers a redirect.
      if ((!wrappedRequest.getScheme().equalsIgnoreCase(
        strings[0])) && (!exempt))
      {
        if (wrappedRequest.getServerPort() == 80)
        {
          httpResponse.sendRedirect(redirectUrl.replace(
            strings[2], strings[6]));
          // Returns without calling the chain, so nothing downstream sees a redirected request.
          return;
        }
        if (wrappedRequest.getServerPort() == 7080)
        {
          httpResponse.sendRedirect(redirectUrl.replace(
            strings[7], strings[3]).replace(
            strings[4], strings[5]));
          
          return;
        }
      }
      // Other ports, the scheme in strings[0], and exempt URIs all reach the chain with the
      // wrapped request.
      chain.doFilter(wrappedRequest, httpResponse);
    }
    finally
    {
      // Runs after redirects and chain failures alike; any exception from clearing the user name
      // is ignored so it cannot replace the original outcome.
      try
      {
        UserContext.setUserName("");
      }
      catch (Exception e) {}
    }
  }
  
  public void destroy() {}
  
  public class PortalRequestWrapper
    extends HttpServletRequestWrapper
  {
    String gatewayBaseUrl = null;
    String requestUrl = null;
    String requestUri = null;
    String gatewayPath = null;
    String gatewayPrefix = null;
    String contextPath = null;
    String relativeRequestUri = null;
    int serverPort = 80;
    String serverHost = null;
    String configuredGatewayUrl = null;
    private final String separator = decode("", WRAPPER_KEY);
    
    private final String[] strings = {
      decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY),
      decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY),
      decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY),
      decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY),
      decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY),
      decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY),
      decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY),
      decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY),
      decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY), decode("", WRAPPER_KEY),
      decode("", WRAPPER_KEY) };
    
    public PortalRequestWrapper(HttpServletRequest request, String gatewayURL)
    {
      super(request);
      boolean flag = AdminFilter.controlFlag;
      // Kept unchanged for reference, while `gatewayBaseUrl` may be rewritten below.
      configuredGatewayUrl = gatewayURL;
      resolveBase:
      {
        if ((gatewayURL != null) && (!gatewayURL.isEmpty()))
        {
          int schemeEnd = gatewayURL.indexOf(strings[2]);
          
          // An index of 0 or -1 means no usable scheme prefix, so the configured URL is used
          // verbatim.
          if (schemeEnd <= 0) {
            gatewayBaseUrl = gatewayURL;
          } else {
            // Keeps everything after the three characters at `schemeEnd` and puts the incoming
            // request's own scheme in front.
            gatewayBaseUrl = (request.getScheme() + strings[0] + gatewayURL.substring(schemeEnd + 3));
            if (flag) {
              SiteManager.controlFlag = !SiteManager.controlFlag;
              gatewayBaseUrl = gatewayURL;
            }
          }
          if (!flag) {
            break resolveBase;
          }
        }
        // Reached when no gateway URL is configured, or always when `controlFlag` is true,
        // replacing any value computed above.
        gatewayBaseUrl = resolveRequestBase(request);
      }
      // Besides returning the first path segment, this sets `serverHost` and `serverPort`, which
      // the getters below return; a null result leaves the port at 80 and the host null.
      gatewayPath = parseHostAndPort(gatewayBaseUrl);
      gatewayPath = (gatewayPath == null ? "" : gatewayPath);
      
      gatewayPrefix = (gatewayBaseUrl + "" + strings[1]);
      try
      {
        // The URI is URL-decoded before the container context path is stripped, so the relative
        // part is compared and rebuilt in decoded form; an unsupported encoding is rethrown
        // unchecked.
        relativeRequestUri = StringUtils.removeStart(URLDecoder.decode(request.getRequestURI(),
          strings[4]), request.getContextPath());
      }
      catch (UnsupportedEncodingException e)
      {
        throw new RuntimeException(e);
      }
      requestUrl = (gatewayPrefix + relativeRequestUri);
      if (requestUrl.lastIndexOf("") == requestUrl.length() - 1) {
        requestUrl = requestUrl.substring(0,
          requestUrl.lastIndexOf(""));
      }
      // Without a gateway path segment the context path becomes empty unless `controlFlag` forces
      // the built form.
      if (((gatewayPath == null) || (gatewayPath.isEmpty())) && (!flag)) {
        contextPath = "";
      } else {
        contextPath = ("" + gatewayPath + "" + strings[3]);
      }
      // Downstream code sees the gateway context path followed by the same relative URI used in
      // `requestUrl`.
      requestUri = (contextPath + relativeRequestUri);
    }
    
    @Override
    public String getContextPath()
    {
      return contextPath;
    }
    
    @Override
    public StringBuffer getRequestURL()
    {
      return new StringBuffer(requestUrl);
    }
    
    @Override
    public int getServerPort()
    {
      return serverPort;
    }
    
    /**
     * Returns the gateway host parsed from the base URL rather than the client host of the wrapped
     * request.
     */
    public String getRemoteHost()
    {
      return serverHost;
    }
    
    @Override
    public String getRequestURI()
    {
      return requestUri;
    }
    
    @Override
    public String getServerName()
    {
      return serverHost;
    }
    
    private String parseHostAndPort(String url)
    {
      boolean flag = AdminFilter.controlFlag;
      
      int schemeIndex = url.indexOf(strings[5]);
      if (schemeIndex == -1) {
        return null;
      }
      // The host starts two characters after the match; without a following '/' the URL is treated
      // as having no path and null is returned.
      int hostEnd = url.indexOf('/', schemeIndex + 2);
      if (hostEnd == -1) {
        return null;
      }
      String hostPort = url.substring(schemeIndex + 2, hostEnd);
      parse:
      {
        if (hostPort.contains(""))
        {
          String[] parts = hostPort.split("");
          serverHost = parts[0];
          // The port text goes through Integer.parseInt, so a non-numeric port throws
          // NumberFormatException out of the constructor.
          serverPort = Integer.parseInt(parts[1]);
          if (!flag) {
            break parse;
          }
        }
        serverHost = hostPort;
        if (url.startsWith(strings[6]))
        {
          serverPort = 443;
          if (!flag) {
            break parse;
          }
        }
        // With `controlFlag` false this is reached only when no explicit port was given and the
        // URL does not start with strings[6].
        serverPort = 80;
      }
      // Skips the '/' ending the host; the returned segment runs to the next '/' or the end, so a
      // host ending at index 20 with the next '/' at 27 yields characters 21 to 26.
      hostEnd++;
      int segmentEnd = url.indexOf('/', hostEnd);
      segmentEnd = segmentEnd == -1 ? url.length() : segmentEnd;
      
      return url.substring(hostEnd, segmentEnd);
    }
    
    private String resolveRequestBase(HttpServletRequest request)
    {
      boolean flag = AdminFilter.controlFlag;
      
      // Presence of these two headers selects the branch: proxy header first, then the URL header
      // alone, then the fallback below.
      int hasProxyHeader = request.getHeader(strings[20]) != null ? 1 : 0;
      int hasUrlHeader = request.getHeader(strings[7]) != null ? 1 : 0;
      
      String baseUrl = "";
      
      headers:
      {
        if (hasProxyHeader != 0)
        {
          String hostHeader = request.getHeader(strings[29]);
          proxy:
          {
            if ((hostHeader != null) && (hostHeader.length() > 0))
            {
              if (hostHeader.indexOf("") > 0) {
                // Only the first entry of a multi-valued host header is kept, trimmed.
                hostHeader = hostHeader.split("")[0].trim();
              }
              String serverName = request.getServerName();
              
              // Replaces the scheme, server name and port portion of the container URL with the
              // forwarded host header value.
              baseUrl = request.getRequestURL().toString()
                .replaceFirst(strings[16] + serverName + strings[24] + serverName + "" + request
                .getServerPort() + strings[35], strings[31] + hostHeader + "");
              
              int hostEnd = baseUrl.indexOf('/', baseUrl.indexOf(strings[8]) + 2);
              String lowerUrl = StringUtil.normalize(baseUrl, StringUtil.NormalizationType.LOWER);
              // The marker is searched in a lowercased copy so matching ignores case, but the cut
              // is applied to the original-case URL at the same index.
              int pathEnd = lowerUrl.indexOf(strings[10], hostEnd + 1);
              if (pathEnd > 0)
              {
                baseUrl = baseUrl.substring(0, pathEnd);
                
                // Looked up from site system properties on every such request; a null result
                // leaves `baseUrl` as cut above.
                String systemGatewayUrl = AdminFilter.this.readSystemGatewayUrl();
                String systemUrl = 
                  systemGatewayUrl != null && systemGatewayUrl.toLowerCase().startsWith(strings[18]) ? systemGatewayUrl.substring(8) : null;
                
                systemUrl = 
                  systemGatewayUrl != null && systemGatewayUrl.toLowerCase().startsWith(strings[11]) ? systemGatewayUrl.substring(7) : systemUrl;
                
                int pathStart = systemUrl == null ? -1 : systemUrl.indexOf("");
                // Only when the stored URL has a path after its host is that path appended to the
                // prefix kept from `baseUrl`.
                if (pathStart > 0)
                {
                  String systemPath = systemUrl.substring(pathStart + 1);
                  int markerIndex = baseUrl.indexOf(strings[33]);
                  String prefix = baseUrl.substring(0, baseUrl.indexOf("", markerIndex + strings[9].length()));
                  baseUrl = prefix + "" + systemPath;
                }
              }
              if (!flag) {
                break proxy;
              }
            }
            if (hasUrlHeader != 0)
            {
              String pathHeader = request.getHeader(strings[26]);
              
              String suffix = pathHeader.substring(pathHeader.indexOf("", pathHeader.indexOf(strings[25]) + strings[22].length()));
              
              int markerIndex = baseUrl.indexOf(strings[17]);
              String prefix = baseUrl.substring(0, baseUrl.indexOf("", markerIndex + strings[13].length()));
              baseUrl = prefix + suffix;
            }
          }
          if (!flag) {
            break headers;
          }
        }
        // Without the proxy header, the URL header's value is taken as the whole base URL.
        if (hasUrlHeader != 0) {
          baseUrl = request.getHeader(strings[27]);
        }
      }
      // Reached when no header produced a value; a null or non-matching header value falls through
      // to rebuilding from the container URL.
      if (baseUrl.equals(""))
      {
        baseUrl = request.getHeader(strings[30]);
        fallback:
        {
          if ((baseUrl != null) && ((baseUrl.toLowerCase().startsWith(strings[36])) ||
            (baseUrl.toLowerCase().startsWith(strings[28]))))
          {
            int hostEnd = baseUrl.indexOf('/', baseUrl.indexOf(strings[34]) + 2);
            String lowerUrl = StringUtil.normalize(baseUrl, StringUtil.NormalizationType.LOWER);
            int pathEnd = lowerUrl.indexOf(strings[15], hostEnd + 1);
            if (pathEnd > 0) {
              baseUrl = baseUrl.substring(0, pathEnd);
            }
            if (!flag) {
              break fallback;
            }
          }
          String lowerContext = StringUtil.normalize(request.getContextPath(),
            StringUtil.NormalizationType.LOWER).replace(strings[14], "");
          String requestBase = request.getRequestURL().toString()
            .split(request.getContextPath(), 0)[0];
          baseUrl = requestBase + lowerContext;
        }
      }
      String schemeHeader = request.getHeader(strings[32]);
      if (schemeHeader != null)
      {
        String lowerUrl = StringUtil.normalize(baseUrl, StringUtil.NormalizationType.LOWER);
        String lowerScheme = StringUtil.normalize(schemeHeader,
          StringUtil.NormalizationType.LOWER);
        // A forwarded scheme replaces everything before the first ':' when the base does not
        // already start with it, compared case-insensitively.
        if (!lowerUrl.startsWith(lowerScheme))
        {
          int colonIndex = baseUrl.indexOf(':');
          if (colonIndex != -1) {
            baseUrl = schemeHeader + baseUrl.substring(colonIndex);
          }
        }
      }
      String portHeader = request.getHeader(strings[23]);
      if (portHeader != null)
      {
        int schemeIndex = baseUrl.indexOf(strings[21]);
        String hostPort = baseUrl.substring(schemeIndex + 2, baseUrl
          .indexOf("", schemeIndex + 2));
        
        int colonIndex = hostPort.indexOf(':');
        // Any existing port is dropped and the forwarded port is appended to the bare host.
        String newHostPort = colonIndex > -1 ? hostPort.substring(0, colonIndex) + "" + portHeader : hostPort + "" + portHeader;
        baseUrl = baseUrl.replace(hostPort, newHostPort).replace(strings[12], "")
          .replace(strings[19], "");
      }
      if (baseUrl.endsWith("")) {
        // Removes from the last '/' onward so the base never ends with a trailing path separator.
        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/'));
      }
      return baseUrl;
    }
  }
  
  private String readSystemGatewayUrl()
  {
    SystemManager systemManager = SiteManager.getInstance()
      .getSystemManager();
    // Returns null when the property is absent, which callers treat as no stored gateway URL.
    if (systemManager.getSystemProperties().has(strings[9])) {
      return systemManager.getSystemProperties().getString(
        strings[10]);
    }
    return null;
  }
  
  public void init(FilterConfig fConfig)
    throws ServletException
  {
    try
    {
      SiteManager siteManager = SiteManager.getInstance();
      // Before the site is initialized nothing is read, and any exception here is swallowed, so
      // the filter still starts with `gatewayUrl` null.
      if (siteManager.isSiteInitialized())
      {
        SystemProperties systemProperties = siteManager.getSystemManager()
          .getSystemProperties();
        if (systemProperties != null) {
          gatewayUrl = systemProperties.getString(strings[8]);
        }
      }
    }
    catch (Exception e) {}
  }
}
