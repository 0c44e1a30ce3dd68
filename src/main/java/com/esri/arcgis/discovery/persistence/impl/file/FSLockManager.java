package com.esri.arcgis.discovery.persistence.impl.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Provides read and write locks on a file.
 * A call for a read lock on a file throws an OverlappingFileLockException if the same JVM currently holds
 * a lock on the same file; this case is handled so that the client does not experience an exception.
 *
 */
public class FSLockManager {

  private final static String[] lockSuffixes = {
    decode(""),
    decode(""),
    decode(""),
    decode("")
  };

  /**
   * Decodes an obfuscated string by XOR-ing each character with a rotating key.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 123;
        break;
      case 1:
        key = 55;
        break;
      case 2:
        key = 107;
        break;
      case 3:
        key = 5;
        break;
      default:
        key = 96;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Get a read lock on a filename, retrying every second until the wait time has passed
   * @param filename
   * @return read lock or null if no read lock can be acquired
   * @throws Exception
   */
  public static FSLock readLock(String filename, long timeWaitMillis) throws Exception {
    boolean waitDisabled = FSLock.waitDisabled;
    FSLock lock = null;
    long deadlineMillis = System.currentTimeMillis() + timeWaitMillis;
    try {
      while ((lock = tryReadLock(filename)) == null) {
        Thread.sleep(1000);
        if (waitDisabled || (System.currentTimeMillis() >= deadlineMillis))
          break;
      }
    } catch (Exception e) {
      throw e;
    }
    return lock;
  }
  /**
   * Get a write lock on a filename, retrying every second until the wait time has passed
   * @param filename
   * @return write lock or null if no write lock can be acquired
   */
  public static FSLock writeLock(String filename, long timeWaitMillis) throws Exception {
    boolean waitDisabled = FSLock.waitDisabled;
    FSLock lock = null;
    long deadlineMillis = System.currentTimeMillis() + timeWaitMillis;
    try {
      while ((lock = tryWriteLock(filename)) == null) {
        Thread.sleep(1000);
        if (waitDisabled || (System.currentTimeMillis() >= deadlineMillis))
          break;
      }
    } catch (Exception e) {
      throw e;
    }
    return lock;
  }
  /**
   * Get a read lock on a filename. Will return null if no read lock can be acquired. Immediately tries to get a read lock
   * @param filename
   * @return read lock or null
   */
  public static FSLock tryReadLock(String filename) {
    FSLock fileLock = null;
    try {
      File file = new File(withSuffix(filename, lockSuffixes[2]));
      file.createNewFile();
      FileInputStream iStream = new FileInputStream(file);
      FileLock lock = null;
      try {
        lock = iStream.getChannel().tryLock(0, Long.MAX_VALUE, true);
        if (lock == null) {
          iStream.close();
          return null;
        }
        fileLock = new FSLock(iStream, lock, file.getAbsolutePath());
      } catch (OverlappingFileLockException ignored) {
        fileLock = new FSLock(iStream, null, file.getAbsolutePath());
      }
      File wLock = new File(withSuffix(filename, lockSuffixes[3]));
      if (wLock.exists() && !wLock.delete()) {
        if (lock != null) {
          lock.release();
        }
        iStream.close();
        file.delete();
        return null;
      }
      return fileLock;
    } catch (Exception ignored) {
      return null;
    }
  }
  /**
   * Get a write lock on a filename. Will return null if no write lock can be acquired. Immediately tries to get a write lock
   * @param filename
   * @return write lock or null
   */
  public static FSLock tryWriteLock(String filename) {
    FSLock fileLock = null;
    try {
      File file = new File(withSuffix(filename, lockSuffixes[0]));
      FileOutputStream oStream = new FileOutputStream(file);
      FileLock lock = null;
      try {
        lock = oStream.getChannel().tryLock();
        if (lock == null) {
          oStream.close();
          return null;
        }
        fileLock = new FSLock(oStream, lock, file.getAbsolutePath());
      } catch (Exception e) {
        if (oStream != null)
          oStream.close();
        return null;
      }
      File wLock = new File(withSuffix(filename, lockSuffixes[1]));
      if (wLock.exists() && !wLock.delete()) {
        if (lock != null) {
          lock.release();
          oStream.close();
        }
        file.delete();
        return null;
      }
      return fileLock;
    } catch (Exception ignored) {
    }
    return null;
  }

  private static String withSuffix(String filename, String suffix) {
    return filename + suffix;
  }

  public final static String WRITE_LOCK_EXT = "";
  public final static String READ_LOCK_EXT  = "";
}
