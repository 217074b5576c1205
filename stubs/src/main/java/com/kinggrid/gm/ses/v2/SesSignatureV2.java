/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.ses.v2;

import com.kinggrid.gm.verify.SignatureVerifier;
import com.kinggrid.gm.verify.exception.BizVerifyExcption;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;

/**
 * GM/T 0031 SES_Signature: SEQ{TBS_Sign toSign, BIT STRING signature}.
 */
public class SesSignatureV2 {

	private final TbsSign toSign;
	private byte[] signature;

	private SesSignatureV2(TbsSign toSign, byte[] signature) {
		this.toSign = toSign;
		this.signature = signature;
	}

	/**
	 * Reads an SES_Signature of this layout (an ASN1Sequence or its DER bytes).
	 *
	 * @throws BizVerifyExcption when the data is not of this layout
	 */
	public static SesSignatureV2 getInstance(Object obj) {
		ASN1Sequence seq;
		byte[] signature;
		try {
			seq = ASN1Sequence.getInstance(obj);
			if (seq.size() != 2) {
				throw new IllegalArgumentException("SES_Signature has " + seq.size() + " elements");
			}
			signature = DERBitString.getInstance(seq.getObjectAt(1)).getBytes();
		} catch (IllegalArgumentException e) {
			throw new BizVerifyExcption("签名数据格式错误：" + e.getMessage(), e);
		}
		return new SesSignatureV2(TbsSign.getInstance(seq.getObjectAt(0)), signature);
	}

	public TbsSign getToSign() {
		return toSign;
	}

	/**
	 * The signer's signature value over DER(TBS_Sign).
	 */
	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * Verifies the signature: the TBS_Sign dataHash equals the digest, the signer's signature over
	 * DER(TBS_Sign) verifies with the signer certificate in TBS_Sign, and the maker's signature on
	 * the seal verifies with the certificate in the seal.
	 *
	 * @param digest the digest of the signed document data
	 * @param verifyTime, signerIssuer, sealIssuer, crl: the callers pass null; not checked here
	 * @throws BizVerifyExcption when any check fails
	 */
	public void verify(byte[] digest, Date verifyTime, X509Certificate signerIssuer,
			X509Certificate sealIssuer, X509CRL crl) {
		SignatureVerifier.checkDigest(toSign.getDataHash(), digest);
		if (!SignatureVerifier.verify(toSign.getCert(), toSign.getSignatureAlgorithm().getId(),
				toSign.getEncoded(), signature)) {
			throw new BizVerifyExcption("验证电子签章失败：签章人的签名值无效");
		}
		toSign.getSeSeal().verify();
	}
}
