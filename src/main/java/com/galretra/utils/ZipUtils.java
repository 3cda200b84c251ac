/*
 * Streams a zip archive entry by entry, makes folders as needed, and writes each file through
 * FileUtils.copyFile2.
 */
package com.galretra.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the resource zip that the helpers copy out of the app.
 */
public class ZipUtils {

	/**
	 * Unpacks every entry of zipFile below the folder dir, keeping the entries' paths.
	 */
	public static void unZip(String dir, String zipFile) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made for every file, because an archive need not list a
				// folder before the files in it.
				file.getParentFile().mkdirs();
				// copyFile2 reads only to the end of the current entry and leaves zis open, so the
				// loop can move on to the next entry.
				FileUtils.copyFile2(file.getPath(), zis);
			}
		} finally {
			zis.close();
		}
	}
}
