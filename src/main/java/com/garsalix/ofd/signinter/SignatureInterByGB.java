/*
 * Abstract signer built on SM3 digests from the BouncyCastle provider. getToSignData hashes the
 * Signature.xml entry under the signature directory and hands the hash, the entry path and the
 * time to the subclass's sign method, then returns sign's result. getSignData and createDatFile
 * always throw, so this class produces output only through getToSignData and getDigestData.
 */
package com.garsalix.ofd.signinter;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 国标电子印章签名，对Signature.xml的SM3摘要由子类实现的sign方法签名
 */
public abstract class SignatureInterByGB extends SignatureInterBase implements SignatureInter {

	@Override
	public X509CertificateStructure getCer() throws IOException {
		// No certificate is supplied by this signer.
		return null;
	}

	@Override
	public String getSignMethod() {
		return "1.2.156.10197.1.501";
	}

	@Override
	public String getDigestMethod() {
		return "1.2.156.10197.1.401";
	}

	@Override
	public byte[] getDigestData(ZipInputStream zis) throws IOException {
		MessageDigest messageDigest;
		try {
			// The BouncyCastle provider must be registered. The broad catch also wraps read
			// IOExceptions, so every failure here surfaces as RuntimeException.
			messageDigest = MessageDigest.getInstance("SM3", BouncyCastleProvider.PROVIDER_NAME);
			int len = -1;
			byte[] buff = new byte[4096];
			while ((len = zis.read(buff)) != -1) {
				messageDigest.update(buff, 0, len);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (zis != null) {
				zis.close();
			}
		}
		// The digest is taken after the finally has closed the stream, which is closed whether or
		// not reading succeeded.
		return messageDigest.digest();
	}

	@Override
	public byte[] getToSignData(String signDirPath, ZipFile zipFile, String time) throws IOException, ZipException {
		// With signDirPath "Doc_0/Signs/Sign_0", the entry looked up is
		// "Doc_0/Signs/Sign_0/Signature.xml", and xmlPath holds the same path with a leading
		// slash.
		FileHeader header = zipFile.getFileHeader(signDirPath + "/Signature.xml");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("xmlPath", "/" + signDirPath + "/Signature.xml");
		map.put("time", time);
		ZipInputStream zis = zipFile.getInputStream(header);
		try {
			MessageDigest messageDigest;
			try {
				messageDigest = MessageDigest.getInstance("SM3", BouncyCastleProvider.PROVIDER_NAME);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			int len = -1;
			byte[] buff = new byte[4096];
			while ((len = zis.read(buff)) != -1) {
				messageDigest.update(buff, 0, len);
			}
			byte[] hash = messageDigest.digest();

			// sign receives the raw 32-byte SM3 hash of Signature.xml and the map with the keys
			// "xmlPath" and "time".
			byte[] signdata = sign(hash, map);

			return signdata;
		} finally {
			if (zis != null) {
				zis.close();
			}
		}
	}

	@Override
	public byte[] getSignData(byte[] toSignData) {
		throw new RuntimeException("SignatureInterByGB -> getSignData 未实现");
	}

	@Override
	public byte[] createDatFile(byte[] toSignData, byte[] signData, String signDirPath) throws IOException {
		throw new RuntimeException("SignatureInterByGB -> createDatFile 未实现");
	}

	/**
	 * Subclasses turn the hash into the final signed bytes; the map always carries "xmlPath" and
	 * "time" as set in getToSignData.
	 */
	public abstract byte[] sign(byte[] hash, Map<String, Object> map);
}
