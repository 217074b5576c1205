/*
 * Signs data with a private key and holds its certificate chain, taken either as given or from a
 * PKCS12 stream. Signing runs initSign, then update calls, then sign. update picks SHA256withRSA
 * itself when initSign was skipped, but sign needs one of them first. The static verify checks a
 * signature against a certificate's public key without using instance state.
 */
package com.garsalix.encrypt;

import com.garsalix.commons.KGDateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KGSignature {
	public final static String SHA1WITHRSA ="SHA1withRSA";
	public final static String SHA256WITHRSA ="SHA256withRSA";

	private PrivateKey privateKey;

	private Certificate[] chain;

	private Signature signature;

	public KGSignature(PrivateKey privateKey,Certificate[] chain) {
		this.privateKey = privateKey;
		this.chain = chain;
	}
	public KGSignature(InputStream cert,String keystorePwd,String pwd) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		// Security.addProvider returns -1 without adding when the provider is already installed,
		// so repeated construction does not stack copies.
		Security.addProvider(new BouncyCastleProvider());
		
		KeyStore ks =KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
		ks.load(cert, keystorePwd.toCharArray());
		Enumeration<String> aliases = ks.aliases();	
		String alias = null;
		PrivateKey privateKey = null;
		// Takes the first alias whose entry yields a key, since getKey returns null for
		// certificate-only entries; the chain is read for that same alias.
		while (privateKey == null && aliases.hasMoreElements()) {
			alias = aliases.nextElement(); 
			privateKey = (PrivateKey) ks.getKey(alias, pwd.toCharArray());  
		} 
		this.privateKey = privateKey;
 
		this.chain = ks.getCertificateChain(alias);
	}
	
	/**
	 * True when compareDate places now between the first certificate's notBefore and notAfter, and
	 * also when there is no chain; false only outside that window.
	 */
	public boolean verifyCertificateIsExpired(){
		
		Boolean status =true;
		if(chain!=null && chain.length>0){
			X509Certificate x509Certificate  = (X509Certificate) chain[0];
			Date start_date = x509Certificate.getNotBefore();
			Date expire_date = x509Certificate.getNotAfter();
			
			if(KGDateUtils.compareDate(new Date(),start_date)>=0 && KGDateUtils.compareDate(new Date(),expire_date)<=0){
				status = true;
			}else{
				status = false;
			}
		}
		return status;
	}
	
	public void initSign(String algorithm) throws NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException {
		signature = Signature.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
		signature.initSign(privateKey);
	}
	
	public void update(byte[] data) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
		if(signature==null){
			initSign(SHA256WITHRSA);
		}
		signature.update(data);
	} 
	
	public byte[] sign() throws SignatureException {
		return signature.sign();
	}
	
	public static boolean verify(Certificate certificate,
			byte[] signedData, byte[] original,String algorithm) {
		PublicKey publicKey = certificate.getPublicKey();
		try {
			// A fresh provider instance is passed directly, so this works even if BouncyCastle is
			// not registered. Any failure, including a bad algorithm name, becomes a
			// RuntimeException.
			Signature signature = Signature.getInstance(algorithm, new BouncyCastleProvider());
			signature.initVerify(publicKey);
			signature.update(original);
			
			return signature.verify(signedData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public Certificate[] getChain() {
		return chain;
	}

	public void setChain(Certificate[] chain) {
		this.chain = chain;
	}
}
