/*
 * Small file helpers: an existence check, a copy from a stream to a file, and a recursive delete.
 */
package com.galretra.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the resources that the helpers unpack and check.
 */
public class FileUtils {

	public static boolean existes(String path) {
		return new File(path).exists();
	}

	/**
	 * Writes everything that is read from is to the file dest, replacing it.
	 */
	public static void copyFile2(String dest, InputStream is) throws IOException {
		OutputStream os = new FileOutputStream(dest);
		try {
			byte[] buf = new byte[8192];
			int n;
			// The loop stops at end of stream. Only the output stream is closed here, so the
			// caller still owns is and must close it.
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		} finally {
			os.close();
		}
	}

	/**
	 * Removes the file or folder path, a folder with all that it holds.
	 */
	public static boolean rmFile(String path) {
		// listFiles gives null for a plain file or a missing path, so those go straight to delete.
		// A folder is emptied first because delete fails on a folder that still has entries.
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File child : children) {
				rmFile(child.getPath());
			}
		}
		return new File(path).delete();
	}
}
