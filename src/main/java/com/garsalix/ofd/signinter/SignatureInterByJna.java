/*
 * Signs through the Jna wrapper and carries state between interface calls in instance fields.
 * getSignMethod and getDigestMethod fetch and store the method names, getDigestData digests an
 * entry with the stored digest method, and getToSignData only stores the time. createDatFile then
 * passes the seal ID, the Signature.xml path, the stored digest, the sign method and the time to
 * jna.sign. Those calls must come before createDatFile, or null values are passed on.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.kgcore.SealInformation;
import com.garsalix.ofd.core.Jna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 通过Jna生成签名
 * 
 */
public class SignatureInterByJna extends SignatureInterBase implements SignatureInter {

	private Jna jna = new Jna();

	/**
	 * The no-argument constructor keeps seal ID "1" and leaves pinCode null.
	 */
	private String sealId = "1";

	private byte[] digestData;

	private String signatureMethod;

	private String digestMethod;

	private String pinCode;

	private String time;

	public SignatureInterByJna(String sealId, String pinCode) {
		this.sealId = sealId;
		this.pinCode = pinCode;
	}

	public SignatureInterByJna() {
	}

	@Override
	public SealInformation getSeal() {
		// Only the image bytes returned by jna.getSeal are filled in.
		byte[] seal = jna.getSeal(sealId);
		SealInformation sealInformation = new SealInformation();
		sealInformation.setImgValue(seal);
		return sealInformation;
	}

	@Override
	public X509CertificateStructure getCer() throws IOException {
		return null; // 不需要
	}

	@Override
	public String getSignMethod() {
		signatureMethod = jna.getSignMethod();
		return signatureMethod;
	}

	@Override
	public String getDigestMethod() {
		digestMethod = jna.getDigestMethod();
		return digestMethod;
	}

	@Override
	public byte[] getDigestData(ZipInputStream zis) throws IOException {

		try {
			// 读取完整内容，available()不代表剩余总长度
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int len;
			while ((len = zis.read(b)) != -1) {
				baos.write(b, 0, len);
			}
			// digestMethod is null unless getDigestMethod was called earlier on this instance.
			digestData = jna.digest(baos.toByteArray(), digestMethod);
		} finally {
			close(zis);
		}
		return digestData;
	}

	@Override
	public byte[] getToSignData(String signDirPath, ZipFile zipFile, String time) {
		// 无须传送
		this.time = time;
		// Returns null; the stored time is used later by createDatFile.
		return null;
	}

	@Override
	public byte[] getSignData(byte[] toSignData) {
		// 无需
		return null;
	}

	@Override
	public byte[] createDatFile(byte[] toSignData, byte[] signData, String signDirPath) throws IOException {

		// toSignData and signData are ignored. With signDirPath "Doc_0/Signs/Sign_0", the path
		// passed is "Doc_0/Signs/Sign_0/Signature.xml", with no leading slash.
		byte[] signedValue = jna.sign(sealId, signDirPath + "/Signature.xml", digestData, signatureMethod, time);
		return signedValue;
	}

	public boolean verifyPin() {
		boolean flag = jna.verifyPin(pinCode);
		return flag;
	}

}
