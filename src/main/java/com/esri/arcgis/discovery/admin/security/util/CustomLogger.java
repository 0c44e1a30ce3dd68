/*
 * Routes log calls either to an admin logger built from locator directories or to a
 * commons-logging Log. The mode string given at construction picks which one the constructor
 * creates, and each log and debug call checks the mode again against entries of the STRINGS table
 * before forwarding. A mode that matches no entry leaves both loggers null, and calls then write
 * nothing.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unused")
public class CustomLogger {
	/**
	 * Each entry is decoded once at class load and interned, so the reference checks below can
	 * match a caller's literal of equal content, because Java interns literals too.
	 */
	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	/**
	 * The constructor sets at most one of these two fields, according to mode; the other stays
	 * null.
	 */
	private Logger adminLogger = null;
	private Log commonsLog = null;
	private String mode = STRINGS[7];

	// Reverses the XOR masking of the embedded string constants
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles through five values by position, so applying decode twice returns
			// the input.
			switch (i % 5) {
			case 0:
				mask = 62;
				break;
			case 1:
				mask = 96;
				break;
			case 2:
				mask = 115;
				break;
			case 3:
				mask = 31;
				break;
			default:
				mask = 122;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public CustomLogger() {
		this(STRINGS[4]);
	}
	/**
	 * Mode is compared by reference, so an equal string built at runtime and not interned selects
	 * no logger.
	 */
	public CustomLogger(String mode) {
		this.mode = mode;
		if(mode == STRINGS[6]) {
			String logHomeDir = PathLocator.getDefaultLogHomeDir();
			String etcDir = PathLocator.getEtcDir(false);
			String statsDir = PathLocator.getDefaultStatsDir();
			adminLogger  = LoggerFactory.getAdminLogger (logHomeDir, etcDir, statsDir);
		}
		else if(mode == STRINGS[5])
			commonsLog = LogFactory.getLog(CustomLogger.class);
	}

	public void log(Level level, LogCode logCode) {
		this.log(level, logCode, "");
	}
	public void log(Level level, LogCode logCode, Throwable t) {
		// A null throwable adds no suffix; otherwise its message follows a single space.
		this.log(level, logCode, t != null ? " " + t.getMessage() : "");
	}
	public void log(Level level, LogCode logCode, String logCodeMsg) {
		if(this.mode == STRINGS[2]) {
			adminLogger.log(level, logCode, new String[] {logCodeMsg});
		}
		else if(this.mode == STRINGS[3]) {
		    // The code's message and the extra text are joined with no separator.
		    String txt = logCode.message() + logCodeMsg;
			// SEVERE goes to error, WARNING to warn and INFO to info; FINE, VERBOSE and DEBUG all
			// go to debug, and OFF writes nothing.
			switch (level) {
				case OFF:
					break;
				case SEVERE:
					commonsLog.error(txt);
					break;
				case WARNING:
					commonsLog.warn(txt);
					break;
				case INFO:
					commonsLog.info(txt);
					break;
				case FINE:
					commonsLog.debug(txt);
					break;
				case VERBOSE:
					commonsLog.debug(txt);
					break;
				case DEBUG:
					commonsLog.debug(txt);
					break;
			}
		}
	}
	public void debug(String message) {
		if(this.mode == STRINGS[9]) {
			adminLogger.debug(message);
		}
		else if(this.mode == STRINGS[8]) {
			this.commonsLog.debug(message);
		}
	}
	public void debug(Throwable e) {
		if(this.mode == STRINGS[1]) {
			adminLogger.debug(e);
		}
		else if(this.mode == STRINGS[0]) {
			// Only the localized message reaches commons-logging, not the throwable itself.
			this.commonsLog.debug(e.getLocalizedMessage());
		}
	}

	/**
	 * VERBOSE maps to FINER and DEBUG to FINEST; any other unlisted level falls to OFF.
	 */
	private java.util.logging.Level toJulLevel(Level level) {
		java.util.logging.Level jLevel = java.util.logging.Level.OFF;
		switch (level) {
		case OFF:
			jLevel = java.util.logging.Level.OFF;
			break;
		case SEVERE:
			jLevel = java.util.logging.Level.SEVERE;
			break;
		case WARNING:
			jLevel = java.util.logging.Level.WARNING;
			break;
		case INFO:
			jLevel = java.util.logging.Level.INFO;
			break;
		case VERBOSE:
			jLevel = java.util.logging.Level.FINER;
			break;
		case DEBUG:
			jLevel = java.util.logging.Level.FINEST;
			break;
		case FINE:
			jLevel = java.util.logging.Level.FINE;
			break;
		default:
			jLevel = java.util.logging.Level.OFF;
			break;
		}
		return jLevel;
	}

	public static final String APPLICATION_MODE = "";
	public static final String SERVER = "";
	public static final String PORTAL = "";
}
