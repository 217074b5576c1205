/*
 * Null-safe check that a string is neither null nor empty.
 */
package com.garsalix.ofd.utils;

public class StringUtils {
	
	public static boolean isNotEmpty(String str){
		return str!=null&&!"".equals(str);
	}
}
