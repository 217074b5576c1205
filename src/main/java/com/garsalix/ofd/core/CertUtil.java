/*
 * Builds a self-signed X.509 v3 certificate for an SM2 key pair. Subject and issuer share one
 * fixed name, the serial number is the current millisecond time, and the TBS part is signed with
 * the same key pair through SM2.sign. The result is assembled by hand as the DER sequence of the
 * TBS certificate, the algorithm identifier and the signature bit string.
 */
package com.garsalix.ofd.core;

import com.garsalix.encrypt.SM2;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

/**
 * 为SM2密钥对生成自签名证书（SM3withSM2）
 */
public class CertUtil {

	private static final String ISSUER = "CN=OFD Seal,O=GarsaLix";

	/**
	 * Ten 365-day years in milliseconds, with leap days ignored: 315,360,000,000; the L suffix
	 * keeps the product in long, where int would overflow.
	 */
	private static final long VALIDITY = 10L * 365 * 24 * 60 * 60 * 1000;

	/**
	 * 返回DER编码的X.509证书
	 */
	public static byte[] buildCert(AsymmetricCipherKeyPair keyPair) throws IOException {
		ECPublicKeyParameters publicKey = (ECPublicKeyParameters) keyPair.getPublic();
		AlgorithmIdentifier signAlgorithm = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
		// Two certificates built in the same millisecond get equal serial numbers.
		generator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
		generator.setIssuer(new X500Name(ISSUER));
		generator.setSubject(new X500Name(ISSUER));
		// Validity starts one minute back, so a checker whose clock runs slightly behind still
		// sees the certificate as valid.
		generator.setStartDate(new Time(new Date(now - 60 * 1000)));
		generator.setEndDate(new Time(new Date(now + VALIDITY)));
		generator.setSignature(signAlgorithm);
		// getEncoded(false) gives the 65-byte uncompressed point, 0x04 followed by X and Y.
		generator.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(
				new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new ASN1ObjectIdentifier("1.2.156.10197.1.301")),
				publicKey.getQ().getEncoded(false)));
		TBSCertificate tbsCertificate = generator.generateTBSCertificate();

		ASN1EncodableVector cert = new ASN1EncodableVector();
		cert.add(tbsCertificate);
		cert.add(signAlgorithm);
		// getInstance is used only for its sign method; the signature comes from the keyPair
		// passed in, not from the shared instance's key.
		cert.add(new DERBitString(SM2.getInstance().sign(keyPair, tbsCertificate.getEncoded())));
		return new DERSequence(cert).getEncoded();
	}
}
