/*
 * Computes the SM3 digest of everything left in a zip entry stream, using the BouncyCastle
 * provider registered once in the static block. The stream is closed in every case, and a missing
 * algorithm or provider surfaces as a RuntimeException.
 */
package com.garsalix.encrypt;

import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KGSM3Digest {
	static {
		Security.addProvider(new BouncyCastleProvider());
	} 

	public static byte[] getSm3Digest(ZipInputStream zis) throws IOException {
		byte[] digestData = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SM3", BouncyCastleProvider.PROVIDER_NAME);
			int len = -1;
			final byte[] buff = new byte[1024 * 4];
			// Reads 4 KB chunks, hashing only the len bytes actually filled.
			while ((len = zis.read(buff)) != -1) {
				messageDigest.update(buff, 0, len);
			}
			digestData = messageDigest.digest();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} finally {
			GarsaLixUtils.close(zis);
		}
		return digestData;
	}
}
