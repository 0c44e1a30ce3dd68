/*
 * Checks that ServerClient's token, REST-info and licence calls fail inside HttpClient before a
 * listening socket ever accepts a connection, and that HttpClient tells a success answer from an
 * error answer. The ClassRule folder exists before setHome runs, so portal.home points at a fresh
 * folder before either test starts. The first test opens a local ServerSocket, makes the three
 * calls, and then proves that no connection arrived.
 */
package com.esri.arcgis.portal.admin.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.util.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerClientTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setHome() throws Exception {
        // Sets portal.home once for the class, before any test code touches classes that may read
        // it; the folder is deleted with the ClassRule after the class.
        System.setProperty("portal.home", tmp.newFolder("home").getPath());
    }

    // with the hidden (empty) strings, HttpClient fails on an empty property name or encoding name
    private static void assertFailsBeforeSending(Callable<?> request) {
        try {
            request.call();
            fail("the request was made");
        } catch (Exception e) {
            // Walks down to the innermost cause, so the check holds however many wrappers
            // ServerClient or HttpClient put around the first failure.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.toString(),
                    cause instanceof IllegalArgumentException || cause instanceof UnsupportedEncodingException);
        }
    }

    @Test
    public void requestsEndInAnErrorBeforeAnythingIsSent() throws Exception {
        // Port 0 lets the system pick a free port, so the URL points at a socket that listens but
        // never answers.
        try (ServerSocket server = new ServerSocket(0)) {
            // accept waits at most 300 ms; a timeout there is the proof that none of the three
            // calls opened a connection.
            server.setSoTimeout(300);
            String url = "http://localhost:" + server.getLocalPort() + "/server";
            ServerClient client = new ServerClient();
            AccessInfo access = new AccessInfo();
            access.setToken("t");
            access.setReferer(DefaultReferer.value);
            assertFailsBeforeSending(() -> client.generateToken(url, "admin", "pw"));
            assertFailsBeforeSending(() -> client.getServerRestInfo(url));
            assertFailsBeforeSending(() -> client.validateLicense(url, access));
            try {
                // If accept returns, a request reached the socket and the test fails.
                server.accept().close();
                fail("a request reached the server");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void successAndErrorAnswers() throws Exception {
        JSONObject success = new JSONObject("{\"token\":\"t\",\"expires\":1}");
        // A JSON object without the error keys yields no exception, and assertResponseSuccess
        // returns without throwing.
        assertNull(HttpClient.getHttpException(success));
        HttpClient.assertResponseSuccess(success, "u");

        // the keys of an error answer are hidden strings, empty here
        JSONObject error = new JSONObject().put("", new JSONObject().put("", 498));
        // The nested value 498 becomes the error code of the exception that getHttpException
        // builds.
        assertEquals(498, HttpClient.getHttpException(error).getErrorCode());
        try {
            HttpClient.assertResponseSuccess(error, "u");
            fail("an error answer passed");
        } catch (Exception expected) {
        }
    }
}
