/*
 * Hashes the text's bytes in the given charset with MD5 and returns 32 lowercase hex characters.
 * An unknown charset or a missing algorithm becomes a RuntimeException.
 */
package com.garsalix.encrypt;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public class MD5 {

	/**
	 * 返回文本按charset编码后的MD5十六进制串
	 */
	public static String stringToMD5(String text, String charset) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
			StringBuilder sb = new StringBuilder();
			for (byte b : md) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
