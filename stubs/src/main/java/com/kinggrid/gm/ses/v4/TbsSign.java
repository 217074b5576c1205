/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.ses.v4;

import com.kinggrid.gm.verify.exception.BizVerifyExcption;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;

/**
 * GB/T 38540 TBS_Sign: SEQ{INTEGER version, SESeal eseal, GeneralizedTime timeInfo,
 * BIT STRING dataHash, IA5String propertyInfo}. The DER bytes it was read from are kept, since
 * they are what the signer signed.
 */
public class TbsSign {

	private final byte[] encoded;
	private final SeSeal seSeal;
	private final byte[] dataHash;

	private TbsSign(byte[] encoded, SeSeal seSeal, byte[] dataHash) {
		this.encoded = encoded;
		this.seSeal = seSeal;
		this.dataHash = dataHash;
	}

	static TbsSign getInstance(Object obj) {
		ASN1Sequence seq;
		byte[] encoded;
		byte[] dataHash;
		try {
			seq = ASN1Sequence.getInstance(obj);
			if (seq.size() != 5) {
				throw new IllegalArgumentException("TBS_Sign has " + seq.size() + " elements");
			}
			ASN1Integer.getInstance(seq.getObjectAt(0));
			ASN1GeneralizedTime.getInstance(seq.getObjectAt(2));
			dataHash = DERBitString.getInstance(seq.getObjectAt(3)).getBytes();
			DERIA5String.getInstance(seq.getObjectAt(4));
			encoded = seq.getEncoded(ASN1Encoding.DER);
		} catch (IllegalArgumentException e) {
			throw new BizVerifyExcption("签名数据格式错误：" + e.getMessage(), e);
		} catch (IOException e) {
			throw new BizVerifyExcption("签名数据格式错误", e);
		}
		return new TbsSign(encoded, SeSeal.getInstance(seq.getObjectAt(1)), dataHash);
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
}
