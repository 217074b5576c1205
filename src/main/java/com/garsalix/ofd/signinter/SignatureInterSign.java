/*
 * Fixes the signature and digest identifiers for SM2 with SM3 and computes SM3 digests of archive
 * entries. It builds neither the certificate structure, the to-sign data nor the signature file:
 * getCer, getToSignData and createDatFile return null. Subclasses supply the raw certificate
 * through getCert.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.encrypt.KGSM3Digest;

import java.io.IOException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

public abstract class SignatureInterSign extends SignatureInterBase {

	/**
	 * Raw certificate bytes, separate from getCer, which returns null in this class.
	 */
	abstract public byte[] getCert();

	@Override
	public X509CertificateStructure getCer() throws IOException {
		return null;
	}

	@Override
	public String getSignMethod() {
		return "1.2.156.10197.1.501";//"SM2WithSM3";
	}

	@Override
	public String getDigestMethod() {
		return "1.2.156.10197.1.401";//"SM3";
	}

	@Override
	public byte[] getDigestData(ZipInputStream zis) throws IOException {
		return KGSM3Digest.getSm3Digest(zis);
	}

	@Override
	public byte[] getToSignData(String signDirPath, ZipFile zipFile,
			String time) throws IOException, ZipException {
		return null;
	}

	@Override
	public byte[] createDatFile(byte[] toSignData, byte[] signData,
			String signDirPath) throws IOException {
		return null;
	}

}
