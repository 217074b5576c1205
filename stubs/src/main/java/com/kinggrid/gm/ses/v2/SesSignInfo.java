/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.ses.v2;

import com.kinggrid.gm.verify.exception.BizVerifyExcption;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;

/**
 * GM/T 0031 SES_SignInfo: SEQ{OCTET STRING cert, OID signatureAlgorithm, BIT STRING signData},
 * the seal maker's signature on the seal.
 */
public class SesSignInfo {

	private final byte[] cert;
	private final ASN1ObjectIdentifier signatureAlgorithm;
	private byte[] signData;

	private SesSignInfo(byte[] cert, ASN1ObjectIdentifier signatureAlgorithm, byte[] signData) {
		this.cert = cert;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signData = signData;
	}

	static SesSignInfo getInstance(Object obj) {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(obj);
			if (seq.size() != 3) {
				throw new IllegalArgumentException("SES_SignInfo has " + seq.size() + " elements");
			}
			return new SesSignInfo(ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets(),
					ASN1ObjectIdentifier.getInstance(seq.getObjectAt(1)),
					DERBitString.getInstance(seq.getObjectAt(2)).getBytes());
		} catch (IllegalArgumentException e) {
			throw new BizVerifyExcption("电子印章签名信息格式错误：" + e.getMessage(), e);
		}
	}

	/**
	 * The maker's signature value on the seal.
	 */
	public byte[] getSignData() {
		return signData;
	}

	public void setSignData(byte[] signData) {
		this.signData = signData;
	}

	byte[] getCert() {
		return cert;
	}

	ASN1ObjectIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
}
