/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.verify;

import com.kinggrid.gm.verify.exception.BizVerifyExcption;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Signature checks shared by the v2 and v4 signature classes. The algorithm follows the
 * certificate's key: an EC (SM2) key is checked with SM3withSM2 and the default user ID
 * "1234567812345678", an RSA key with SHA1withRSA (SHA256withRSA when the algorithm OID says so).
 * Every failure is a {@link BizVerifyExcption}.
 */
public final class SignatureVerifier {

	private static final String SHA256_WITH_RSA = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();

	private SignatureVerifier() {
	}

	/**
	 * True when the signature verifies over the data with the certificate's key.
	 *
	 * @param certDer DER X.509 certificate
	 * @param algorithmOid the algorithm OID stored next to the signature (may be null)
	 * @param data the signed bytes
	 * @param signature for SM2 a DER SEQ{r, s} or the 64 bytes r||s; for RSA the raw value
	 */
	public static boolean verify(byte[] certDer, String algorithmOid, byte[] data, byte[] signature) {
		if (signature == null || signature.length == 0) {
			return false;
		}
		PublicKey key = publicKey(certDer);
		String name;
		byte[] value = signature;
		if (key instanceof RSAPublicKey) {
			name = SHA256_WITH_RSA.equals(algorithmOid) ? "SHA256withRSA" : "SHA1withRSA";
		} else {
			name = "SM3withSM2";
			if (value.length == 64) {
				value = rawToDer(value);
			}
		}
		try {
			Signature verifier = Signature.getInstance(name, BouncyCastleProvider.PROVIDER_NAME);
			verifier.initVerify(key);
			verifier.update(data);
			return verifier.verify(value);
		} catch (Exception e) {
			// a value that is not a signature at all (bad encoding) is a failed check
			return false;
		}
	}

	/**
	 * Throws unless the two digests are present and equal.
	 */
	public static void checkDigest(byte[] expected, byte[] actual) {
		if (expected == null || actual == null || !Arrays.equals(expected, actual)) {
			throw new BizVerifyExcption("验证电子签章失败：签名数据的杂凑值与文档不一致");
		}
	}

	public static Certificate certificate(byte[] certDer) {
		try {
			return Certificate.getInstance(certDer);
		} catch (Exception e) {
			throw new BizVerifyExcption("证书数据格式错误", e);
		}
	}

	private static PublicKey publicKey(byte[] certDer) {
		ensureProvider();
		SubjectPublicKeyInfo info = certificate(certDer).getSubjectPublicKeyInfo();
		String keyAlgorithm;
		if (X9ObjectIdentifiers.id_ecPublicKey.equals(info.getAlgorithm().getAlgorithm())) {
			keyAlgorithm = "EC";
		} else if (PKCSObjectIdentifiers.rsaEncryption.equals(info.getAlgorithm().getAlgorithm())) {
			keyAlgorithm = "RSA";
		} else {
			throw new BizVerifyExcption("不支持的证书公钥算法：" + info.getAlgorithm().getAlgorithm().getId());
		}
		try {
			KeyFactory factory = KeyFactory.getInstance(keyAlgorithm, BouncyCastleProvider.PROVIDER_NAME);
			return factory.generatePublic(new X509EncodedKeySpec(info.getEncoded(ASN1Encoding.DER)));
		} catch (Exception e) {
			throw new BizVerifyExcption("读取证书公钥失败", e);
		}
	}

	private static byte[] rawToDer(byte[] rs) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32))));
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64))));
		try {
			return new DERSequence(v).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw new BizVerifyExcption("签名值格式错误", e);
		}
	}

	/**
	 * Registers BouncyCastle under its usual name unless a provider of that name is present.
	 */
	public static void ensureProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
