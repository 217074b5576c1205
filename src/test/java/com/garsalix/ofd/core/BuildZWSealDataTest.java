/*
 * Tests BuildZWSealData and the GarsaLixUtils seal builders. It covers signing seals with keys
 * held by a stub cipher-machine provider, encoding the validity end in UTC, refusing bad input,
 * and building seals from many threads at once. A seal is made in steps: GetToSignData encodes the
 * seal information, getSignData signs it, getSealData joins the two, and
 * VerifyBeforeSign.verifyZWSeal checks the result. The joined seal is a sequence holding the
 * signed information, the signer's certificate and a signature algorithm identifier.
 */
package com.garsalix.ofd.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsalix.exception.KGVerifyException;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import stubs.swxa.SwxaJCE;

public class BuildZWSealDataTest {

	@Test
	public void signsV4SealsOnTheCipherMachine() throws Exception {
		// The stub provider must be registered before keys are generated on a device index.
		Security.addProvider(new SwxaJCE());
		// the seal holds the certificate of the device's SM2 key at index 1
		KeyPair sm2 = BuildZWSealData.testGenInternalKeySM2(1);
		// The device key pair is converted to Bouncy Castle key parameters so that CertUtil can
		// build a certificate for it.
		byte[] cert = CertUtil.buildCert(new AsymmetricCipherKeyPair(ECUtil.generatePublicKeyParameter(sm2.getPublic()),
				ECUtil.generatePrivateKeyParameter(sm2.getPrivate())));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
		// The start time is two days back, written as yyyyMMddHHmmss with a trailing Z; the same
		// value is passed for both time fields.
		String start = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(System.currentTimeMillis() - 86400000L * 2)) + "Z";
		byte[] toSign = new BuildZWSealData("密码机章", cert, 1, "png", png.toByteArray(), 40f, 40f, start, start, 2,
				"11010000000002", new String[0], new boolean[0], new String[0]).GetToSignData();

		// No server URL or key serial is passed, unlike the server-signed test. The verification
		// that follows accepts the result against the device key's certificate that the seal
		// carries.
		byte[] seal = BuildZWSealData.getSealData(toSign, BuildZWSealData.getSignData(toSign, "", null, null, KGHashType.HASH_TYPE_SM3));
		new VerifyBeforeSign(null).verifyZWSeal(seal);
		ASN1Sequence sealSeq = ASN1Sequence.getInstance(seal);
		// Element 0, re-encoded, must equal the bytes that were signed, so the seal embeds the
		// signed information unchanged.
		assertArrayEquals(toSign, sealSeq.getObjectAt(0).toASN1Primitive().getEncoded());
		// Element 1 is the certificate as given, wrapped in an octet string.
		assertArrayEquals(cert, ((ASN1OctetString) sealSeq.getObjectAt(1)).getOctets());
		// Element 2 is the algorithm identifier, which for this SM3-hashed SM2 seal must be the
		// one shown.
		assertEquals("1.2.156.10197.1.501", ((ASN1ObjectIdentifier) sealSeq.getObjectAt(2)).getId());

