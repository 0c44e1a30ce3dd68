package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * File helpers of the portal, in addition to those of the discovery library.
 */
public class FileUtil extends com.esri.arcgis.discovery.util.FileUtil {

    protected FileUtil() {
    }

    /**
     * @return whether the file or folder exists and can be written
     */
    public static boolean canWrite(String path) {
        return Files.isWritable(Paths.get(path));
    }

    /**
     * Writes text as UTF-8 to a file.
     *
     * @param overwrite whether an existing file is replaced; if not, an existing file is an error
     */
    public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException {
        if (overwrite) {
            Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
        } else {
            Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
        }
    }

    /**
     * Copies a folder with everything in it.
     *
     * @param overwrite whether existing files in the target are replaced; if not, they are kept
     */
    public static void copyDir(String from, String to, boolean overwrite) throws IOException {
        copyDir(from, to, overwrite, path -> true);
    }

    /**
     * Copies the files of a folder that the filter accepts (given their absolute paths), keeping
     * their places relative to the folder.
     *
     * @param overwrite whether existing files in the target are replaced; if not, they are kept
     */
    public static void copyDir(String from, String to, boolean overwrite, Predicate<Path> filter) throws IOException {
        Path source = Paths.get(from).toAbsolutePath().normalize();
        Path target = Paths.get(to).toAbsolutePath().normalize();
        Files.createDirectories(target);
        try (Stream<Path> paths = Files.walk(source)) {
            for (Iterator<Path> it = paths.iterator(); it.hasNext();) {
                Path path = it.next();
                if (!filter.test(path)) {
                    continue;
                }
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else if (overwrite || !Files.exists(copy)) {
                    Files.createDirectories(copy.getParent());
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * @return whether both name the same folder once links and relative parts are resolved
     */
    public static boolean isSameDir(File dir, File other) throws IOException {
        return dir.getCanonicalFile().equals(other.getCanonicalFile());
    }

    /**
     * Renames (moves) a file or folder.
     */
    public static void renameTo(String from, String to) throws IOException {
        Files.move(Paths.get(from), Paths.get(to));
    }

    /**
     * Opens a file on disk, or else the resource of that name next to the given class.
     *
     * @return the stream, or null if there is neither
     */
    public static InputStream getFileResourceAsStream(Class<?> owner, String name) throws IOException {
        File file = new File(name);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        return owner.getResourceAsStream(name);
    }
}
