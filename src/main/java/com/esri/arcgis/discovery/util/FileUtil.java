package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtil {

    protected FileUtil() {
    }

    /**
     * Reads a whole file as UTF-8 text.
     */
    public static String readFileAsString(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Copies a file.
     *
     * @param overwrite whether an existing target is replaced; if not, an existing target is an error
     */
    public static void copyFile(String from, String to, boolean overwrite) throws IOException {
        if (overwrite) {
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(new File(from).toPath(), new File(to).toPath());
        }
    }

    /**
     * Deletes a folder with everything in it.
     *
     * @return whether the folder is gone
     */
    public static boolean deleteDir(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
