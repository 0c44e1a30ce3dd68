/*
 * Exercises the file-system content store that ConfigUtil.validateAndCreateStore builds from a
 * JSON config. It covers reading and writing content by relative path, validation, backup, export
 * to a second store, refusal of paths that climb out of the store folder, and the move done before
 * a full import. Every store comes from the store helper. All tests share one temporary root, so
 * each test uses its own folder name.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemContentStoreTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setHome() throws Exception {
        System.setProperty("portal.home", tmp.newFolder("home").getPath());
    }

    /**
     * Builds the config as a JSON string holding the file-store type and the folder path, the form
     * validateAndCreateStore parses; "test" goes in as its first argument.
     */
    static ContentStore store(File dir) throws Exception {
        return ConfigUtil.validateAndCreateStore("test", new JSONObject().put(ConfigUtil.STORE_TYPE, ConfigUtil.FILE_STORE)
                .put(ConfigUtil.STORE_PATH, dir.getPath()).toString());
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void putsGetsValidatesBacksUpAndExportsContent() throws Exception {
        File dir = tmp.newFolder("content");
        ContentStore store = store(dir);
        store.putContent("items/a1/data.json", "{\"a\":1}");
        assertEquals("{\"a\":1}", store.getContent("items/a1/data.json"));
        // A path with no file behind it reads back as null rather than throwing.
        assertNull(store.getContent("items/none.json"));

        store.validateSharedContent();
        assertTrue(store.validateContentStore());
        assertTrue(new File(store.getDBStagingDir()).isDirectory());

        File backup = tmp.newFolder("backup");
        // With a null second argument, the backup goes into the given folder, its path is
        // returned, and content keeps its relative path inside it.
        assertEquals(backup.getPath(), store.backupContentStore(backup.getPath(), null));
        assertEquals("{\"a\":1}", read(new File(backup, "items/a1/data.json")));

        File other = tmp.newFolder("other");
        // With the empty string and empty list as the last two arguments, the file lands at the
        // same relative path under the other store's folder.
        store.exportContentStore(store(other), "", Collections.<String>emptyList());
        assertEquals("{\"a\":1}", read(new File(other, "items/a1/data.json")));

        // This folder is never created, so validateContentStore reports false and
        // validateSharedContent throws PortalException.
        ContentStore missing = store(new File(tmp.getRoot(), "missing"));
        assertFalse(missing.validateContentStore());
        try {
            missing.validateSharedContent();
            fail("a missing content folder was accepted");
        } catch (PortalException expected) {
        }
    }

    @Test
    public void refusesContentPathsThatLeaveTheContentFolder() throws Exception {
        File dir = tmp.newFolder("guarded");
        ContentStore store = store(dir);
        // The file sits one level above the store folder, so "../secret.txt" would reach it if
        // paths went unchecked; getContent returns null instead of its text.
        Files.write(new File(tmp.getRoot(), "secret.txt").toPath(), "s".getBytes(StandardCharsets.UTF_8));
        assertNull(store.getContent("../secret.txt"));
        // Covers a direct parent step, a path that first goes down and then climbs two levels, and
        // a sibling folder whose name begins with the store folder's name, which a check on the
        // path text's prefix alone would let through.
        for (String path : new String[] {"../escaped.txt", "a/../../escaped.txt", "../guarded-twin/x.txt"}) {
            try {
                store.putContent(path, "x");
                fail(path + " was accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // Nothing was written outside the store, not even the sibling folder.
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertFalse(new File(tmp.getRoot(), "guarded-twin").exists());
    }

    @Test
    public void fullImportMovesTheContentFolderBesideIt() throws Exception {
        File dir = tmp.newFolder("imported");
        ContentStore store = store(dir);
        store.putContent("items/a1/data.json", "{\"a\":1}");
        // A full-mode pre-import renames the store folder to a new name in the same parent; the
        // other arguments are null here.
        store.preImportConfiguration(null, null, BackupRestoreMode.FULL, null);
        assertFalse(dir.exists());
        // Matches on the old name as a prefix, because the test does not fix the moved folder's
        // exact name; one match with the content intact shows the folder was moved and not copied.
        File[] moved = tmp.getRoot().listFiles((parent, name) -> name.startsWith("imported"));
        assertEquals(1, moved.length);
        assertEquals("{\"a\":1}", read(new File(moved[0], "items/a1/data.json")));
        try {
            // A second call has no folder left to move and throws ImportSiteException instead of
            // passing the failed move off as a backup.
            store.preImportConfiguration(null, null, BackupRestoreMode.FULL, null);
            fail("a failed move passed as a backup");
        } catch (ImportSiteException expected) {
        }
    }
}
