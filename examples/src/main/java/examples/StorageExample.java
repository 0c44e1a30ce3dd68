/*
 * Drives a storage library against a folder and a JDBC URL and prints one line per call, with its
 * result or error. main sets a default home property. It then runs, in order, a file object store
 * under folder/objects, one persistence sequence on files under folder/config and the same
 * sequence on the database at the URL, and finally some utilities. Each persistence run connects,
 * writes a container and an item, reads them back several ways, removes them and disconnects.
 * describe turns returned items into text, and stream and read wrap and consume string content.
 */
package examples;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.admin.security.util.CustomLogger;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.admin.util.AcceptAllSSLSocketFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistence;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnection;
import com.esri.arcgis.discovery.persistence.Container;
import com.esri.arcgis.discovery.persistence.ExistsRequest;
import com.esri.arcgis.discovery.persistence.GetAllRequest;
import com.esri.arcgis.discovery.persistence.GetRequest;
import com.esri.arcgis.discovery.persistence.PutRequest;
import com.esri.arcgis.discovery.persistence.RemoveRequest;
import com.esri.arcgis.discovery.persistence.RequestType;
import com.esri.arcgis.discovery.persistence.impl.DBConfigPersistence;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreObjectInfo;
import com.esri.arcgis.discovery.persistence.objectstore.file.FileObjectStore;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the storage library (file object store, config persistence on files and on a database) and the
 * small utilities on a folder and a JDBC URL, and prints what each call returned or the error it raised.
 *
 * Usage: StorageExample &lt;folder&gt; &lt;jdbc-url&gt; [db-user [db-password]]
 */
