/*
 * Computes the SM3 digest that comes before SM2 signing. First it builds Z = SM3(ENTL || ID || a
 * || b || Gx || Gy || Px || Py) from the curve constants and the certificate's public key, then it
 * returns SM3(Z || msg). One SM3Digest is reused for both hashes, since doFinal resets it.
 */
package com.garsalix.encrypt;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2签名预处理：SM3(Z||M)，Z由证书的SM2公钥与默认用户ID计算
 */
public class SM3withZ {

	private static final byte[] USER_ID = "1234567812345678".getBytes();

	public static byte[] sm3WithZ(X509CertificateStructure cert, byte[] msg) throws IOException {
		X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
		// The certificate's public key bits must hold an encoded point on sm2p256v1, or
		// decodePoint throws.
		ECPoint pub = curve.getCurve().decodePoint(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
		SM3Digest digest = new SM3Digest();
		// ENTL is the ID length in bits as two big-endian bytes: 16 bytes give 128, written as
		// 0x00 then 0x80.
		int bits = USER_ID.length * 8;
		digest.update((byte) (bits >> 8));
		digest.update((byte) bits);
		digest.update(USER_ID, 0, USER_ID.length);
		update(digest, curve.getCurve().getA().toBigInteger());
		update(digest, curve.getCurve().getB().toBigInteger());
		update(digest, curve.getG().getAffineXCoord().toBigInteger());
		update(digest, curve.getG().getAffineYCoord().toBigInteger());
		update(digest, pub.getAffineXCoord().toBigInteger());
		update(digest, pub.getAffineYCoord().toBigInteger());
		byte[] z = new byte[digest.getDigestSize()];
		digest.doFinal(z, 0);

		digest.update(z, 0, z.length);
		digest.update(msg, 0, msg.length);
		byte[] md = new byte[digest.getDigestSize()];
		digest.doFinal(md, 0);
		return md;
	}

	// 32字节大端整数
	private static void update(SM3Digest digest, BigInteger value) {
		// toByteArray may add a leading 0x00 sign byte (33 bytes) or be shorter than 32; copying
		// at most the last 32 bytes right-aligned drops that byte and left-pads with zeros.
		byte[] b = value.toByteArray();
		byte[] buff = new byte[32];
		int len = Math.min(b.length, 32);
		System.arraycopy(b, b.length - len, buff, 32 - len, len);
		digest.update(buff, 0, 32);
	}
}
