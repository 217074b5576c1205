/*
 * Signs and verifies with SM2 on the sm2p256v1 curve through Bouncy Castle's SM2Signer.
 * getInstance builds one shared instance holding a freshly generated key pair, which Sign and the
 * two-argument Verify use with Base64 text. sign works with any key pair and returns the DER
 * signature. The three-argument Verify checks a raw 64-byte r||s value against a raw 64-byte
 * public key.
 */
package com.garsalix.encrypt;

import com.garsalix.ofd.utils.Asn1Utils;

import java.io.IOException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;

/**
 * SM2签名与验签（sm2p256v1曲线，SM3withSM2，默认用户ID）
 */
public class SM2 {

	private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
			SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

	private static SM2 instance;

	public final ECKeyPairGenerator ecc_key_pair_generator = new ECKeyPairGenerator();

	// 进程内DigitSign/VerifySign使用的密钥对
	private AsymmetricCipherKeyPair keyPair;

	public SM2() {
		// Each instance gets its own generator, seeded with a new SecureRandom over the sm2p256v1
		// domain.
		ecc_key_pair_generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
	}

	public SM2(boolean sm2) {
		this();
	}

	/**
	 * Being synchronized, concurrent first calls cannot each create and keep a different key pair.
	 */
	public static synchronized SM2 getInstance() {
		if (instance == null) {
			instance = new SM2();
			instance.keyPair = instance.ecc_key_pair_generator.generateKeyPair();
		}
		return instance;
	}

	/**
	 * 用进程密钥签名，返回DER签名值的Base64
	 */
	public String Sign(byte[] data) {
		// The DER signature is encoded with the default Base64 table, the same table the
		// two-argument Verify decodes with.
		return new KGBase64().encode(sign(keyPair, data));
	}

	/**
	 * 用进程密钥验证Sign的结果
	 */
	public boolean Verify(byte[] data, String signData) {
		byte[] sig = new KGBase64().decode(signData);
		// decode returns null only for null text, and that case yields false instead of an
		// exception.
		return sig != null && verify(keyPair.getPublic(), data, sig);
	}

	/**
	 * SM3withSM2签名，返回DER编码的r,s
	 */
	public byte[] sign(AsymmetricCipherKeyPair keyPair, byte[] msg) {
		SM2Signer signer = new SM2Signer();
		signer.init(true, new ParametersWithRandom(keyPair.getPrivate(), new SecureRandom()));
		signer.update(msg, 0, msg.length);
		try {
			return signer.generateSignature();
		} catch (CryptoException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 验证64字节签名值(r||s)，公钥为64字节(X||Y)
	 */
	public boolean Verify(byte[] msg, byte[] signData, byte[] publicKey) {
		// Builds the 65-byte uncompressed point, 0x04 followed by X and Y; a publicKey shorter
		// than 64 bytes makes arraycopy throw.
		byte[] point = new byte[65];
		point[0] = 0x04;
		System.arraycopy(publicKey, 0, point, 1, 64);
		ECPublicKeyParameters pub = new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(point), DOMAIN);
		try {
			// The 64-byte value goes through Asn1Utils.sigData64bit2Ans1 before verifySignature,
			// which takes DER; an IOException from that step returns false.
			return verify(pub, msg, Asn1Utils.sigData64bit2Ans1(signData));
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean verify(CipherParameters publicKey, byte[] msg, byte[] derSig) {
		SM2Signer signer = new SM2Signer();
		// false selects verify mode; with no user ID given, SM2Signer uses its default ID when
		// computing Z.
		signer.init(false, publicKey);
		signer.update(msg, 0, msg.length);
		return signer.verifySignature(derSig);
	}
}
