/*
 * Checks the file-based object store on a fresh base folder in each test: storing objects, files
 * and streams under slash-separated keys, reading them back, listing, renaming and deleting them,
 * and multipart uploads that are created, filled with numbered parts and then committed or
 * cancelled. Further tests check that keys and upload ids resolving outside the base folder are
 * refused, that parts are joined in numeric order, and that listing works under a base path
 * containing regex characters.
 */
package com.esri.arcgis.discovery.persistence.objectstore.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileObjectStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;
    private FileObjectStore store;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so each one starts with an empty store in its own folder.
        base = tmp.newFolder("store");
        store = new FileObjectStore(base.getPath());
    }

    @Test
    public void storesReadsListsRenamesDeletesAndUploadsInParts() throws Exception {
        File file = tmp.newFile("in.txt");
        Files.write(file.toPath(), "file".getBytes(StandardCharsets.UTF_8));
        // Covers the three kinds of put: a Java object, a file's contents and a stream, the last
        // one in a subfolder.
        store.put("docs/object", "object");
        store.put("docs/file", file);
        store.put("docs/sub/stream", stream("stream"));

        assertEquals("object", store.getAsObject("docs/object"));
        assertEquals("stream", read(store.getAsInputStream("docs/sub/stream")));
        // "file" is four UTF-8 bytes, so both the info size and length report 4.
        assertEquals(4, store.getInfo("docs/file").getSize());
        assertEquals(4, store.length("docs/file"));
        // Keys come back with a leading slash and include nested ones; their order is not relied
        // on, so they are sorted before comparing.
        String[] keys = store.keys("docs");
        Arrays.sort(keys);
        assertArrayEquals(new String[] {"/docs/file", "/docs/object", "/docs/sub/stream"}, keys);
        // An unknown prefix gives an empty array, not an error.
        assertArrayEquals(new String[0], store.keys("missing"));

        store.rename("docs/file", "docs/renamed");
        assertFalse(store.exists("docs/file"));
        assertEquals("file", read(store.getAsInputStream("docs/renamed")));
        store.delete("docs/renamed");
        assertFalse(store.exists("docs/renamed"));
        // Info on a deleted key must throw ObjectNotFoundException.
        try {
            store.getInfo("docs/renamed");
            fail();
        } catch (ObjectNotFoundException expected) {
        }

        // create returns an upload id, and each part is then sent with its number and byte count:
        // "hello " is 6 bytes and "world" is 5.
        String id = store.create("big/object");
        store.putPart("big/object", id, 1, stream("hello "), 6);
        store.putPart("big/object", id, 2, stream("world"), 5);
        assertArrayEquals(new int[] {1, 2}, store.getParts("big/object", id));
        store.commit("big/object", id);
        assertEquals("hello world", read(store.getAsInputStream("big/object")));
        // After commit the joined object reads "hello world", and nothing named by the upload id
        // remains in the object's folder.
        assertFalse(new File(base, "big/" + id).exists());

        String cancelled = store.create("big/cancelled");
        store.putPart("big/cancelled", cancelled, 1, stream("x"), 1);
        // Cancelling leaves neither the object nor anything named by the upload id.
        store.cancel("big/cancelled", cancelled);
        assertFalse(store.exists("big/cancelled"));
        assertFalse(new File(base, "big/" + cancelled).exists());

        // deleteTree removes the whole "docs" folder, so listing from the empty prefix shows only
        // the committed upload.
        store.deleteTree("docs");
        assertFalse(new File(base, "docs").exists());
        assertArrayEquals(new String[] {"/big/object"}, store.keys(""));
    }

    @Test
    public void refusesKeysThatLeaveTheBaseFolder() throws Exception {
        File outside = new File(base.getParentFile(), "outside");
        // Three ways out of the base folder: a direct "..", one that climbs past a subfolder, and
        // the same with backslashes as separators; both put and read must refuse each.
        for (String key : new String[] {"../outside", "a/../../outside", "a\\..\\..\\outside"}) {
            try {
                store.put(key, "x");
                fail(key);
            } catch (ObjectStoreException expected) {
            }
            try {
                store.getAsObject(key);
                fail(key);
            } catch (ObjectStoreException expected) {
            }
        }
        try {
            store.keys("..");
            fail();
        } catch (ObjectStoreException expected) {
        }
        try {
            // The upload id also becomes part of a path, so an id containing ".." is refused as
            // well.
            store.putPart("obj", "../../outside", 1, stream("x"), 1);
            fail();
        } catch (ObjectStoreException expected) {
        }
        // Nothing may have been written outside the base folder by any of the refused calls.
        assertFalse(outside.exists());
    }

    @Test
    public void commitJoinsPartsInNumericOrder() throws Exception {
        String id = store.create("obj");
        // Parts arrive as 10, 9, 1; sorting them as text would give 1, 10, 9 and "acb", while
        // numeric order gives 1, 9, 10 and "abc".
        store.putPart("obj", id, 10, stream("c"), 1);
        store.putPart("obj", id, 9, stream("b"), 1);
        store.putPart("obj", id, 1, stream("a"), 1);
        assertArrayEquals(new int[] {1, 9, 10}, store.getParts("obj", id));
        store.commit("obj", id);
        assertEquals("abc", read(store.getAsInputStream("obj")));
    }

    @Test
    public void listsKeysUnderABaseFolderWhosePathHasRegexCharacters() throws Exception {
        // Parentheses and a plus sign would change meaning if the base path were read as a regular
        // expression; listing must still return the key.
        FileObjectStore odd = new FileObjectStore(tmp.newFolder("store (1)+").getPath());
        odd.put("a/b/c", "x");
        assertArrayEquals(new String[] {"/a/b/c"}, odd.keys("a"));
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Closes the stream handed out by the store once it has been read, whether or not the read
     * succeeds.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return StreamUtil.readStringFromStream(stream);
        }
    }
}
