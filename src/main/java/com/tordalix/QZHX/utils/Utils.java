/*
 * Static helpers for the QZHX folder on external storage: its path and its subfolders (created on
 * demand), its total size and clearing, MIME lookup, and starting a screen.
 */
package com.tordalix.QZHX.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

/** The app's folder on external storage holds the offline map and download folders. */
public class Utils {

	public static boolean isHasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static File appDir() {
		return new File(Environment.getExternalStorageDirectory(), "QZHX");
	}

	public static String getFileDir() {
		appDir().mkdirs();
		return appDir().getPath();
	}

	private static String subDir(String name) {
		File dir = new File(getFileDir(), name);
		dir.mkdirs();
		return dir.getPath();
	}

	public static String getOfflineMapDir() {
		return subDir("offlinemap");
	}

	public static String getDownloadDir() {
		return subDir("download");
	}

	public static boolean hasOfflineCity() {
		// Lists the folder without creating it; list gives null when the folder is missing.
		String[] packages = new File(appDir(), "offlinemap").list();
		return isHasSdcard() && packages != null && packages.length > 0;
	}

	/** In MB. */
	public static double getRamSize() {
		// Example: 102400 + 51200 bytes = 153600 bytes, which is about 0.146 MB.
		return walk(appDir(), false) / 1024.0 / 1024.0;
	}

	public static void deleteRam() {
		walk(appDir(), true);
	}

	/** The size of a file or folder, deleting it when asked. */
	private static long walk(File file, boolean delete) {
		// For a folder, listFiles is not null, so the folder's own length is replaced by the sum
		// of its children's sizes.
		long size = file.length();
		File[] children = file.listFiles();
		if (children != null) {
			size = 0;
			for (File child : children) {
				size += walk(child, delete);
			}
		}
		// Children are deleted first, so the folder is empty when its own delete runs; clearing
		// removes the app folder itself too.
		if (delete) {
			file.delete();
		}
		return size;
	}

	public static String getMIMEType(File file) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		return type == null ? "*/*" : type;
	}

	public static void startActivity(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}
}
