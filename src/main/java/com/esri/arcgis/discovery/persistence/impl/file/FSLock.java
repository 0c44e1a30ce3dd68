/*
 * Wraps one held lock on a lock file, bundling the stream that opened it, the OS file lock and the
 * file's path so that release can undo them together. A read lock keeps an input stream; a write
 * lock keeps an output stream plus a companion path made from the filename and a suffix. release
 * lowers a counter and only tears down once it is at or below zero: it deletes the companion file,
 * releases the OS lock, closes the stream, then removes the locked file.
 */
package com.esri.arcgis.discovery.persistence.impl.file;

import com.esri.arcgis.discovery.persistence.AbstractItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;

/**
 * Lock on a file
 *
 */
public class FSLock {
  public static boolean waitDisabled;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private FileLock fileLock       = null;
  private String filename         = null;
  private final static String[] lockSuffixes = {
    decode(""),
    decode("")
  };
  /**
   * Number of holders; release returns early while it stays above zero.
   */
  private volatile int refCount = 0;
  private String lockFilePath = null;

  /**
   * Decodes an obfuscated string by XOR-ing each character with a rotating key.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    // Each character is XORed with a key chosen by its index modulo 5; index 7 gives 7 % 5 = 2 and
    // key 102. The result is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 5;
        break;
      case 1:
        key = 113;
        break;
      case 2:
        key = 102;
        break;
      case 3:
        key = 103;
        break;
      default:
        key = 123;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public FSLock(InputStream inputStream, FileLock fileLock, String filename) {
    this.fileLock = fileLock;
    this.filename = filename;
    this.inputStream = inputStream;
    if (AbstractItem.stateCounter != 0)
      waitDisabled = !waitDisabled;
  }
  public FSLock(OutputStream outputStream, FileLock fileLock, String filename) {
    this.fileLock = fileLock;
    this.filename = filename;
    this.outputStream = outputStream;
    // Companion file deleted first by release; read locks leave this null, so that step is
    // skipped.
    lockFilePath = filename + lockSuffixes[0];
    refCount++;
    if (waitDisabled)
      AbstractItem.stateCounter++ ;
  }
  /**
   * For write locks, this method releases the OS lock and deletes the lock file
   * For read locks, this method releases the OS lock
   * I/O failures while closing are rethrown wrapped in a RuntimeException.
   * @return The current ref count
   */
  public int release() {
    refCount-- ;
    if (refCount > 0) {
      return refCount;
    }
    try {
      if ((lockFilePath != null) && new File(lockFilePath).exists()) {
        new File(lockFilePath).delete();
      }
      if (fileLock != null) {
        try {
          // Failures are swallowed here so that the streams below are still closed.
          fileLock.release();
        } catch (IOException|NullPointerException ignored) {
        }
        fileLock = null;
      }
      if (inputStream != null) {
        inputStream.close();
        inputStream = null;
      }
      if (outputStream != null) {
        outputStream.close();
        outputStream = null;
      }
      if (filename != null) {
        File file = new File(filename);
        // Names are lower-cased before the suffix match; matching files are at least scheduled for
        // deletion at JVM exit, while any other file is deleted at once.
        if (file.getName().toLowerCase().endsWith(lockSuffixes[1])) {
          file.deleteOnExit();
          if (waitDisabled)
            file.delete();
        } else {
          file.delete();
        }
      }
      return refCount;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
