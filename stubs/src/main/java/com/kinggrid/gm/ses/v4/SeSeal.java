/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.ses.v4;

import com.kinggrid.gm.verify.SignatureVerifier;
import com.kinggrid.gm.verify.exception.BizVerifyExcption;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;

/**
 * GB/T 38540 SESeal: SEQ{SES_SealInfo, OCTET STRING cert, OID signatureAlgorithm,
 * BIT STRING signedValue}. The project's seal builder (BuildZWSealData) signs DER(SES_SealInfo);
 * GB/T 38540 has DER(SEQ{SES_SealInfo, cert, signatureAlgorithm}) signed. Either is accepted.
 */
public class SeSeal {

	private final ASN1Sequence sealInfo;
	private final byte[] cert;
	private final ASN1ObjectIdentifier signatureAlgorithm;
	private byte[] signedValue;

	private SeSeal(ASN1Sequence sealInfo, byte[] cert, ASN1ObjectIdentifier signatureAlgorithm,
			byte[] signedValue) {
		this.sealInfo = sealInfo;
		this.cert = cert;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signedValue = signedValue;
	}

	static SeSeal getInstance(Object obj) {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(obj);
			if (seq.size() != 4) {
				throw new IllegalArgumentException("SESeal has " + seq.size() + " elements");
			}
			return new SeSeal(ASN1Sequence.getInstance(seq.getObjectAt(0)),
					ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets(),
					ASN1ObjectIdentifier.getInstance(seq.getObjectAt(2)),
					DERBitString.getInstance(seq.getObjectAt(3)).getBytes());
		} catch (IllegalArgumentException e) {
			throw new BizVerifyExcption("电子印章数据格式错误：" + e.getMessage(), e);
		}
	}

	/**
	 * The maker's signature value on the seal.
	 */
	public byte[] getSignedValue() {
		return signedValue;
	}

	public void setSignedValue(byte[] signedValue) {
		this.signedValue = signedValue;
	}

	/**
	 * Checks the maker's signature on the seal with the certificate the seal holds; as the
	 * project's seal builder and VerifyBeforeSign have it, the signed content is DER(sealInfo).
	 */
	void verify() {
		byte[] sealInfoDer;
		try {
			sealInfoDer = sealInfo.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new BizVerifyExcption("电子印章数据格式错误", e);
		}
		if (!SignatureVerifier.verify(cert, signatureAlgorithm.getId(), sealInfoDer, signedValue)) {
			throw new BizVerifyExcption("验证电子印章失败：制章者对印章的签名值无效");
		}
	}
}
