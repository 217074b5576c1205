/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.ses.v2;

import com.kinggrid.gm.verify.SignatureVerifier;
import com.kinggrid.gm.verify.exception.BizVerifyExcption;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * GM/T 0031 SESeal: SEQ{SES_SealInfo, SES_SignInfo}. The maker signed
 * DER(SEQ{SES_SealInfo, OCTET STRING cert, OID signatureAlgorithm}).
 */
public class SeSeal {

	private final ASN1Sequence sealInfo;
	private final SesSignInfo signInfo;

	private SeSeal(ASN1Sequence sealInfo, SesSignInfo signInfo) {
		this.sealInfo = sealInfo;
		this.signInfo = signInfo;
	}

	static SeSeal getInstance(Object obj) {
		ASN1Sequence seq;
		ASN1Sequence sealInfo;
		try {
			seq = ASN1Sequence.getInstance(obj);
			if (seq.size() != 2) {
				throw new IllegalArgumentException("SESeal has " + seq.size() + " elements");
			}
			sealInfo = ASN1Sequence.getInstance(seq.getObjectAt(0));
		} catch (IllegalArgumentException e) {
			throw new BizVerifyExcption("电子印章数据格式错误：" + e.getMessage(), e);
		}
		return new SeSeal(sealInfo, SesSignInfo.getInstance(seq.getObjectAt(1)));
	}

	public SesSignInfo getSignInfo() {
		return signInfo;
	}

	/**
	 * Checks the maker's signature on the seal with the certificate the seal holds.
	 */
	void verify() {
		byte[] signed;
		try {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(sealInfo);
			v.add(new DEROctetString(signInfo.getCert()));
			v.add(signInfo.getSignatureAlgorithm());
			signed = new DERSequence(v).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new BizVerifyExcption("电子印章数据格式错误", e);
		}
		if (!SignatureVerifier.verify(signInfo.getCert(), signInfo.getSignatureAlgorithm().getId(),
				signed, signInfo.getSignData())) {
			throw new BizVerifyExcption("验证电子印章失败：制章者对印章的签名值无效");
		}
	}
}
