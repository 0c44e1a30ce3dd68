/*
 * Sets up a gateway host in memory and wires a portal cache manager and a portal licence manager
 * to it. The host holds a database with two users in one organisation, a content holder with one
 * registered app, and environment settings naming the loopback host. The licence manager gets its
 * database and content before init is called, and is then used only through the GWLicenseManager
 * interface. A loopback HttpServer on the given port, or a free one, serves /clearCache by turning
 * each exchange into proxied servlet request and response objects. After printing each licence
 * check for the named user and app, main waits for Enter and stops the server.
 */
package examples;

import com.esri.gw.GWCacheManager;
import com.esri.gw.GWEnvironment;
import com.esri.gw.GWFormat;
import com.esri.gw.GWLicenseManager;
import com.esri.gw.GWRequest;
import com.esri.gw.PortalCacheManager;
import com.esri.gw.PortalLicenseManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Does the gateway host's part for its two portal plug-ins: hands them their collaborators, starts the
 * licence manager's entitlements schedule, serves clearCache on a loopback port and prints the licence
 * checks for a user and an app.
 *
 * Usage: GatewayExample &lt;user&gt; &lt;app item id&gt; [port]  (users: admin, viewer; app: app1)
 */
public class GatewayExample {
    /**
     * Organisation id shared by both users and passed to the user lookup and to
     * isOrgEntitlementsValid.
     */
    private static final String ORG = "org1";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: GatewayExample <user> <app item id> [port]");
            return;
        }
        // Port 0 asks for any free port. A non-numeric third argument makes parseInt throw before
        // the server exists.
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Built from the bound address, so it shows the real port even when 0 was requested.
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();

        // the host's own records, kept in memory by its collaborators
        GWDatabase database = new GWDatabase();
        database.users.add(new GWUser("admin", "Org Admin", "admin@example.org", ORG, GWUserRole.account_admin,
                GWUserLevel.LEVEL2, new Date()));
        database.users.add(new GWUser("viewer", "Org Viewer", "viewer@example.org", ORG, null, GWUserLevel.LEVEL1,
                new Date()));
        // plugin is created before content because GWContent takes it in its constructor; plugin's
        // own setters follow further down.
        PortalLicenseManager plugin = new PortalLicenseManager();
        GWContent content = new GWContent(database, plugin);
        content.apps.add(new GWRegisteredApp("app1", "provider1"));
        Properties settings = new Properties();
        settings.setProperty("hostname", server.getAddress().getHostString());
        GWEnvironment environment = new GWEnvironment(settings);

        PortalCacheManager cacheManager = new PortalCacheManager();
        cacheManager.setGwInfo(new GWInfo());
        cacheManager.setAccounts(new GWAccounts());
        cacheManager.setEnvironment(environment);
        cacheManager.setContent(content);
        cacheManager.setTrustManager(new GWTrustManager());
        cacheManager.setSecurityRequestHandler(new GWSecurityRequestHandlerPortalImpl());
        cacheManager.setIdentityStoreProvider(new GWIdentityStoreProviderImpl());
        cacheManager.setCache(new MemoryCache());

        // Database and content are set on plugin before init is called on it.
        plugin.setDatabase(database);
        plugin.setContent(content);
        GWLicenseManager licenseManager = plugin; // the host calls its plug-ins through their interfaces
        licenseManager.init();

        // Registered before start. Every request runs serve with the same cacheManager.
        server.createContext("/clearCache", exchange -> serve(cacheManager, exchange));
        server.start();
        System.out.println("clearCache served at " + base + "/clearCache (f=json)");

        // Takes the first element of the list returned for ORG and the given user name. An empty
        // list gives null, and that null user is passed to the checks as is.
        GWUser user = database.getAccountUsers(ORG, 0, 1, null, true, args[0], null, null, null, null, null, null, null)
                .stream().findFirst().orElse(null);
        GWRegisteredApp app = content.getRegisteredApp(args[1]);
        // The level the user does not have: LEVEL2 for a LEVEL1 user, and LEVEL1 otherwise,
        // including when no user was found.
        GWUserLevel otherLevel = user != null && user.getLevel() == GWUserLevel.LEVEL1 ? GWUserLevel.LEVEL2 : GWUserLevel.LEVEL1;
        System.out.println("user " + args[0] + (user == null ? " (not found)" : "") + ", app " + args[1]
                + (app == null ? " (not found)" : ""));
        print("isLicenseValid", () -> licenseManager.isLicenseValid());
        print("canCreateNewAccount", () -> licenseManager.canCreateNewAccount(user));
        print("canAccountLogin", () -> licenseManager.canAccountLogin(user));
        print("canChangeUserLevel to " + otherLevel, () -> licenseManager.canChangeUserLevel(user, otherLevel));
        print("isLicenseLevel1Only", () -> licenseManager.isLicenseLevel1Only());
        print("getLicenseManagerInfo", () -> licenseManager.getLicenseManagerInfo());
        // A missing app passes null as the key provider. size prints only the key lengths, never
        // the key bytes.
        print("getPublicKeyForEntitlementsSignatureVerification", () -> size(
                licenseManager.getPublicKeyForEntitlementsSignatureVerification(app == null ? null : app.getKeyProvider())));
        print("getPrivateKeyForSigningLicenses", () -> size(licenseManager.getPrivateKeyForSigningLicenses()));
        print("isOrgEntitlementsValid", () -> licenseManager.isOrgEntitlementsValid(app, ORG));

        System.out.println("Press Enter to stop.");
        // Blocks until one byte arrives on standard input. At end of input, read returns -1 at
        // once and the server stops straight away.
        System.in.read();
        server.stop(0);
    }

    /**
     * Catches Throwable so one failing check does not stop the rest. Only the exception's toString
     * is printed, not its causes.
     */
    private static void print(String name, Callable<Object> call) {
        try {
            System.out.println(name + ": " + call.call());
        } catch (Throwable e) {
            System.out.println(name + ": " + e);
        }
    }

    private static String size(byte[] key) {
        return key == null ? null : key.length + " bytes";
    }

    /** Hands an HTTP exchange to clearCache as the servlet request and response it reads and writes. */
    private static void serve(GWCacheManager cacheManager, HttpExchange exchange) throws IOException {
        // Query string and body fill one map. A name present in both keeps the body's value,
        // because addParams overwrites earlier entries.
        Map<String, String[]> params = new HashMap<String, String[]>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        addParams(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] format = params.get("f");
        // Only f=json exactly selects the json format; any other value, or no f at all, gives
        // html.
        GWRequest gwRequest = new GWRequest(format != null && "json".equals(format[0]) ? GWFormat.json : GWFormat.html);

        // Only getParameterMap is answered. Any other method throws UnsupportedOperationException,
        // which propagates out of clearCache and serve.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(GatewayExample.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, methodArgs) -> {
                    if (method.getName().equals("getParameterMap")) {
                        return params;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // The body is collected in memory so its byte length is known before the headers are sent.
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(GatewayExample.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, methodArgs) -> {
                    switch (method.getName()) {
                        case "getWriter":
                            return writer;
                        case "setContentType":
                            // The content type is copied into the exchange headers immediately.
                            // setCharacterEncoding is accepted and ignored, since the body is
                            // always encoded as UTF-8 below.
                            exchange.getResponseHeaders().set("Content-Type", (String) methodArgs[0]);
                            return null;
                        case "setCharacterEncoding":
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });

        cacheManager.clearCache(request, response, gwRequest);
        writer.flush();
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // For HttpServer, -1 means no body and 0 would mean chunked, so an empty body uses -1. The
        // status is 200 whenever clearCache returns normally.
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * For example, "a=1&b" gives a to ["1"] and b to [""]. Each name keeps a single value, and
     * later duplicates replace earlier ones.
     */
    private static void addParams(Map<String, String[]> params, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(name, new String[] { value });
        }
    }
}
