/*
 * Drives the file and database implementations of ConfigPersistence through connect, put, exists,
 * get, getAll, remove and disconnect, and checks that the file lock helpers leave no file
 * descriptor open. Many calls are expected to throw; fails() accepts any exception and only
 * rejects a normal return. Descriptor counts come from listing /proc/self/fd, so the two lock
 * tests are skipped through Assume wherever that folder does not exist.
 */
package com.esri.arcgis.discovery.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import com.esri.arcgis.discovery.persistence.impl.file.FSLockManager;
import com.esri.arcgis.discovery.persistence.impl.file.FSLockUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With the hidden strings, the lock and etag files are the data files themselves and the SQL is empty:
 * the calls below that need them end in errors, through the implementations' own code.
 */
public class ConfigPersistenceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onFiles() throws Exception {
        File root = tmp.newFolder("config");
        ConfigPersistence persistence = new FSConfigPersistence();
        persistence.connect(new ConfigPersistenceConnection().setConnectionString(root.getPath()));

        // The put throws, yet the next line finds "/site" existing in a fresh folder, so the put
        // got as far as creating the parent before it failed.
        fails(() -> persistence.put(new PutRequest(RequestType.CONTAINER, new Container().setContainerName("/site/a"))));
        assertTrue(persistence.exists(new ExistsRequest(RequestType.CONTAINER, "/site", null)).exists());
        // Listing from the root with a null filter must throw.
        fails(() -> persistence.getAll(new GetAllRequest("/", null)));
        // Even a filter that accepts every item finds no items under "/site".
        assertEquals(0, persistence.getAll(new GetAllRequest("/site", (name, content) -> true)).getItemsList().size());
        // A missing item gives a response whose item is null, not an exception.
        assertNull(persistence.get(new GetRequest(RequestType.ITEM, "/site", "missing")).getItem());
        // An item name that climbs out of its container with ".." must make exists throw.
        fails(() -> persistence.exists(new ExistsRequest(RequestType.ITEM, "/site", "../../escape")));

        // Removing the container must take it away, so exists reports false afterwards.
        persistence.remove(new RemoveRequest(RequestType.CONTAINER, "/site", null));
        assertFalse(persistence.exists(new ExistsRequest(RequestType.CONTAINER, "/site", null)).exists());
        persistence.disconnect();
    }

    @Test
    public void onDatabase() throws Exception {
        ConfigPersistence persistence = new DBConfigPersistence();
        // Connecting to the in-memory H2 database itself succeeds; each data call after it is
        // expected to throw.
        persistence.connect(new ConfigPersistenceConnection().setConnectionString("jdbc:h2:mem:config")
                .setDatabaseDriver("org.h2.Driver").setUserName("sa").setPassword(""));
        ConfigItem item = new ConfigItem().setConfigItemName("i").setContent(new ByteArrayInputStream(new byte[1]));
        item.setContainerName("/site");

        fails(() -> persistence.put(new PutRequest(RequestType.ITEM, item)));
        fails(() -> persistence.get(new GetRequest(RequestType.ITEM, "/site", "i")));
        fails(() -> persistence.getAll(new GetAllRequest("/site", null)));
        fails(() -> persistence.exists(new ExistsRequest(RequestType.CONTAINER, "/site", null)));
        // remove returns nothing, so the call is wrapped to return null and fit Callable.
        fails(() -> {
            persistence.remove(new RemoveRequest(RequestType.CONTAINER, "/site", null));
            return null;
        });
        persistence.disconnect();
        // A driver class that cannot be loaded must make connect throw.
        fails(() -> {
            new DBConfigPersistence().connect(new ConfigPersistenceConnection().setConnectionString("jdbc:h2:mem:x")
                    .setDatabaseDriver("no.such.Driver").setUserName("sa").setPassword(""));
            return null;
        });
    }

    @Test
    public void locksAreReleasedWhenTheCallFails() throws Exception {
        // Each entry of /proc/self/fd is a descriptor this JVM holds open, so the size of the
        // listing is the number of open files.
        File fds = new File("/proc/self/fd");
        Assume.assumeTrue(fds.isDirectory());
        File file = tmp.newFile("data");
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        // This first failing write runs before the count is taken, so descriptors opened only on
        // first use are already in the baseline.
        fails(() -> {
            FSLockUtil.lockAndWriteFile(broken, file.getPath());
            return null;
        });
        // The baseline that the second failing write and the read below must return to, showing
        // that neither leaves anything open.
        int open = fds.list().length;
        fails(() -> {
            FSLockUtil.lockAndWriteFile(broken, file.getPath());
            return null;
        });
        Files.write(file.toPath(), new byte[] {1});
        // An IOException from the read is tolerated because only the descriptor count is checked
        // afterwards.
        try {
            FSLockUtil.lockAndReadFileAsBytes(file.getPath());
        } catch (IOException ignored) {
            // the read lock of the hidden-string build deletes the file before it is read
        }
        assertEquals(open, fds.list().length);
    }

    @Test
    public void locksHeldByAnotherProcessLeaveNoStreamOpen() throws Exception {
        File fds = new File("/proc/self/fd");
        Assume.assumeTrue(fds.isDirectory());
        File file = tmp.newFile("held");
        // Starts a second JVM with this test's class path running LockHolder on the file, because
        // a lock taken inside this JVM would make the channel's lock methods throw
        // OverlappingFileLockException instead of finding the file held.
        Process holder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), LockHolder.class.getName(), file.getPath()).start();
        try {
            // Blocks until the holder prints 'l', which it does only once it holds the lock, so
            // the tries below meet a held lock.
            assertEquals('l', holder.getInputStream().read());
            int open = fds.list().length;
            // Both tries must return null rather than wait, and the unchanged count shows they
            // closed whatever they opened.
            assertNull(FSLockManager.tryReadLock(file.getPath()));
            assertNull(FSLockManager.tryWriteLock(file.getPath()));
            assertEquals(open, fds.list().length);
        } finally {
            // Ends the holder, which would otherwise stay alive for up to a minute.
            holder.destroy();
        }
    }

    /** Holds a lock on the file that its argument names until it is stopped. */
    public static class LockHolder {
        public static void main(String[] args) throws Exception {
            // The channel is never closed, so the lock lasts until the process ends.
            new RandomAccessFile(args[0], "rw").getChannel().lock();
            System.out.print('l');
            System.out.flush();
            // Keeps the process, and with it the lock, alive for 60 seconds unless destroyed
            // sooner.
            Thread.sleep(60000);
        }
    }

    /**
     * A normal return reaches fail(), whose AssertionError is an Error and so is not caught by the
     * catch of Exception.
     */
    private static void fails(Callable<?> call) {
        try {
            call.call();
            fail();
        } catch (Exception expected) {
        }
    }
}
