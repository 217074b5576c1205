/*
 * Wraps one SHA-1 MessageDigest: callers feed bytes through update, and digest returns the 20-byte
 * hash and resets the digest for reuse.
 */
package com.garsalix.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 默认摘要（SHA-1）
 */
public class KGDefaultMessageDigest {

	private MessageDigest messageDigest;

	public KGDefaultMessageDigest() {
		try {
			messageDigest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public void update(byte[] data) {
		messageDigest.update(data);
	}

	public byte[] digest() {
		return messageDigest.digest();
	}
}
