/*
 * Recursive file helpers: deleteFolder removes a tree depth-first, children before their
 * directory, and getFiles appends each regular file below a path to the caller's list and returns
 * that same list.
 */
package com.garsalix.ofd.utils;

import java.io.File;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * 删除文件夹及其内容
	 */
	public static void deleteFolder(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		// A plain file path is deleted directly, since listFiles returns null for it.
		file.delete();
	}

	/**
	 * 将目录下的所有文件加入files
	 */
	public static List<File> getFiles(String path, List<File> files) {
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					getFiles(child.getPath(), files);
				} else {
					files.add(child);
				}
			}
		}
		return files;
	}
}
