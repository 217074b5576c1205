/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.ses;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * A detached CMS (PKCS#7) SignedData with SM3 digests and an SM2 signature, made in two steps:
 * {@link #getAttributeSet(byte[])} gives the signed attributes, whose DER the signer signs with
 * SM3withSM2; {@link #getPKCS7(byte[], byte[], byte[])} wraps certificate, attributes and
 * signature into a ContentInfo.
 */
public final class PKCS7SignData {

	private static final AlgorithmIdentifier SM3 = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
	private static final AlgorithmIdentifier SM3_WITH_SM2 = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);

	private PKCS7SignData() {
	}

	/**
	 * The signed attributes: contentType = data, messageDigest = the given SM3 digest of the
	 * content, signingTime = now. Its DER encoding (a SET) is what gets signed.
	 */
	public static ASN1Set getAttributeSet(byte[] sm3Digest) {
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(sm3Digest))));
		attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
		return new DERSet(attributes);
	}

	/**
	 * The DER ContentInfo{signedData} holding the certificate and one SignerInfo, without the
	 * content (detached).
	 *
	 * @param cert the signer's DER X.509 certificate
	 * @param attrs the DER of {@link #getAttributeSet(byte[])}, as signed
	 * @param sig the SM3withSM2 signature over attrs, DER SEQ{r, s} or 64 bytes r||s
	 */
	public static byte[] getPKCS7(byte[] cert, byte[] attrs, byte[] sig) throws IOException {
		Certificate certificate = Certificate.getInstance(cert);
		ASN1Set signedAttributes = ASN1Set.getInstance(attrs);
		byte[] signature = sig.length == 64 ? rawToDer(sig) : sig;

		SignerInfo signerInfo = new SignerInfo(
				new SignerIdentifier(new IssuerAndSerialNumber(certificate.getIssuer(),
						certificate.getSerialNumber().getValue())),
				SM3, signedAttributes, SM3_WITH_SM2, new DEROctetString(signature), null);
		SignedData signedData = new SignedData(new DERSet(SM3),
				new ContentInfo(CMSObjectIdentifiers.data, null),
				new DERSet(certificate), null, new DERSet(signerInfo));
		return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
	}

	private static byte[] rawToDer(byte[] rs) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32))));
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64))));
		return new DERSequence(v).getEncoded(ASN1Encoding.DER);
	}
}
