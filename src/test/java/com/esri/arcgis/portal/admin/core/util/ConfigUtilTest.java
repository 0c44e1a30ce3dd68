/*
 * Tests ConfigUtil.copyDir in two forms, one limited to included paths and one copying the whole
 * tree with overwrite on or off, plus the config checks of validateAndCreateStore. The Rule gives
 * each test a fresh temporary folder, so the names "src" and "dest" can repeat across tests.
 */
package com.esri.arcgis.portal.admin.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.esri.arcgis.portal.admin.core.PortalException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates missing parent folders first, so a nested path can be written in one call.
     */
    private static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copyDirCopiesOnlyTheIncludedPathsAndNoExcludedName() throws Exception {
        File src = tmp.newFolder("src");
        write(src, "keep/a.txt", "a");
        write(src, "keep/deep/b.txt", "b");
        write(src, "keep/skip.lock", "x");
        write(src, "keep/cache/c.txt", "x");
        write(src, "other/d.txt", "x");
        // Not created beforehand; copyDir creates it.
        File dest = new File(tmp.getRoot(), "dest");

        // Only the keep subtree is copied, and the excluded names are skipped whether they name a
        // file, as with skip.lock, or a folder with its content, as with cache.
        ConfigUtil.copyDir(src.getPath(), dest.getPath(), true, Collections.singleton(Paths.get(src.getPath(), "keep")),
                Arrays.asList("skip.lock", "cache"));

        assertEquals("a", read(dest, "keep/a.txt"));
        assertEquals("b", read(dest, "keep/deep/b.txt"));
        assertFalse(new File(dest, "keep/skip.lock").exists());
        assertFalse(new File(dest, "keep/cache").exists());
        assertFalse(new File(dest, "other").exists());
    }

    @Test
    public void copyDirWithExclusionsOnlyKeepsExistingFilesUnlessOverwriting() throws Exception {
        File src = tmp.newFolder("src");
        write(src, "a.txt", "new");
        write(src, "sub/b.txt", "b");
        write(src, "sub/cache/c.txt", "x");
        File dest = tmp.newFolder("dest");
        write(dest, "a.txt", "old");

        // With overwrite false, the existing a.txt keeps "old" while new files are still copied
        // and the cache folder is skipped.
        ConfigUtil.copyDir(src.getPath(), dest.getPath(), false, Arrays.asList("cache"));
        assertEquals("old", read(dest, "a.txt"));
        assertEquals("b", read(dest, "sub/b.txt"));
        assertFalse(new File(dest, "sub/cache").exists());

        // With overwrite true, the same call replaces a.txt with "new".
        ConfigUtil.copyDir(src.getPath(), dest.getPath(), true, Arrays.asList("cache"));
        assertEquals("new", read(dest, "a.txt"));
    }

    @Test
    public void validateAndCreateStoreRefusesAnythingButAFileStoreWithAFolder() throws Exception {
        // The first config names the file-store type but has no path, and the second has a path
        // but another type; both must throw PortalException.
        for (String json : new String[] {"{\"type\":\"fileStore\"}", "{\"type\":\"other\",\"path\":\"/x\"}"}) {
            try {
                ConfigUtil.validateAndCreateStore("test", json);
                fail(json + " was accepted");
            } catch (PortalException expected) {
            }
        }
    }
}
