/*
 * Builds the data to sign and the final signature structure for a seal from an in-memory Base64
 * certificate, but does no signing itself. getToSignData hashes the package's Signature.xml with
 * the chosen hash and wraps the hash in an ASN.1 sequence chosen by sealType and the base-class
 * version value. getSignData returns its input unchanged. createDatFile parses the to-sign bytes
 * back and combines them with a signature into the encoded signature file.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.KGSM3Digest;
import com.garsalix.ofd.core.GMSesSignature;
import com.garsalix.ofd.core.SesSignature;
import com.garsalix.ofd.core.ZWSesSignature;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.executes.OfdElectronicSeal4KG;
import com.garsalix.ofd.utils.Asn1Utils;

import java.io.IOException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 基于内存数据的签章接口实现
 */

public class SignatureInterByKey extends SignatureInterBase implements
		SignatureInter {
	/**
	 * Base64 text of the signer's X.509 certificate; it is decoded again on every use, so it must
	 * be set before getCer, createDatFile or the GM pre-version-4 path of getToSignData.
	 */
	private String cer;
	/**
	 * Only SM3 and SHA1 are handled below; any other value makes the name getters and digests
	 * return null.
	 */
	private KGHashType hashType = KGHashType.HASH_TYPE_SM3;
	/**
	 * Selects the structure layout: "GM", or "GB" and "GMV4", which share one layout;
	 * getToSignData rejects other values.
	 */
	private String sealType = "GM";

	public SignatureInterByKey(String cer, OfdElectronicSeal4KG ofdElectronicSeal4KG) {
		this.cer = cer;
		this.ofdElectronicSeal4KG = ofdElectronicSeal4KG;
	}

	public SignatureInterByKey() {
	}

	/**
	 * 获取签章公钥证书
	 */
	@Override
	public X509CertificateStructure getCer() throws IOException {
		KGBase64 base64 = new KGBase64();
		byte[] cerData = base64.decode(cer);
		// A certificate whose top-level object is not a sequence fails here with
		// ClassCastException.
		ASN1Sequence cerSequence = (ASN1Sequence) ASN1Primitive.fromByteArray(cerData);
		X509CertificateStructure cert = new X509CertificateStructure(
				cerSequence);
		return cert;
	}

	/**
	 * 获取签名算法名称
	 */
	@Override
	public String getSignMethod() {
		String signMethod = null;
		if (this.hashType == KGHashType.HASH_TYPE_SM3) {
			signMethod = "1.2.156.10197.1.501";// "SM2WithSM3";
		} else if (this.hashType == KGHashType.HASH_TYPE_SHA1) {
			signMethod = "SHA1WithRSA";
		}
		return signMethod;
	}

	/**
	 * 获取摘要算法名称
	 */
	@Override
	public String getDigestMethod() {
		String digestMethod = null;
		if (this.hashType == KGHashType.HASH_TYPE_SM3) {
			digestMethod = "1.2.156.10197.1.401";// "SM3";
		} else if (this.hashType == KGHashType.HASH_TYPE_SHA1) {
			digestMethod = "SHA1";
		}
		return digestMethod;
	}

	/**
	 * 获取摘要数据(对指定文件进行摘要的摘要)
	 */
	@Override
	public byte[] getDigestData(ZipInputStream zis) throws IOException {
		byte[] digestData = null;
		if (this.hashType == KGHashType.HASH_TYPE_SM3) {
			digestData = KGSM3Digest.getSm3Digest(zis);
		} else if (this.hashType == KGHashType.HASH_TYPE_SHA1) {
			digestData = getSHA1HashData(zis);
		}
		return digestData;
	}

	/**
	 * 获取待签名数据
	 */
	@Override
	public byte[] getToSignData(String signDirPath, ZipFile zipFile,
			String timeInfo) throws IOException, ZipException {
		// The hash covers only the Signature.xml entry under signDirPath, so that entry must exist
		// in the archive.
		ZipInputStream signatureXmlInStream = zipFile.getInputStream(zipFile
				.getFileHeader(signDirPath + "/" + "Signature.xml"));
		byte[] dataHash = null;
		if (this.hashType == KGHashType.HASH_TYPE_SM3) {
			dataHash = KGSM3Digest.getSm3Digest(signatureXmlInStream);
		} else if (this.hashType == KGHashType.HASH_TYPE_SHA1) {
			dataHash = getSHA1HashData(signatureXmlInStream);
		}
		byte[] toSignData = null;
		// The same location rooted with a slash, e.g. signDirPath "Doc_0/Signs/Sign_0" gives
		// "/Doc_0/Signs/Sign_0/Signature.xml".
		String propertyPath = "/" + signDirPath + "/" + "Signature.xml";
		if ("GM".equals(this.sealType)) {
			DERSequence derSequence = null;

			// A base-class version value of "4" picks the SesSignature layout; any other value
			// picks the GM layout, which also takes the decoded certificate and hash type and
			// drops the first two characters of timeInfo.
			if(localversion.get().equals("4")){
				derSequence = SesSignature.getToSignData(local.get(), timeInfo, dataHash, propertyPath);
			}else{
				KGBase64 base64 = new KGBase64();
				derSequence = GMSesSignature.getGMToSignData(local.get(),
						timeInfo.substring(2), dataHash, propertyPath,
						base64.decode(cer), this.hashType);
			}
			toSignData = derSequence.getEncoded();
		} else if("GB".equals(this.sealType)||"GMV4".equals(this.sealType)) {
			DERSequence derSequence = ZWSesSignature.getZWToSignData(
					local.get(), timeInfo, dataHash, propertyPath);
			toSignData = derSequence.getEncoded();
		} else {
			throw new RuntimeException("不支持该种印章类型:" + this.sealType);
		}
		return toSignData;
	}

	/**
	 * 获取签名结果
	 */
	@Override
	public byte[] getSignData(byte[] toSignData) {
		// No signing happens here: the to-sign bytes come back exactly as given.
		return toSignData;
	}

	/**
	 * 生成条带文件
	 */
	@Override
	public byte[] createDatFile(byte[] toSignData, byte[] signData,
			String signDirPath) throws IOException {
		// A 64-byte signature is run through Asn1Utils.sigData64bit2Ans1 first; signatures of any
		// other length are embedded as passed.
		if (signData.length == 64) {
			signData = Asn1Utils.sigData64bit2Ans1(signData);
		}
		byte[] datFileData = null;
		if ("GM".equals(this.sealType)) {
			DLSequence dlSequence = (DLSequence) ASN1Primitive.fromByteArray(toSignData);
			DERSequence sequence = null;
			KGBase64 base64 = new KGBase64();
			// The version is read from the first element of the parsed to-sign sequence, so it
			// follows the layout getToSignData chose; "4" adds the certificate and, when
			// timeStampInter is set, a timestamp over the signature.
			String ver = ((ASN1Integer) dlSequence.getObjectAt(0)).toString();
			if(ver.equals("4")){//版本号判断
				byte[] timestamp=null;
				if(timeStampInter!=null){
					timestamp=timeStampInter.getTimeStamp(signData);
				}
				sequence = SesSignature.getSesSignature(dlSequence, base64.decode(cer), signData, timestamp);
			}else{
				sequence = GMSesSignature.getGMSesSignature(dlSequence, signData);
			}
			datFileData = sequence.getEncoded();
		} else if("GB".equals(this.sealType)||"GMV4".equals(this.sealType)) {
			DLSequence dlSequence = (DLSequence) ASN1Primitive.fromByteArray(toSignData);
			KGBase64 base64 = new KGBase64();
			DERSequence sesSignature = ZWSesSignature.getZWSesSignature(
					dlSequence, base64.decode(cer), signData);
			datFileData = sesSignature.getEncoded();
		}
		return datFileData;
	}

	/**
	 * 设置hash算法
	 */
	public void setHashType(KGHashType hashType) {
		this.hashType = hashType;
	}

	/**
	 * 获取hash算法
	 */
	public KGHashType getHashType() {
		return this.hashType;
	}

	public void setCer(String cer) {
		this.cer = cer;
	}

	/**
	 * @param sealType the sealType to set
	 */
	public void setSealType(String sealType) {
		this.sealType = sealType;
	}

	/**
	 * @return the sealType
	 */
	public String getSealType() {
		return sealType;
	}

}
