package com.esri.arcgis.portal.admin.rest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.esri.arcgis.discovery.persistence.objectstore.file.FileObjectStore;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Boots the admin web app from its web.xml in embedded Tomcat, with a fresh home folder, and sends it requests.
 * The REST tests extend it: Tomcat runs for each test class, and each test starts with an empty site.
 */
public class AdminServer {
    public static File home;
    private static File tomcatDir;
    private static Tomcat tomcat;
    private static String base;

    /** Starts Tomcat over a new home folder whose config store exists (a configured site). */
    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("portal-home").toFile();
        System.setProperty("portal.home", home.getPath());
        configStore().mkdirs();
        tomcat = new Tomcat();
        tomcatDir = Files.createTempDirectory("tomcat").toFile();
        tomcat.setBaseDir(tomcatDir.getPath());
        tomcat.setPort(0);
        tomcat.getConnector();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        tomcat.addWebapp("/admin", new File("src/main/webapp").getAbsolutePath());
        tomcat.start();
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/admin";
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        FileUtils.deleteQuietly(home);
        FileUtils.deleteQuietly(tomcatDir);
    }

    public static File configStore() {
        return new File(home, "config-store");
    }

    /** Gives each test an empty config store (a configured site without records). */
    @Before
    public void resetSite() throws IOException {
        FileUtils.deleteDirectory(configStore());
        configStore().mkdirs();
    }

    /** The record under the key in the config store, or null. */
    public static JSONObject record(String key) throws Exception {
        FileObjectStore store = new FileObjectStore(configStore().getPath());
        return store.exists(key) ? new JSONObject((String) store.getAsObject(key)) : null;
    }

    /** Puts a record into the config store by hand. */
    public static void putRecord(String key, String json) throws Exception {
        new FileObjectStore(configStore().getPath()).put(key, json);
    }

    public static Reply get(String path) throws IOException {
        return send(path, null);
    }

    /** Posts the form of name-value pairs. */
    public static Reply post(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        return send(path, body.toString());
    }

    private static Reply send(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) in.transferTo(bytes);
        }
        return new Reply(status, connection.getContentType(), bytes.toString("UTF-8"));
    }

    public static class Reply {
        public final int status;
        public final String type;
        public final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public JSONObject json() {
            return new JSONObject(body);
        }
    }
}
