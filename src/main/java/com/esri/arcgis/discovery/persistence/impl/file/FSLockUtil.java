package com.esri.arcgis.discovery.persistence.impl.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes, reads and deletes files under the locks of {@link FSLockManager}:
 * a write lock to write or delete, a read lock to read. Each lock is released when the call ends.
 */
public class FSLockUtil {
    /** How long a call waits for its lock before it fails. */
    private static final long LOCK_WAIT_MILLIS = 2000;

    public static void lockAndWriteFile(String content, String path) throws Exception {
        lockAndWriteFile(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), path);
    }

    /**
     * Replaces the file's content with the stream's; the caller closes the stream.
     */
    public static void lockAndWriteFile(InputStream in, String path) throws Exception {
        FSLock lock = writeLock(path);
        try {
            Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            lock.release();
        }
    }

    public static String lockAndReadFileAsString(String path) throws Exception {
        return new String(lockAndReadFileAsBytes(path), StandardCharsets.UTF_8);
    }

    public static byte[] lockAndReadFileAsBytes(String path) throws Exception {
        FSLock lock = FSLockManager.readLock(path, LOCK_WAIT_MILLIS);
        if (lock == null) {
            throw new IOException("cannot get a read lock on " + path);
        }
        try {
            return Files.readAllBytes(new File(path).toPath());
        } finally {
            lock.release();
        }
    }

    public static void lockAndDeleteFile(File file) throws Exception {
        FSLock lock = writeLock(file.getPath());
        try {
            Files.deleteIfExists(file.toPath());
        } finally {
            lock.release();
        }
    }

    private static FSLock writeLock(String path) throws Exception {
        FSLock lock = FSLockManager.writeLock(path, LOCK_WAIT_MILLIS);
        if (lock == null) {
            throw new IOException("cannot get a write lock on " + path);
        }
        return lock;
    }
}