public class StorageExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: StorageExample <folder> <jdbc-url> [db-user [db-password]]");
            return;
        }
        File folder = new File(args[0]).getAbsoluteFile();
        String url = args[1];
        // A missing user or password becomes an empty string.
        String user = args.length > 2 ? args[2] : "";
        String password = args.length > 3 ? args[3] : "";
        if (System.getProperty(PathLocator.HOME_PROPERTY) == null) {
            System.setProperty(PathLocator.HOME_PROPERTY, new File(folder, "home").getPath());
        }
        folder.mkdirs();
        objectStore(new File(folder, "objects"));

        System.out.println("== config persistence on files");
        persistence(new FSConfigPersistence(),
                new ConfigPersistenceConnection().setConnectionString(new File(folder, "config").getPath()));
        System.out.println("== config persistence on " + url);
        ConfigPersistenceConnection db = new ConfigPersistenceConnection().setConnectionString(url)
                .setUserName(user).setPassword(password);
        // DriverManager picks a registered driver that accepts the URL, and its class name is set
        // on db before db is used. If none accepts the URL, the error is printed and persistence
        // runs with db as it was.
        call("find JDBC driver", () -> db.setDatabaseDriver(DriverManager.getDriver(url).getClass().getName())
                .getDatabaseDriver());
        persistence(new DBConfigPersistence(), db);

        utilities(folder, url);
    }

    private static void objectStore(File base) throws Exception {
        System.out.println("== file object store in " + base);
        FileObjectStore store = new FileObjectStore(base.getPath());
        // upload.txt is written into base's parent folder, outside the store's folder.
        File file = new File(base.getParentFile(), "upload.txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        // Three puts store an object, a file and a stream under docs. The stream's key adds a sub
        // level, so keys("docs") shows how nested keys are listed.
        call("put object docs/object", () -> { store.put("docs/object", "object content"); return null; });
        call("put file docs/file", () -> { store.put("docs/file", file); return null; });
        call("put stream docs/sub/stream", () -> { store.put("docs/sub/stream", stream("stream content")); return null; });
        call("getAsObject docs/object", () -> store.getAsObject("docs/object"));
        call("getAsInputStream docs/file", () -> read(store.getAsInputStream("docs/file")));
        call("getInfo docs/sub/stream", () -> {
            ObjectStoreObjectInfo info = store.getInfo("docs/sub/stream");
            return "etag " + info.getEtag() + ", size " + info.getSize() + ", modified " + info.getLastModified();
        });
        call("length docs/file", () -> store.length("docs/file"));
        call("keys docs", () -> store.keys("docs"));
        call("rename docs/file to docs/renamed", () -> { store.rename("docs/file", "docs/renamed"); return null; });
        call("exists docs/file, docs/renamed", () -> store.exists("docs/file") + ", " + store.exists("docs/renamed"));
        call("delete docs/renamed", () -> { store.delete("docs/renamed"); return store.exists("docs/renamed"); });
        // ../outside resolves to base's parent, the folder that holds upload.txt, so the result
        // shows whether keys that leave the store folder are accepted.
        call("get a key that leaves the folder", () -> store.getAsObject("../outside"));
        // create runs outside call, so a failure here ends the program. Its id is needed by
        // putPart, getParts and commit.
        String id = store.create("big/object");
        System.out.println("create big/object: " + id);
        // Parts are sent out of order, number 2 before number 1, each with its text's byte count:
        // "world" is 5 and "hello " is 6. The commit output shows whether the object is joined in
        // part-number order ("hello world") or in send order.
        call("putPart 2, 1", () -> {
            store.putPart("big/object", id, 2, stream("world"), 5);
            store.putPart("big/object", id, 1, stream("hello "), 6);
            return null;
        });
        call("getParts", () -> store.getParts("big/object", id));
        call("commit", () -> { store.commit("big/object", id); return read(store.getAsInputStream("big/object")); });
        String cancelled = store.create("big/cancelled");
        call("cancel", () -> { store.cancel("big/cancelled", cancelled); return null; });
        call("deleteTree docs", () -> { store.deleteTree("docs"); return Arrays.toString(store.keys("")); });
    }

    /**
     * Both back ends get the same sequence. Every step goes through call, so a failed connect
     * still lets the later steps run and print their own errors.
     */
    private static void persistence(ConfigPersistence persistence, ConfigPersistenceConnection connection) {
        call("connect", () -> { persistence.connect(connection); return null; });
        call("put container /site/system", () -> persistence.put(new PutRequest(RequestType.CONTAINER,
                new Container().setContainerName("/site/system"))).getETag());
        call("put item /site/system/settings.json", () -> persistence.put(new PutRequest(RequestType.ITEM,
                new ConfigItem().setConfigItemName("settings.json").setContent(stream("{\"a\":1}"))
                        .setContainerName("/site/system"))).getETag());
        call("get container /site/system", () -> describe(persistence.get(
                new GetRequest(RequestType.CONTAINER, "/site/system", null)).getItem()));
        call("get item /site/system/settings.json", () -> describe(persistence.get(
                new GetRequest(RequestType.ITEM, "/site/system", "settings.json")).getItem()));
        call("getAll /site/system", () -> describe(persistence.getAll(
                new GetAllRequest("/site/system", null)).getItemsList()));
        // The filter gets each item's name and content. Here only names ending in .json pass, so
        // settings.json is the only match among the items this method puts.
        call("getAll /site/system, names ending in .json", () -> describe(persistence.getAll(
                new GetAllRequest("/site/system", (name, content) -> name.endsWith(".json"))).getItemsList()));
        call("exists /site/system", () -> persistence.exists(
                new ExistsRequest(RequestType.CONTAINER, "/site/system", null)).exists());
        call("remove /site/system/settings.json", () -> {
            persistence.remove(new RemoveRequest(RequestType.ITEM, "/site/system", "settings.json"));
            return null;
        });
        // The item is removed first and then the parent /site; exists on /site afterwards shows
        // the outcome of removing the parent container.
        call("remove /site", () -> { persistence.remove(new RemoveRequest(RequestType.CONTAINER, "/site", null)); return null; });
        call("exists /site", () -> persistence.exists(new ExistsRequest(RequestType.CONTAINER, "/site", null)).exists());
        call("disconnect", () -> { persistence.disconnect(); return null; });
    }

    private static void utilities(File folder, String url) throws Exception {
        System.out.println("== utilities");
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("password", "secret");
        Cryptographer cryptographer = new Cryptographer();
        // encryptKey and decryptKey replace the value under "password" in the map, so each step
        // returns keys.get afterwards. Decrypt runs on the value that encrypt left there.
        call("encryptKey password", () -> { Util.encryptKey(keys, "password", cryptographer); return keys.get("password"); });
        call("decryptKey password", () -> { Util.decryptKey(keys, "password", cryptographer); return keys.get("password"); });
        call("splitJDBCUrlsIntoServers " + url, () -> Util.splitJDBCUrlsIntoServers(url));
        File text = new File(folder, "replace.txt");
        Files.write(text.toPath(), "port=1\nhost=a\n".getBytes(StandardCharsets.UTF_8));
        // Reading the file back shows what replacing the text "port=" with "port=2" did to each
        // line.
        call("replaceTextInFile port= with port=2", () -> {
            Util.replaceTextInFile(text.getPath(), "port=", "port=2");
            return new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
        });
        call("transformXML <a><b/></a>", () -> Util.transformXML("<a><b/></a>", null));
        call("CustomLogger SEVERE", () -> {
            new CustomLogger().log(Level.SEVERE, CommonLogCode.NO_CODE, "logged by StorageExample");
            // Reads the last line of the default log file after logging. If the file is empty,
            // lines.get(-1) throws and call prints the error.
            File log = new File(PathLocator.getDefaultLogHomeDir(), Logger.LOG_FILE_NAME);
            List<String> lines = Files.readAllLines(log.toPath());
            return log + ": " + lines.get(lines.size() - 1);
        });
        // A loopback listener with a backlog of 1 gives createSocket a port to connect to. The
        // listener is closed when the try block ends.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            call("AcceptAllSSLSocketFactory createSocket", () -> new AcceptAllSSLSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        }
    }

    /**
     * int[] and Object[] results are printed element by element; any other array, such as byte[],
     * prints with its default toString.
     */
    private static void call(String name, Callable<Object> call) {
        try {
            Object result = call.call();
            System.out.println(name + ": " + (result instanceof int[] ? Arrays.toString((int[]) result)
                    : result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
        } catch (Throwable t) {
            System.out.println(name + ": ERROR " + t);
        }
    }

    /**
     * Lists are described element by element, recursively. A ConfigItem becomes "container/name =
     * content", for example "/site/system/settings.json = {"a":1}". Any other non-null value is
     * cast to AbstractItem, so another type throws ClassCastException, which call prints.
     */
    private static Object describe(Object item) throws Exception {
        if (item instanceof List) {
            List<Object> described = new ArrayList<Object>();
            for (Object each : (List<?>) item) {
                described.add(describe(each));
            }
            return described;
        }
        if (item instanceof ConfigItem) {
            ConfigItem configItem = (ConfigItem) item;
            return configItem.getContainerName() + "/" + configItem.getConfigItemName() + " = "
                    + (configItem.getContent() == null ? null : read(configItem.getContent()));
        }
        return item == null ? null : ((AbstractItem) item).getContainerName() + " (etag " + ((AbstractItem) item).getETag() + ")";
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The try-with-resources closes the given stream even when reading fails.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return StreamUtil.readStringFromStream(stream);
        }
    }
}
