/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.ses.v4;

import com.kinggrid.gm.verify.SignatureVerifier;
import com.kinggrid.gm.verify.exception.BizVerifyExcption;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;

/**
 * GB/T 38540 SES_Signature: SEQ{TBS_Sign toSign, OCTET STRING cert, OID signatureAlgorithm,
 * BIT STRING signature[, timeStamp]}. The time stamp is accepted as an untagged BIT STRING (as
 * this project writes it) or tagged [0]; it is not checked.
 */
public class SesSignature {

	private final TbsSign toSign;
	private final byte[] cert;
	private final ASN1ObjectIdentifier signatureAlgorithm;
	private byte[] signature;

	private SesSignature(TbsSign toSign, byte[] cert, ASN1ObjectIdentifier signatureAlgorithm,
			byte[] signature) {
		this.toSign = toSign;
		this.cert = cert;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signature = signature;
	}

	/**
	 * Reads an SES_Signature of this layout (an ASN1Sequence or its DER bytes).
	 *
	 * @throws BizVerifyExcption when the data is not of this layout
	 */
	public static SesSignature getInstance(Object obj) {
		ASN1Sequence seq;
		byte[] cert;
		ASN1ObjectIdentifier algorithm;
		byte[] signature;
		try {
			seq = ASN1Sequence.getInstance(obj);
			if (seq.size() != 4 && seq.size() != 5) {
				throw new IllegalArgumentException("SES_Signature has " + seq.size() + " elements");
			}
			cert = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();
			algorithm = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(2));
			signature = DERBitString.getInstance(seq.getObjectAt(3)).getBytes();
			if (seq.size() == 5) {
				ASN1Encodable timeStamp = seq.getObjectAt(4);
				if (!(timeStamp instanceof DERBitString)
						&& !(timeStamp instanceof ASN1TaggedObject && ((ASN1TaggedObject) timeStamp).getTagNo() == 0)) {
					throw new IllegalArgumentException("unexpected timeStamp element");
				}
			}
		} catch (IllegalArgumentException e) {
			throw new BizVerifyExcption("签名数据格式错误：" + e.getMessage(), e);
		}
		return new SesSignature(TbsSign.getInstance(seq.getObjectAt(0)), cert, algorithm, signature);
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
	 * DER(TBS_Sign) verifies with the cert field, and the maker's signature on the seal verifies
	 * with the certificate in the seal.
	 *
	 * @param digest the digest of the signed document data
	 * @param verifyTime, signerIssuer, sealIssuer, crl: the callers pass null; not checked here
	 * @throws BizVerifyExcption when any check fails
	 */
	public void verify(byte[] digest, Date verifyTime, X509Certificate signerIssuer,
			X509Certificate sealIssuer, X509CRL crl) {
		SignatureVerifier.checkDigest(toSign.getDataHash(), digest);
		if (!SignatureVerifier.verify(cert, signatureAlgorithm.getId(), toSign.getEncoded(), signature)) {
			throw new BizVerifyExcption("验证电子签章失败：签章人的签名值无效");
		}
		toSign.getSeSeal().verify();
	}
}
