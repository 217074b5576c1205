/*
 * Checks the two signature-reading executors against an OFD that the test stamps itself. stampBoth
 * puts a v2 image seal and a v4 seal, signed with a fresh SM2 key, into a two-page document, and
 * run drives an executor through before, execute and after by reflection. OfdSignDetails yields
 * SignInfo objects whose fields, verification and certificate checks are asserted.
 * OfdGBSignDetails yields JSON entries holding the signed value, a Signature.xml hash and a result
 * flag. Tampered copies are made by rewriting single zip entries, and each read opens the file
 * afresh through a new GarsaLixHummer.
 */
package com.garsalix.ofd.executes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garsalix.TestOfd;
import com.garsalix.encrypt.SM2;
import com.garsalix.ofd.GarsaLixHummer;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.core.BuildZWSealData;
import com.garsalix.ofd.core.CertUtil;
import com.garsalix.ofd.executes.entity.SealInfo;
import com.garsalix.ofd.executes.entity.SignInfo;
import com.garsalix.ofd.signinter.SignatureInterByKey;
import com.garsalix.ofd.signinter.SignatureInterNoCert;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import net.lingala.zip4j.ZipFile;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifySignaturesTest {

	/**
	 * Seal ID written into the v4 seal data and expected back from its parsed SealInfo.
	 */
	private static final String ESID = "11010812345678";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by stampBoth and used by sign, so sign only works after stampBoth has made the key; cert
	 * is the matching certificate, compared with what the v4 seal reports.
	 */
	private AsymmetricCipherKeyPair key;
	private byte[] cert;

	@Test
	public void listsTheV2AndV4SealsOfAStampedFile() throws Exception {
		// Two seconds of slack before the run, because sign dates keep only whole seconds
		// (yyyyMMddHHmmss), so a truncated time can fall just before the moment the test started.
		long before = System.currentTimeMillis() - 2000;
		File ofd = stampBoth();
		List<SignInfo> infos = details(ofd).getSignInfos();
		assertEquals(2, infos.size());
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");

		SealInfo v2 = infos.get(0).getSealInfo();
		// The test does not set the v2 seal's ID, so it is read back from the stored Seal.esl as
		// item 1 of the first element of its outer sequence.
		ASN1Sequence esl = (ASN1Sequence) ASN1Sequence.getInstance(TestOfd.read(ofd, "Doc_0/Signs/Sign_0/Seal.esl")).getObjectAt(0);
		assertEquals(((DERIA5String) esl.getObjectAt(1)).getString(), v2.getEsid());
		assertEquals("图片章", v2.getSealName());
		assertEquals("2", v2.getVersion());
		assertEquals(BigInteger.valueOf(2), v2.getType());
		assertTrue(f.parse(v2.getCreateDate()).getTime() >= before - 1000);
		// Only the years are compared: the end year must be the creation year plus five.
		assertEquals(Integer.parseInt(v2.getCreateDate().substring(0, 4)) + 5, Integer.parseInt(v2.getValidEnd().substring(0, 4)));
		assertEquals("OFD Seal", v2.getUserName());
		assertArrayEquals(new int[]{2}, v2.getPagen());
		// The box is the setXY origin plus the 40x40 seal size: (50, 60) to (50+40, 60+40) = (90,
		// 100).
		assertArrayEquals(new float[]{50, 60, 90, 100}, new float[]{v2.getLlx(), v2.getLly(), v2.getUrx(), v2.getUry()}, 0.001f);
		long signed = f.parse(v2.getSignDate()).getTime();
		assertTrue(signed >= before && signed <= System.currentTimeMillis());

		SealInfo v4 = infos.get(1).getSealInfo();
		assertEquals(ESID, v4.getEsid());
		assertEquals("国标章", v4.getSealName());
		assertEquals("4", v4.getVersion());
		assertEquals(BigInteger.ONE, v4.getType());
		assertEquals("1", v4.getCerttype());
		assertEquals(f.format(new Date(1767225600000L)), v4.getCreateDate());
		assertEquals(v4.getCreateDate(), v4.getValidStart());
		assertArrayEquals(cert, v4.getCert());
		// The certificate is also parsed into a structure whose DER encoding must equal the
		// generated bytes.
		assertArrayEquals(cert, infos.get(1).getCertificateStructure().getEncoded());
		assertArrayEquals(new int[]{1}, v4.getPagen());
		// The same rule as the v2 box: (120, 30) plus 40 gives (160, 70).
		assertArrayEquals(new float[]{120, 30, 160, 70}, new float[]{v4.getLlx(), v4.getLly(), v4.getUrx(), v4.getUry()}, 0.001f);
		signed = f.parse(v4.getSignDate()).getTime();
		assertTrue(signed >= before && signed <= System.currentTimeMillis());
	}

	@Test
	public void verifiesUntouchedFilesAndFailsChangedOnes() throws Exception {
		File ofd = stampBoth();
		for (SignInfo info : details(ofd).getSignInfos()) {
			// Each verifySign gets a newly read details object, and the fail reason is the
			// assertion message, so a failure shows why.
			assertTrue(info.getFailReason(), info.verifySign(details(ofd)));
			assertTrue(info.cerValid());
		}
		OfdSignDetails details = details(ofd);
		// the v4 seal lists the signer's certificate; the v2 seal has no certificate list type
		assertFalse(details.getSignInfos().get(0).certMatchValid());
		assertTrue(details.getSignInfos().get(1).certMatchValid());

		// a page's content changed after stamping
		GarsaLixUtils.writeToZip(new ZipFile(ofd), "Doc_0/Pages/Page_1/Content.xml", "<x/>".getBytes("UTF-8"));
		details = details(ofd);
		for (SignInfo info : details.getSignInfos()) {
			assertFalse(info.verifySign(details));
			assertEquals("验证电子签章失败, 文档内容被篡改！", info.getFailReason());
		}

		// a byte of each signature value flipped (the value ends SignedValue.dat)
		ofd = stampBoth();
		for (String dat : new String[]{"Doc_0/Signs/Sign_0/SignedValue.dat", "Doc_0/Signs/Sign_1/SignedValue.dat"}) {
			byte[] data = TestOfd.read(ofd, dat);
			// Flips the lowest bit of the last byte, which is part of the signature value.
			data[data.length - 1] ^= 1;
			GarsaLixUtils.writeToZip(new ZipFile(ofd), dat, data);
		}
		details = details(ofd);
		for (SignInfo info : details.getSignInfos()) {
			assertFalse(info.verifySign(details));
			assertTrue(info.getFailReason(), info.getFailReason().contains("签名值无效"));
		}
	}

	@Test
	public void gbDetailsHashEachSignatureAndItsReferences() throws Exception {
		File ofd = stampBoth();
		JSONArray infos = gbDetails(ofd).getSignInfos();
		assertEquals(2, infos.size());
		for (int i = 0; i < 2; i++) {
			JSONObject info = infos.getJSONObject(i);
			String dir = "Doc_0/Signs/Sign_" + i + "/";
			// datData must be the Base64 of the stored SignedValue.dat, byte for byte.
			assertEquals(base64(TestOfd.read(ofd, dir + "SignedValue.dat")), info.getString("datData"));
			// xmlHash is the 32-byte SM3 digest of Signature.xml in Base64; the test recomputes it
			// with BouncyCastle to compare.
			SM3Digest sm3 = new SM3Digest();
			byte[] xml = TestOfd.read(ofd, dir + "Signature.xml");
			sm3.update(xml, 0, xml.length);
			byte[] hash = new byte[32];
			sm3.doFinal(hash, 0);
			assertEquals(base64(hash), info.getString("xmlHash"));
			assertTrue(info.getBooleanValue("result"));
		}
		// Overwriting Document.xml after stamping must turn the result of both entries false.
		GarsaLixUtils.writeToZip(new ZipFile(ofd), "Doc_0/Document.xml", "<x/>".getBytes("UTF-8"));
		infos = gbDetails(ofd).getSignInfos();
		assertFalse(infos.getJSONObject(0).getBooleanValue("result"));
		assertFalse(infos.getJSONObject(1).getBooleanValue("result"));
	}

	@Test
	public void refusesADocumentWithoutSignatures() throws Exception {
		File ofd = TestOfd.create(tmp.getRoot(), "正文");
		for (KGExecute execute : new KGExecute[]{new OfdSignDetails(), new OfdGBSignDetails()}) {
			// fail() throws an AssertionError, which is not a RuntimeException, so it escapes the
			// catch and fails the test when no exception was thrown.
			try {
				run(execute, new int[]{1}, GarsaLixHummer.createInstance(ofd.getPath(), null).getZipFile());
				fail();
			} catch (RuntimeException e) {
				assertEquals("该文档中没有签章", e.getMessage());
			}
		}
	}

	/**
	 * A two-page OFD with a v2 image seal on page 2 (Sign_0) and then a v4 "GB" seal on page 1
	 * (Sign_1), signed in two phases with the test's own SM2 key.
	 */
	private File stampBoth() throws Exception {
		File out = tmp.newFile();
		// Reads a new two-page document and writes the stamped output to out; both seals go
		// through this one hummer's zip.
		GarsaLixHummer hummer = GarsaLixHummer.createInstance(TestOfd.create(tmp.getRoot(), "第一页", "第二页").getPath(), null, out.getPath());
		OfdElectronicSeal4Image image = new OfdElectronicSeal4Image(png(), "png", 40, 40);
		image.setSignName("图片章");
		image.setInfomation(new SignatureInterNoCert());
		image.setXY(50, 60);
		// The image seal carries no certificate and is applied to page 2 in one step.
		run(image, new int[]{2}, hummer.getZipFile());

		// A fresh key pair for each stamp; sign uses its private part.
		key = SM2.getInstance().ecc_key_pair_generator.generateKeyPair();
		cert = CertUtil.buildCert(key);
		// The v4 seal's own data is signed with the same key as the document, and the signed seal
		// reaches the executor through setSealMsg.
		byte[] sealInfo = GarsaLixUtils.getToSignDataByBuildZWSealData("国标章", cert, 1, png(), "png", 40f, 40f,
				"20260101000000Z", "20260101000000Z", 2, ESID, new String[0], new boolean[0], new String[0]);
		OfdElectronicSeal gb = new OfdElectronicSeal();
		gb.setSealMsg(BuildZWSealData.getSealData(sealInfo, sign(sealInfo)));
		gb.setSealSize(40, 40);
		gb.setInfomation(new SignatureInterByKey(base64(cert), null));
		gb.setXY(120, 30);
		run(gb, new int[]{1}, hummer.getZipFile());
		// Second phase: the data to sign is taken from the seal's signature directory, signed
		// here, and passed to doSignature in Base64 together with the certificate.
		String dir = gb.getSignDirPath();
		byte[] toSign = hummer.toSignData(out.getPath(), dir);
		hummer.doSignature(base64(sign(toSign)), dir, out.getPath(), "GB", base64(cert));
		return out;
	}

	private byte[] sign(byte[] data) throws Exception {
		SM2Signer signer = new SM2Signer();
		// ParametersWithRandom supplies the per-signature random value, so two signatures of the
		// same data differ.
		signer.init(true, new ParametersWithRandom(key.getPrivate(), new SecureRandom()));
		signer.update(data, 0, data.length);
		return signer.generateSignature();
	}

	private OfdSignDetails details(File ofd) throws Exception {
		OfdSignDetails details = new OfdSignDetails();
		run(details, new int[]{1}, GarsaLixHummer.createInstance(ofd.getPath(), null).getZipFile());
		return details;
	}

	private OfdGBSignDetails gbDetails(File ofd) throws Exception {
		OfdGBSignDetails details = new OfdGBSignDetails();
		run(details, new int[]{1}, GarsaLixHummer.createInstance(ofd.getPath(), null).getZipFile());
		return details;
	}

	/** before(), execute(pages, zip), after(), as GarsaLixHummer.doExecute calls them. */
	private static void run(KGExecute execute, int[] pages, ZipFile zip) throws Exception {
		// The three hooks are called in this order; execute takes the pages and the zip, and the
		// other two take no arguments.
		for (String name : new String[]{"before", "execute", "after"}) {
			boolean exec = name.equals("execute");
			Method m = exec ? KGExecute.class.getDeclaredMethod(name, int[].class, ZipFile.class) : KGExecute.class.getDeclaredMethod(name);
			m.setAccessible(true);
			try {
				m.invoke(execute, exec ? new Object[]{pages, zip} : new Object[0]);
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so callers see the executor's own exception, such
				// as the RuntimeException that refusesADocumentWithoutSignatures expects.
				throw (Exception) e.getCause();
			}
		}
	}

	private static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] png() throws Exception {
		// An 80x80 transparent image with a red circle outline, encoded as PNG, serves as the
		// picture for both seals.
		BufferedImage img = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.drawOval(2, 2, 76, 76);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
