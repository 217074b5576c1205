/*
 * Builds the two DER structures of an electronic seal signature. getToSignData has TbsSign produce
 * the to-be-signed sequence from the seal, the time, the data hash and the property text.
 * getSesSignature wraps a signed sequence with the certificate, a fixed algorithm OID, the
 * signature and an optional timestamp.
 */
package com.garsalix.ofd.core;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;

/**
 * GB/T 38540（v4）签章数据
 */
public class SesSignature {

	private static final String SIGNATURE_ALGORITHM = "1.2.156.10197.1.501";

	/**
	 * 生成待签名的TBS_Sign，timeInfo为yyyyMMddHHmmssZ
	 */
	public static DERSequence getToSignData(byte[] eseal, String timeInfo, byte[] dataHash, String propertyInfo) {
		TbsSign tbsSign = new TbsSign(TbsSign.GB_VERSION, eseal, dataHash, propertyInfo);
		tbsSign.setTimeInfo(timeInfo);
		return tbsSign.buildGbASN1Sequence();
	}

	/**
	 * 生成SES_Signature：TBS_Sign、签章者证书、签名算法、签名值及可选的时间戳
	 */
	public static DERSequence getSesSignature(DLSequence toSign, byte[] cert, byte[] signature, byte[] timestamp)
			throws IOException {
		ASN1EncodableVector sesSignature = new ASN1EncodableVector();
		sesSignature.add(toSign);
		sesSignature.add(new DEROctetString(cert));
		sesSignature.add(new DERObjectIdentifier(SIGNATURE_ALGORITHM));
		sesSignature.add(new DERBitString(signature));
		// A null timestamp leaves out the last element, giving a four-element sequence.
		if (timestamp != null) {
			sesSignature.add(new DERBitString(timestamp));
		}
		return new DERSequence(sesSignature);
	}
}
