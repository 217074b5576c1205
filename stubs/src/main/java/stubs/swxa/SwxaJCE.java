/*
 * Stand-in for the cipher machine's JCE provider "SwxaJCE" (BuildZWSealData.getSignData with an
 * empty URL): KeyPairGenerator RSA/SM2, where initialize(index << 16) gives the key pair kept at
 * that index, and Signature SHA1WithRSA/SM3WithSM2 handed on to BouncyCastle. The caller
 * registers it (Security.addProvider), as a device vendor's provider would be.
 */
package stubs.swxa;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SwxaJCE extends Provider {

	private static final Provider BC = new BouncyCastleProvider();

	// the device's key store: "alg:index" -> key pair, made the first time an index is asked for
	private static final Map<String, KeyPair> KEYS = new HashMap<String, KeyPair>();

	public SwxaJCE() {
		super("SwxaJCE", 1.0, "cipher machine stand-in");
		service("KeyPairGenerator", "RSA");
		service("KeyPairGenerator", "SM2");
		service("Signature", "SHA1WithRSA");
		service("Signature", "SM3WithSM2");
	}

	private void service(final String type, final String algorithm) {
		putService(new Service(this, type, algorithm, SwxaJCE.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return "Signature".equals(type) ? new Sign(algorithm) : new Generator(algorithm);
			}
		});
	}

	/**
	 * Keys exist only in this process's memory and are made on first use, so every index from 1 up
	 * yields a pair, a restart gives new keys, and an index below 1 gives null; a cipher machine's
	 * key slots persist on the device.
	 */
	static synchronized KeyPair keyAt(String algorithm, int index) throws Exception {
		if (index < 1) {
			return null;
		}
		String name = algorithm + ":" + index;
		if (!KEYS.containsKey(name)) {
			KeyPairGenerator generator;
			if ("RSA".equals(algorithm)) {
				generator = KeyPairGenerator.getInstance("RSA", BC);
				generator.initialize(2048);
			} else {
				generator = KeyPairGenerator.getInstance("EC", BC);
				generator.initialize(new ECGenParameterSpec("sm2p256v1"));
			}
			KEYS.put(name, generator.generateKeyPair());
		}
		return KEYS.get(name);
	}

	static class Generator extends KeyPairGeneratorSpi {
		private final String algorithm;
		private int index;

		Generator(String algorithm) {
			this.algorithm = algorithm;
		}

		/**
		 * The SecureRandom argument and the low 16 bits of keysize are ignored, and RSA pairs are
		 * always 2048 bits.
		 */
		@Override
		public void initialize(int keysize, SecureRandom random) {
			index = keysize >> 16;
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				return keyAt(algorithm, index);
			} catch (Exception e) {
				throw new InvalidParameterException(e.toString());
			}
		}
	}

	static class Sign extends SignatureSpi {
		private final Signature bc;

		Sign(String algorithm) {
			try {
				bc = Signature.getInstance("SHA1WithRSA".equals(algorithm) ? "SHA1withRSA" : "SM3withSM2", BC);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			bc.initVerify(publicKey);
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			bc.initSign(privateKey);
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			bc.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			bc.update(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			return bc.sign();
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return bc.verify(sigBytes);
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException(param);
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException(param);
		}
	}
}
