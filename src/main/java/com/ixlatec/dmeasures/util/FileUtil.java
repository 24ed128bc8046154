/*
 * Static file helpers: a stream copy, locations in the shared pictures folder, file-name cleaning
 * and a filtered recursive delete.
 */
package com.ixlatec.dmeasures.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File system helpers.
 */
public class FileUtil {

	/**
	 * Copies src to dst, replacing dst.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int read;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The shared pictures folder of the external storage, or null when that storage is not
	 * mounted.
	 */
	public static File getExternalPicturesDirectory() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/**
	 * The folder exports go to unless the user picks another: "D-Photo Measures" in the shared
	 * pictures folder.
	 */
	public static File getDefaultSaveFolder() {
		// Unlike getExternalPicturesDirectory, this neither checks that storage is mounted nor
		// creates the folder.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"D-Photo Measures");
	}

	/**
	 * The name with every character that file systems refuse (control characters and
	 * \ / : * ? " < > |) replaced by "_".
	 */
	public static String getSafeFileName(String name) {
		// For example, a/b:c?.jpg gives a_b_c_.jpg; \p{Cntrl} covers codes 0 to 31 and 127.
		return name.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_");
	}

	/**
	 * Deletes the files in the folder the filter accepts, going into the sub-folders it accepts and
	 * removing those left empty.
	 */
	public static void deleteAllFilesInFolder(File folder, FileFilter filter) {
		// The filter also decides which sub-folders are entered, and a rejected one is left whole;
		// the folder passed in is never deleted itself.
		File[] files = folder.listFiles(filter);
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteAllFilesInFolder(file, filter);
				String[] left = file.list();
				// list gives null when the folder cannot be read, and the folder is then kept.
				if (left != null && left.length == 0) {
					file.delete();
				}
			} else {
				file.delete();
			}
		}
	}
}
