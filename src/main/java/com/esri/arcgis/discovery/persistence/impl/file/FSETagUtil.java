package com.esri.arcgis.discovery.persistence.impl.file;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;

public class FSETagUtil {
	private final static String[] eTagSuffixes = {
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
				key = 96;
				break;
			case 1:
				key = 52;
				break;
			case 2:
				key = 54;
				break;
			case 3:
				key = 117;
				break;
			default:
				key = 1;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Write an etag to disk, using the current system time increased by 1000 ms
	 * @return The new etag
	 * @param basePath
	 * @param etag
	 * @throws Exception
	 */
	public static long writeETag(String basePath, String etag) throws Exception {
		long eTagExpiresOn = System.currentTimeMillis()+1000;
		FSLockUtil.lockAndWriteFile(eTagExpiresOn+"", basePath + File.separator + etag + eTagSuffixes[2]);
		return eTagExpiresOn;
	}
	/**
	 * Read the etag stored on disk
	 * @param basePath
	 * @param etag
	 * @throws Exception
	 */
	public static long readETag(String basePath, String etag) throws Exception {
	  return Long.parseLong(FileUtil.readFileAsString(basePath + File.separator + etag + eTagSuffixes[1]));
	}
	/**
	 * Check whether the etag on disk equals the given one; false if it cannot be read
	 * @param basePath
	 * @param etag
	 * @param currentETag
	 */
	public static boolean areETagsEqual(String basePath, String etag, long currentETag) {
		try {
			long diskETagExpiresOn = readETag(basePath, etag);
			if (diskETagExpiresOn != currentETag) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * Does the etag exist
	 * @param basePath
	 * @param etag
	 */
	public static boolean eTagExists(String basePath, String etag) {
		return new File(basePath + File.separator + etag + eTagSuffixes[0]).exists();
	}
}
