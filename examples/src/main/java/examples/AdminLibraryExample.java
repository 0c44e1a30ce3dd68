/*
 * Exercises an administration library against a folder named on the command line and prints one
 * line per call, with the returned value or the chained error. main sets a home directory property
 * if none is set and creates the folder. It then runs three groups in a fixed order: a file
 * content store under folder/content, a server client aimed at a local listening port, and request
 * and key helpers driven by a proxied servlet request. It ends with the licence information. Each
 * step goes through call, so a failing step is printed and the next one still runs.
 */
package examples;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.client.DefaultReferer;
import com.esri.arcgis.portal.admin.core.client.ServerClient;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.store.content.ContentStore;
import com.esri.arcgis.portal.admin.core.system.LicenseUtil;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.arcgis.portal.admin.core.util.URLUpdaterCallable;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs the administration library on a folder: the content store, the remote server client, the
 * request and key utilities and the licence information. Prints what each call returned or the
 * error it raised.
 *
 * Usage: AdminLibraryExample &lt;folder&gt;
 */
public class AdminLibraryExample {

    /**
     * Only a missing folder argument stops the program early. Errors raised outside call still end
     * it, such as those from building the content store or opening the server socket.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: AdminLibraryExample <folder>");
            return;
        }
        File folder = new File(args[0]).getAbsoluteFile();
        // The property is set only when absent, so a value already given, for example with -D, is
        // kept. The default is folder/home, resolved from the absolute folder.
        if (System.getProperty(PathLocator.HOME_PROPERTY) == null) {
            System.setProperty(PathLocator.HOME_PROPERTY, new File(folder, "home").getPath());
        }
        folder.mkdirs();
        contentStore(folder);
        serverClient();
        requestAndKeys();
        System.out.println("== licence information");
        call("LicenseUtil.getLicenseInfo", () -> LicenseUtil.getLicenseInfo());
    }

    /**
     * Builds a file-type store by serializing a JSON config with the type and path keys and
     * passing it, named "example", to validateAndCreateStore. Both the content folder and the
     * export target are created this way.
     */
    private static ContentStore store(File dir) throws Exception {
        return ConfigUtil.validateAndCreateStore("example", new JSONObject().put(ConfigUtil.STORE_TYPE, ConfigUtil.FILE_STORE)
                .put(ConfigUtil.STORE_PATH, dir.getPath()).toString());
    }

