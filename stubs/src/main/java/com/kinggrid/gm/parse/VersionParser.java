/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.parse;

import com.kinggrid.gm.ses.SesVersion;
import com.kinggrid.gm.ses.v2.SesSignatureV2;
import com.kinggrid.gm.ses.v4.SesSignature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;

public final class VersionParser {

	private VersionParser() {
	}

	/**
	 * Tells the layout of an SES_Signature by its outer shape and parses it:
	 * v2 is SEQ{SEQ toSign, BIT STRING signature}; v4 is SEQ{SEQ toSign, OCTET STRING cert,
	 * OID algorithm, BIT STRING signature[, timestamp]}. Data of neither shape (or not DER at all)
	 * gives a holder with no version. Data of one of the shapes whose inner parts are malformed
	 * throws {@link com.kinggrid.gm.verify.exception.BizVerifyExcption}.
	 */
	public static SesVersionHolder parseSesSignatureVersion(byte[] data) {
		ASN1Sequence seq = null;
		if (data != null) {
			try {
				ASN1Primitive primitive = ASN1Primitive.fromByteArray(data);
				if (primitive instanceof ASN1Sequence) {
					seq = (ASN1Sequence) primitive;
				}
			} catch (Exception e) {
				seq = null;
			}
		}
		if (seq == null || seq.size() < 2 || !(seq.getObjectAt(0) instanceof ASN1Sequence)) {
			return new SesVersionHolder(null, null);
		}
		int size = seq.size();
		if (size == 2 && seq.getObjectAt(1) instanceof DERBitString) {
			return new SesVersionHolder(SesVersion.v2, SesSignatureV2.getInstance(seq));
		}
		if ((size == 4 || size == 5)
				&& seq.getObjectAt(1) instanceof ASN1OctetString
				&& seq.getObjectAt(2) instanceof ASN1ObjectIdentifier
				&& seq.getObjectAt(3) instanceof DERBitString) {
			return new SesVersionHolder(SesVersion.v4, SesSignature.getInstance(seq));
		}
		return new SesVersionHolder(null, null);
	}
}
