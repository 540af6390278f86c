/*
 * Deletes a tree depth first, since a directory can only be removed once its children are gone.
 */
package com.teldaza.basehellowords.utils;

import java.io.File;

public class FileUtils {

	/**
	 * Deletes file, or directory dir with everything in it.
	 */
	public static void deleteDir(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteDir(child);
				}
			}
		}
		dir.delete();
	}
}