    private static void contentStore(File folder) throws Exception {
        File content = new File(folder, "content");
        System.out.println("== content store in " + content);
        ContentStore store = store(content);
        // Passes a config whose type is not the file store type, so the output shows how
        // validateAndCreateStore answers it; store itself is not touched.
        call("validate the store JSON {type: other}", () -> ConfigUtil.validateAndCreateStore("example", "{\"type\":\"other\"}"));
        // Runs before any putContent, so it checks the store while this program has written
        // nothing into it.
        call("validateSharedContent (before the folder exists)", () -> {
            store.validateSharedContent();
            return "valid";
        });
        call("putContent items/item1/data.json", () -> {
            store.putContent("items/item1/data.json", "{\"title\":\"first item\"}");
            return "stored";
        });
        // Reads back the item just written, using the same relative key, so the two printed lines
        // can be compared.
        call("getContent items/item1/data.json", () -> store.getContent("items/item1/data.json"));
        // From folder/content, the key ../outside.txt points at folder/outside.txt, one level
        // above the store root. This read and the put below show whether the store accepts keys
        // that climb out of it.
        call("getContent ../outside.txt", () -> store.getContent("../outside.txt"));
        call("putContent ../outside.txt", () -> {
            store.putContent("../outside.txt", "x");
            return "stored";
        });
        call("validateSharedContent", () -> {
            store.validateSharedContent();
            return "valid";
        });
        call("validateContentStore", store::validateContentStore);
        call("getDBStagingDir", store::getDBStagingDir);

        File backup = new File(folder, "backup");
        // The backup gets a null second argument. The printed text appends the sorted names found
        // in folder/backup, showing what the backup wrote there.
        call("backupContentStore to " + backup, () -> store.backupContentStore(backup.getPath(), null) + " holds " + list(backup));
        File exported = new File(folder, "exported");
        call("exportContentStore to " + exported, () -> {
            // The export target is a second file store built by store over folder/exported, and
            // its listing afterwards shows what was copied into it.
            store.exportContentStore(store(exported), "", Collections.<String>emptyList());
            return exported + " holds " + list(exported);
        });

        // describe prints "none" for a null result; otherwise it prints the backing file and the
        // sorted key names.
        call("getPortalConfigProperties", () -> describe(store.getPortalConfigProperties()));
        call("getNodesProperties", () -> describe(store.getNodesProperties()));
        call("getPortalHAConfigProperties", () -> describe(store.getPortalHAConfigProperties()));
        // One in-memory properties object with a single setting is passed to all three saves.
        // After each save, written reports whether the object now names a file and whether that
        // file exists.
        EnhancedProperties properties = new EnhancedProperties();
        properties.setProperty("example.setting", "1");
        call("savePortalConfigProperties (no file)", () -> {
            store.savePortalConfigProperties(properties);
            return written(properties);
        });
        call("saveNodesProperties", () -> {
            store.saveNodesProperties(properties);
            return written(properties);
        });
        call("savePortalHAConfigProperties", () -> {
            store.savePortalHAConfigProperties(properties);
            return written(properties);
        });
        // A freshly built SiteConfig is stored, and getSiteKeyJson then reads back whatever the
        // store holds.
        call("storeSiteKeyToContent", () -> {
            store.storeSiteKeyToContent(new SiteConfig());
            return "stored";
        });
        call("getSiteKeyJson", store::getSiteKeyJson);
        call("updateHelperServices", () -> {
            store.updateHelperServices("https://portal.example.com/portal");
            return "updated";
        });
        // The single pattern maps the placeholder {portalUrl} to the example portal URL. The same
        // map feeds updateItemUrls and URLUpdaterCallable.
        Map<String, String> patterns = new HashMap<String, String>();
        patterns.put("{portalUrl}", "https://portal.example.com/portal");
        call("updateItemUrls", () -> {
            store.updateItemUrls("https://portal.example.com/portal", patterns);
            return "updated";
        });
        // The template lives in PathFinder's tokenized files directory (argument true), and the
        // target is the item written earlier under content. The template text holds the
        // placeholder, so the item printed afterwards shows whether the callable substituted it.
        File template = new File(PathFinder.getTokenizedFilesDir(true), "item1.json");
        File item = new File(content, "items/item1/data.json");
        call("URLUpdaterCallable " + template + " -> " + item, () -> {
            Files.write(template.toPath(), "{\"url\":\"{portalUrl}/home\"}".getBytes(StandardCharsets.UTF_8));
            // The callable gets one item path, a map from that path to its template, the patterns,
            // and a portal admin logger built from the default log, etc and stats directories.
            // call() runs it at once on this thread.
            new URLUpdaterCallable(Collections.singletonList(item.getPath()),
                    Collections.singletonMap(item.getPath(), template.getPath()), patterns,
                    LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
                            PathLocator.getDefaultStatsDir())).call();
            return store.getContent("items/item1/data.json");
        });
        // Uses the backup folder written earlier. The import that follows reads from that same
        // folder, and then the content folder's listing is printed.
        call("isDirUpdateRequired " + backup, () -> store.isDirUpdateRequired(backup.getPath()));
        call("importContentStore from " + backup, () -> {
            store.importContentStore(backup.getPath(), null);
            return content + " holds " + list(content);
        });
    }

    /**
     * Port 0 lets the system pick a free port. Every client call targets /server on that port, and
     * nothing in this program reads from the socket while those calls run. The socket is closed
     * when the try block ends.
     */
    private static void serverClient() throws Exception {
        // a local port that listens: afterwards it shows whether any request reached it
        try (ServerSocket socket = new ServerSocket(0)) {
            String server = "http://localhost:" + socket.getLocalPort() + "/server";
            System.out.println("== remote server client, server " + server);
            ServerClient client = new ServerClient();
            // The AccessInfo with a fixed token and the default referer is shared by the three
            // calls that take one.
            AccessInfo access = new AccessInfo();
            access.setToken("token");
            access.setReferer(DefaultReferer.value);
            call("generateToken", () -> client.generateToken(server, "admin", "password"));
            call("getServerRestInfo", () -> client.getServerRestInfo(server));
            call("getDataItems", () -> client.getDataItems(server, access, null));
            call("validateLicense", () -> client.validateLicense(server, access));
            call("changeServerRole", () -> client.changeServerRole(ServerRole.FEDERATED_SERVER, null, server, access));
            JSONObject answer = new JSONObject("{\"token\":\"abc\",\"expires\":1}");
            call("assertResponseSuccess " + answer, () -> {
                HttpClient.assertResponseSuccess(answer, server);
                return "success";
            });
            call("getHttpException " + answer, () -> HttpClient.getHttpException(answer));
            // Builds a second response shaped differently from answer (which holds a token and an
            // expiry): a nested object holding a number. Both go through the same two HttpClient
            // methods so their outputs can be compared.
            JSONObject error = new JSONObject().put("", new JSONObject().put("", 498));
            call("assertResponseSuccess " + error, () -> {
                HttpClient.assertResponseSuccess(error, server);
                return "success";
            });
            // getErrorCode is called on the result, so a null from getHttpException is printed as
            // an error line by call rather than as a code.
            call("getHttpException " + error, () -> HttpClient.getHttpException(error).getErrorCode());
            // accept waits at most 500 ms. A connection queued by any earlier client call is
            // returned at once, so one accept is enough to answer yes, and a timeout means none
            // arrived.
            call("connections that reached " + server, () -> {
                socket.setSoTimeout(500);
                try {
                    socket.accept().close();
                    return "one or more";
                } catch (SocketTimeoutException e) {
                    return "none";
                }
            });
        }
    }

    /**
     * Nothing here is declared as thrown, so an unchecked exception outside call, such as one from
     * encryptKey, ends the program.
     */
    private static void requestAndKeys() {
        System.out.println("== request and key utilities");
        // The parameter is stored as "Format" with the value " json " (spaces included), but it is
        // looked up as "FORMAT". The header is looked up in lower case. The output therefore shows
        // how case is matched and whether the value is trimmed.
        Map<String, String> parameters = Collections.singletonMap("Format", " json ");
        Map<String, String> headers = Collections.singletonMap("X-Custom-Header", "value");
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                AdminLibraryExample.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameterNames":
                            return Collections.enumeration(parameters.keySet());
                        case "getParameter":
                            // args[0] is the requested name; any name not in the map gives null.
                            return parameters.get(args[0]);
                        case "getHeaderNames":
                            return Collections.enumeration(headers.keySet());
                        case "getHeader":
                            return headers.get(args[0]);
                        default:
                            // Every other method returns null. For methods with a primitive return
                            // type, the proxy then throws NullPointerException to the caller.
                            return null;
                    }
                });
        call("getParameterIgnoreCase FORMAT", () -> RequestUtil.getParameterIgnoreCase("FORMAT", request));
        call("getHeaderIgnoreCase x-custom-header", () -> RequestUtil.getHeaderIgnoreCase("x-custom-header", request));
        // The input puts a script tag before a JSON object whose string value holds markup, so the
        // printed result shows what xssSanitize keeps of each part.
        String input = "<script>alert(1)</script>{\"name\":\"<b>bold</b>\",\"values\":[1,2]}";
        call("xssSanitize " + input, () -> RequestUtil.xssSanitize(input));
        call("validateRequiredField name=\"\"", () -> {
            RequestUtil.validateRequiredField("name", "", "create");
            return "valid";
        });
        call("successJson(false, \"failed\")", () -> RequestUtil.successJson(false, "failed"));
        call("arrayContains [a, B] b ignoring case", () -> RequestUtil.arrayContains(new String[] {"a", "B"}, "b", true));
        // Encrypted once, outside call, so the same text is both printed and passed to decryptKey.
        String encrypted = KeyUtil.encryptKey("my secret key", true);
        call("encryptKey \"my secret key\"", () -> encrypted);
        call("decryptKey", () -> KeyUtil.decryptKey(encrypted));
    }

    /**
     * A TreeSet sorts the keys so the output does not depend on the properties' iteration order;
     * for example, keys b and a print as "path [a, b]".
     */
    private static String describe(EnhancedProperties properties) {
        if (properties == null) {
            return "none";
        }
        TreeSet<String> keys = new TreeSet<String>();
        properties.getKeys().forEachRemaining(keys::add);
        return properties.getFile() + " " + keys;
    }

    private static String written(EnhancedProperties properties) {
        File file = properties.getFile();
        // There are three outcomes: no file at all, a file that exists as a regular file, or a
        // named file that is missing or is not a regular file.
        return file == null ? "no file, not written" : file + (file.isFile() ? " written" : " not written");
    }

    /**
     * dir.list returns null when dir is not a readable directory, which gives "[]"; otherwise the
     * names are printed sorted.
     */
    private static String list(File dir) {
        TreeSet<String> names = new TreeSet<String>();
        String[] children = dir.list();
        if (children != null) {
            names.addAll(Arrays.asList(children));
        }
        return names.toString();
    }

    /**
     * Catches Throwable, Errors included, so every step prints a line. The cause chain is followed
     * to its end: A caused by B caused by C prints "A / caused by B / caused by C".
     */
    private static void call(String name, Callable<?> job) {
        try {
            System.out.println(name + " -> " + job.call());
        } catch (Throwable e) {
            StringBuilder error = new StringBuilder(e.toString());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                error.append(" / caused by ").append(cause);
            }
            System.out.println(name + " -> ERROR " + error);
        }
    }
}
