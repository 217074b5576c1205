/*
 * Signs locally with a freshly generated SM2 key pair and a certificate built for it, while the
 * rest of the flow comes from the server-based parent. getCer creates both and stores the
 * certificate in the inherited cer field. getSignData signs with that key, so getCer must run
 * first, and the signature matches only the latest getCer call.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.encrypt.SM2;
import com.garsalix.ofd.core.CertUtil;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.executes.OfdElectronicSeal4KG;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

// 没证书的签名接口
public class SignatureInterNoCert extends  SignatureInterByServer {
	/**
	 * Null until getCer runs; each getCer call replaces it.
	 */
	private AsymmetricCipherKeyPair keyPair;
	/**
	 * Shadows the parent's field: inherited methods keep reading the parent's value, which
	 * setHashType here does not change.
	 */
	private KGHashType hashType = KGHashType.HASH_TYPE_SM3;

	public SignatureInterNoCert(OfdElectronicSeal4KG ofdElectronicSeal4KG) {
		this.ofdElectronicSeal4KG = ofdElectronicSeal4KG;
	}
	public SignatureInterNoCert() {
	}
	
	/**
	 * 设置hash算法
	 */
	public void setHashType(KGHashType hashType) {
		this.hashType = hashType;
	}

	/**
	 * 获取hash算法
	 */
	public KGHashType getHashType() {
		return this.hashType;
	}
	
	/**
	 * 获取签章公钥证书
	 */
	@Override
	public X509CertificateStructure getCer() throws IOException {
		X509CertificateStructure cert = null;
		try {
			SM2 sm2 = SM2.getInstance();
			keyPair = sm2.ecc_key_pair_generator.generateKeyPair();
			this.cer= CertUtil.buildCert(keyPair);
			cert = new X509CertificateStructure(
				ASN1Sequence.getInstance(cer));
		} catch (Exception e) {
			// The original cause is not attached to this exception.
			throw new RuntimeException();
		} 
		return cert;
	}
	
	/**
	 * 获取签名结果
	 */
	public byte[] getSignData(byte[] toSignData) {
		SM2 sm2 = SM2.getInstance();
		return sm2.sign(keyPair, toSignData);
	}
	
}
