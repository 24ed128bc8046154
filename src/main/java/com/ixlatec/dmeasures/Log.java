/*
 * Routes log calls to android.util.Log behind one switch: each single-argument method forwards to
 * its tagged twin with the shared LOGTAG, and each tagged method writes only when isEnabled() is
 * true. Separately, it keeps a diagnostic-mode flag and a lazily created log file on external
 * storage; turning the mode on deletes that file so the session starts empty. printAvailableMemory
 * reads native heap and runtime figures in megabytes and logs them only when logging is on and
 * diagnostic mode is off.
 */
package com.ixlatec.dmeasures;

import android.os.Debug;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class Log {

	public static final String LOGTAG = "IMAGinE Measures";

	/**
	 * Because this is false, isEnabled() returns false and every v, w, i and e call writes
	 * nothing.
	 */
	static final boolean logEnabled = false;

	static boolean diagnosticMode = false;

	/**
	 * Set on the first getDiagnosticLogFile call and reused after that, so every caller shares the
	 * same File object.
	 */
	private static File logFile = null;

	public static void v(String logMe) {
		com.ixlatec.dmeasures.Log.v(LOGTAG, logMe);
	}

	public static void v(String tag, String logMe) {
		if (isEnabled()) {
			android.util.Log.v(tag, logMe);
		}
	}

	public static void w(String logMe) {
		com.ixlatec.dmeasures.Log.w(LOGTAG, logMe);
	}

	public static void w(String tag, String logMe) {
		if (isEnabled()) {
			android.util.Log.w(tag, logMe);
		}
	}

	public static void i(String logMe) {
		com.ixlatec.dmeasures.Log.i(LOGTAG, logMe);
	}

	public static void i(String tag, String logMe) {
		if (isEnabled()) {
			android.util.Log.i(tag, logMe);
		}
	}

	public static void e(String logMe) {
		com.ixlatec.dmeasures.Log.e(LOGTAG, logMe);
	}

	public static void e(String tag, String logMe) {
		if (isEnabled()) {
			android.util.Log.e(tag, logMe);
		}
	}

	public static void e(String logMe, Exception ex) {
		com.ixlatec.dmeasures.Log.e(LOGTAG, logMe, ex);
	}

	public static void e(String tag, String logMe, Exception ex) {
		if (isEnabled()) {
			android.util.Log.e(tag, logMe, ex);
		}
	}

	public static boolean isEnabled() {
		return logEnabled;
	}

	public static void printAvailableMemory() {
		if (isEnabled() || isDiagnosticMode()) {
			// Dividing by 1048576 (1024 × 1024) turns bytes into megabytes; for example, 3145728
			// bytes gives 3.0.
			Double allocated = Double.valueOf(Debug.getNativeHeapAllocatedSize()) / Double.valueOf((1048576));
			Double available = Double.valueOf(Debug.getNativeHeapSize()) / 1048576.0;
			Double free = Double.valueOf(Debug.getNativeHeapFreeSize()) / 1048576.0;

			// Minimum and maximum fraction digits are both 2, so 3.0 prints as "3.00" and 1.23456
			// as "1.23".
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);

			if (!isDiagnosticMode() && isEnabled()) {
				Log.v("Memory", "heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
				Log.v("Memory", "memory: allocated: " + df.format(Double.valueOf(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(Double.valueOf(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(Double.valueOf(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
			}
		}
	}

	public static void toggleDiagnosticMode() {
		diagnosticMode = !diagnosticMode;

		if (diagnosticMode) {
			// start with an empty log file
			if (getDiagnosticLogFile().exists()) {
				getDiagnosticLogFile().delete();
			}
		}
	}

	public static boolean isDiagnosticMode() {
		return diagnosticMode;
	}


	public static File getDiagnosticLogFile() {
		if (logFile == null) {
			// Creation errors are only printed; the File is returned even when createNewFile
			// failed.
			logFile = new File(Environment.getExternalStorageDirectory(), "dmeasures.log");
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return logFile;
	}
}