		// an RSA seal (SHA1 on the device's RSA key) carries sha1WithRSAEncryption and verifies
		KeyPair rsa = BuildZWSealData.testGenInternalKey(1);
		X500Name name = new X500Name("CN=RSA");
		byte[] rsaCert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 86400000L), name, rsa.getPublic())
				.build(new JcaContentSignerBuilder("SHA1withRSA").build(rsa.getPrivate())).getEncoded();
		toSign = new BuildZWSealData("密码机章", rsaCert, 1, "png", png.toByteArray(), 40f, 40f, start, start, 2,
				"11010000000002", new String[0], new boolean[0], new String[0]).GetToSignData();
		byte[] signature = BuildZWSealData.getSignData(toSign, "", null, null, KGHashType.HASH_TYPE_SHA1);
		seal = BuildZWSealData.getSealData(toSign, signature);
		new VerifyBeforeSign(null).verifyZWSeal(seal);
		assertEquals("1.2.840.113549.1.1.5", ((ASN1ObjectIdentifier) ASN1Sequence.getInstance(seal).getObjectAt(2)).getId());
		// the same signature over another picture is refused
		png.write(0);
		toSign = new BuildZWSealData("密码机章", rsaCert, 1, "png", png.toByteArray(), 40f, 40f, start, start, 2,
				"11010000000002", new String[0], new boolean[0], new String[0]).GetToSignData();
		try {
			new VerifyBeforeSign(null).verifyZWSeal(BuildZWSealData.getSealData(toSign, signature));
			fail();
		} catch (KGVerifyException e) {
			// The message says verifying the electronic seal failed because its signature value
			// did not verify.
			assertEquals("验证电子印章失败：验证电子印章签名值失败！", e.getMessage());
		}
	}

	@Test
	public void buildsSealDataInUtcAndRefusesBadInput() throws Exception {
		// The default zone is set to one ahead of UTC and restored in finally, so other tests keep
		// their zone. A validity end taken as local time would then be eight hours off, well
		// beyond the one-minute tolerance.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			byte[] info = GarsaLixUtils.getToSignDataByBuildZWSealData("章", new byte[]{1}, 1, new byte[]{2}, "png", 40f, 40f,
					"20260101000000Z", "20260101000000Z", 2, "11010000000002", new String[0], new boolean[0], new String[0]);
			// Element 2 of the seal information is the property sequence, and its element 6 holds
			// the validity end.
			ASN1Sequence property = (ASN1Sequence) ASN1Sequence.getInstance(info).getObjectAt(2);
			// The expected end is now plus two years, matching the 2 passed to the builder. The
			// 60000 ms tolerance allows for the time spent between the build and this check.
			Calendar end = Calendar.getInstance();
			end.add(Calendar.YEAR, 2);
			// the validity end is labelled Z, so it is the UTC time two years on
			assertEquals(end.getTimeInMillis(), ASN1GeneralizedTime.getInstance(property.getObjectAt(6)).getDate().getTime(), 60000);
		} finally {
			TimeZone.setDefault(zone);
		}
		// a seal type out of range, and a seal picture without a size, give no data to sign
		try {
			// Seal type 9 instead of 1 is refused. The message is the text of a wrapped
			// RuntimeException, which is why it begins with that class name.
			GarsaLixUtils.getToSignDataByBuildZWSealData("章", new byte[]{1}, 9, new byte[]{2}, "png", 40f, 40f,
					"20260101000000Z", "20260101000000Z", 2, "11010000000002", new String[0], new boolean[0], new String[0]);
			fail();
		} catch (RuntimeException e) {
			assertEquals("java.lang.RuntimeException: 无效的印章类型：9", e.getMessage());
		}
		try {
			// With the picture's width and height null, the build fails with a RuntimeException
			// whose cause is a NullPointerException.
			GarsaLixUtils.getToSignDataByBuildSealData("章", null, new byte[]{2}, "png", null, null, "260101000000Z", "260101000000Z", 2);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof NullPointerException);
		}
	}

	@Test
	public void buildsSealsOnSeveralThreadsAtOnce() throws Exception {
		// The pool builds 2000 seals on four threads. Each result must carry its own name at
		// property index 1, so any state shared between concurrent calls would show up as a
		// mismatched name.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> names = new ArrayList<Future<String>>();
		for (int i = 0; i < 2000; i++) {
			String name = "章" + i;
			names.add(pool.submit(() -> ((ASN1Sequence) ASN1Sequence.getInstance(GarsaLixUtils.getToSignDataByBuildZWSealData(name,
					new byte[]{1}, 1, new byte[]{2}, "png", 40f, 40f, "20260101000000Z", "20260101000000Z", 2, "11010000000002",
					new String[0], new boolean[0], new String[0])).getObjectAt(2)).getObjectAt(1).toString()));
		}
		pool.shutdown();
		// Futures are read in the order they were submitted, so name i is checked against task i
		// whatever order the tasks ran in.
		for (int i = 0; i < names.size(); i++) {
			assertEquals("章" + i, names.get(i).get());
		}
	}
}
