package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip helpers.
 */
public class ZipUtil {

    /**
     * Extracts a zip file into a folder, replacing files of the same name.
     *
     * @throws IOException if the file cannot be read, or an entry would land outside the folder
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        Path dest = new File(destDir).getAbsoluteFile().toPath().normalize();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(new File(zipPath).toPath()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
