/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.ses.v2;

import com.kinggrid.gm.verify.exception.BizVerifyExcption;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;

/**
 * GM/T 0031 TBS_Sign: SEQ{INTEGER version, SESeal eseal, BIT STRING timeInfo, BIT STRING dataHash,
 * IA5String propertyInfo, OCTET STRING cert, OID signatureAlgorithm}. The DER bytes it was read
 * from are kept, since they are what the signer signed.
 */
public class TbsSign {

	private final byte[] encoded;
	private final SeSeal seSeal;
	private final byte[] dataHash;
	private final byte[] cert;
	private final ASN1ObjectIdentifier signatureAlgorithm;

	private TbsSign(byte[] encoded, SeSeal seSeal, byte[] dataHash, byte[] cert,
			ASN1ObjectIdentifier signatureAlgorithm) {
		this.encoded = encoded;
		this.seSeal = seSeal;
		this.dataHash = dataHash;
		this.cert = cert;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	static TbsSign getInstance(Object obj) {
		ASN1Sequence seq;
		byte[] encoded;
		byte[] dataHash;
		byte[] cert;
		ASN1ObjectIdentifier algorithm;
		try {
			seq = ASN1Sequence.getInstance(obj);
			if (seq.size() != 7) {
				throw new IllegalArgumentException("TBS_Sign has " + seq.size() + " elements");
			}
			ASN1Integer.getInstance(seq.getObjectAt(0));
			DERBitString.getInstance(seq.getObjectAt(2));
			dataHash = DERBitString.getInstance(seq.getObjectAt(3)).getBytes();
			DERIA5String.getInstance(seq.getObjectAt(4));
			cert = ASN1OctetString.getInstance(seq.getObjectAt(5)).getOctets();
			algorithm = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(6));
			encoded = seq.getEncoded(ASN1Encoding.DER);
		} catch (IllegalArgumentException e) {
			throw new BizVerifyExcption("签名数据格式错误：" + e.getMessage(), e);
		} catch (IOException e) {
			throw new BizVerifyExcption("签名数据格式错误", e);
		}
		return new TbsSign(encoded, SeSeal.getInstance(seq.getObjectAt(1)), dataHash, cert, algorithm);
	}

	public SeSeal getSeSeal() {
		return seSeal;
	}

	byte[] getEncoded() {
		return encoded;
	}

	byte[] getDataHash() {
		return dataHash;
	}

	byte[] getCert() {
		return cert;
	}

	ASN1ObjectIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
}
