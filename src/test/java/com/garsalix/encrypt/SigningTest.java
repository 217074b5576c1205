/*
 * Checks two signing paths. The first is GarsaLixHummer's SM2 digital signature over a string and
 * over bytes, where a signature verifies only against the exact text it was made over. The second
 * is KGSignature loaded from a PKCS#12 keystore built in memory. For that test, a self-signed RSA
 * certificate is made with Bouncy Castle and stored with its key under separate store and key
 * passwords. The keystore bytes are then handed to KGSignature, which signs and checks the value
 * through KGSignature.verify.
 */
package com.garsalix.encrypt;

import static org.junit.Assert.*;

import com.garsalix.ofd.GarsaLixHummer;
import com.garsalix.ofd.enmu.KGSignType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class SigningTest {

	@Test
	public void digitSignAndVerifyWithSm2() throws Exception {
		GarsaLixHummer hummer = new GarsaLixHummer();
		String signature = hummer.DigitSign("合同原文", KGSignType.TYPE_SM2);
		assertTrue(hummer.VerifySign("合同原文", signature, KGSignType.TYPE_SM2));
		assertTrue(hummer.VerifySign("合同原文".getBytes(), hummer.DigitSign("合同原文".getBytes(), KGSignType.TYPE_SM2),
				KGSignType.TYPE_SM2));
		// The added full stop changes the text, so the signature made over the original must be
		// refused.
		assertFalse(hummer.VerifySign("合同原文。", signature, KGSignType.TYPE_SM2));
	}

	@Test
	public void kgSignatureWithAPkcs12Keystore() throws Exception {
		// The Bouncy Castle provider has to be registered before the PKCS12 keystore is requested
		// from it by the name "BC" below.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Signer,O=Test");
		Date now = new Date();
		// Issuer and subject are the same name, so the certificate is self-signed. It is valid
		// from one minute ago to one day (86400000 ms) on, so it is current while the test runs.
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
		// Loading with a null stream and password gives an empty keystore that can take entries.
		keyStore.load(null, null);
		keyStore.setKeyEntry("signer", pair.getPrivate(), "keypwd".toCharArray(), new Certificate[] {cert});
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		keyStore.store(p12, "storepwd".toCharArray());

		KGSignature signature = new KGSignature(new ByteArrayInputStream(p12.toByteArray()), "storepwd", "keypwd");
		assertTrue(signature.verifyCertificateIsExpired());
		signature.update("合同原文".getBytes("UTF-8"));
		byte[] value = signature.sign();
		// The first chain entry is the certificate stored with the key, which is the one that can
		// check the signature.
		Certificate signer = signature.getChain()[0];
		// without initSign the signature is SHA-256 with RSA
		assertTrue(KGSignature.verify(signer, value, "合同原文".getBytes("UTF-8"), KGSignature.SHA256WITHRSA));
		// A signature over the original text must not verify against the text with a full stop
		// added.
		assertFalse(KGSignature.verify(signer, value, "合同原文。".getBytes("UTF-8"), KGSignature.SHA256WITHRSA));
	}
}
