package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.content.ContentStore;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

/**
 * Helpers for the portal's configuration: content stores, their folders and copies of them.
 */
public class ConfigUtil {
    /** Name of the file, in a backup folder, that holds the JSON of the backed up content store. */
    public static final String CONTENT_STORE_JSON_FILE = "contentstore.json";
    /** Key of a content store JSON: the kind of store. */
    public static final String STORE_TYPE = "type";
    /** Key of a content store JSON: the folder of a file store. */
    public static final String STORE_PATH = "path";
    /** The kind of store kept in a folder of the file system. */
    public static final String FILE_STORE = "fileStore";

    /**
     * @return a thread factory whose threads do not keep the program alive
     */
    public static ThreadFactory getDaemonThreadFactory() {
        return runnable -> {
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * @param configuredDir the configured folder of the licence key codes, or null
     * @return that folder, or the etc folder when none is configured
     */
    public static String getKeyCodesDir(String configuredDir) {
        return configuredDir == null || configuredDir.isEmpty() ? PathLocator.getEtcDir(false) : configuredDir;
    }

    /**
     * @return the JSON text of the content store kept in the backup folder
     */
    public static String getContentStoreJson(String backupPath) throws IOException {
        return FileUtil.readFileAsString(new File(backupPath, CONTENT_STORE_JSON_FILE).getPath());
    }

    /**
     * Checks a content store JSON: a file store with a folder. Creates the store it describes.
     *
     * @param name what the store is for, named in the error
     * @throws PortalException if the JSON describes no file store with a folder
     */
    public static ContentStore validateAndCreateStore(String name, String contentStoreJson) throws Exception {
        JSONObject json = new JSONObject(contentStoreJson);
        String path = json.optString(STORE_PATH);
        if (!FILE_STORE.equals(json.optString(STORE_TYPE)) || path.isEmpty()) {
            throw new PortalException(AdminLogCode.INVALID_CONTENT_STORE.params(name, contentStoreJson).message());
        }
        ContentStore store = new FileSystemContentStore(path);
        store.setContentStoreJson(json);
        return store;
    }

    /**
     * Copies a folder with everything in it.
     *
     * @param overwrite whether existing files in the target are replaced
     */
    public static void copyDir(String from, String to, boolean overwrite) throws IOException {
        FileUtil.copyDir(from, to, overwrite);
    }

    /**
     * Copies a folder except the files and folders with an excluded name.
     */
    public static void copyDir(String from, String to, boolean overwrite, List<String> excluded) throws IOException {
        copyDir(from, to, overwrite, null, excluded);
    }

    /**
     * Copies the included files and folders of a folder (all when included is null), except those
     * with an excluded name and everything in them.
     */
    public static void copyDir(String from, String to, boolean overwrite, Set<Path> included, List<String> excluded)
            throws IOException {
        Path source = Paths.get(from).toAbsolutePath().normalize();
        List<Path> includedPaths = included == null ? null
                : included.stream().map(path -> path.toAbsolutePath().normalize()).collect(Collectors.toList());
        FileUtil.copyDir(from, to, overwrite,
                path -> isIncluded(path, includedPaths) && !isExcluded(source.relativize(path), excluded));
    }

    private static boolean isIncluded(Path path, List<Path> included) {
        if (included == null) {
            return true;
        }
        for (Path include : included) {
            if (path.startsWith(include)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExcluded(Path relativePath, List<String> excluded) {
        for (Path part : relativePath) {
            if (excluded.contains(part.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @throws PortalException if the content folder is missing or cannot be written
     */
    public static void validateContentDir(String dir) {
        if (!new File(dir).isDirectory()) {
            throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_NOT_EXISTS.params(dir).message());
        }
        if (!FileUtil.canWrite(dir)) {
            throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS.params(dir).message());
        }
    }

    /**
     * @param name what the folder is for, named in the error
     * @throws PortalException if the folder is missing or cannot be written
     */
    public static void validateDir(String name, String dir) {
        if (!new File(dir).isDirectory() || !FileUtil.canWrite(dir)) {
            throw new PortalException(AdminLogCode.DIR_NOT_ACCESSIBLE.params(name, dir).message());
        }
    }

    /**
     * Copies the product configuration, read from the stream, into the shared content root
     * under the given file name, unless that is the file it was read from.
     */
    public static void updateProductConfiguration(InputStream in, String sourcePath, String fileName,
            String sharedContentRoot) throws IOException {
        File target = new File(sharedContentRoot, fileName);
        if (!target.getCanonicalPath().equals(sourcePath)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
