/*
 * Tests seals obtained from a stub stamp system that is started with an app id, a salt and a seal
 * ID (ESID). A new stub starts before each test and stops after it. One case stamps page 1 through
 * OfdElectronicSeal4GB with SignatureInterByGBImpl. It checks the written Signature.xml and
 * SignedValue.dat by hand and again through OfdGBSignDetails and OfdSignDetails. The other case
 * checks that each refusal from the stub reaches the caller as a RuntimeException carrying the
 * stub's code and message.
 */
package com.garsalix.ofd.executes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.TestOfd;
import com.garsalix.ofd.DocumentJobRunner;
import com.garsalix.ofd.GarsaLixHummer;
import com.garsalix.ofd.executes.entity.SignInfo;
import com.garsalix.ofd.signinter.impl.SignatureInterByGBImpl;

import java.io.File;
import java.util.Base64;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.stampsystem.StampSystem;

public class StampSystemTest {

	/**
	 * The stub is started with exactly these values, so changing any of them in a call is what
	 * triggers the refusals below.
	 */
	private static final String APPID = "app-7", SALT = "s3cret", ESID = "11010000000001";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StampSystem system;
	private String url;

	@Before
	public void start() throws Exception {
		system = new StampSystem(0, APPID, SALT, ESID);
		system.start();
		url = system.getUrl();
	}

	@After
	public void stop() {
		system.stop();
	}

	@Test
	public void stampsWithASealFromTheStampSystem() throws Exception {
		File out = new File(tmp.getRoot(), "out.ofd");
		GarsaLixHummer hummer = GarsaLixHummer.createInstance(TestOfd.create(tmp.getRoot(), "合同正文").getPath(), null, out.getPath());
		OfdElectronicSeal4GB seal = new OfdElectronicSeal4GB(url, SALT, APPID, ESID);
		seal.setInfomation(new SignatureInterByGBImpl(url, SALT, APPID, ESID, "order-1", "合同"));
		seal.setXY(50, 60);
		seal.before(); // fetches the seal and checks it (verifyZWSeal)
		seal.execute(new int[]{1}, hummer.getZipFile());
		seal.after();

		String xml = TestOfd.text(out, "Doc_0/Signs/Sign_0/Signature.xml");
		// No size is set on the seal, so the width and height of 40 come from the fetched seal,
		// while x 50 and y 60 come from setXY.
		assertTrue(xml, xml.contains("Boundary=\"50.0 60.0 40.0 40.0\""));
		assertTrue(xml, xml.contains("1.2.156.10197.1.501"));
		byte[] dat = TestOfd.read(out, "Doc_0/Signs/Sign_0/SignedValue.dat");
		// Element 0 of SignedValue.dat is the to-be-signed part. Its element 4 holds the
		// Signature.xml path, element 3 the signed hash, and element 1 the seal, whose DER must
		// equal Seal.esl byte for byte.
		ASN1Sequence toSign = (ASN1Sequence) ASN1Sequence.getInstance(dat).getObjectAt(0);
		assertEquals("/Doc_0/Signs/Sign_0/Signature.xml", ((DERIA5String) toSign.getObjectAt(4)).getString());
		// Inside the seal, element 0 is read, and its element 1 must be the ESID.
		ASN1Sequence sealInfo = (ASN1Sequence) ((ASN1Sequence) toSign.getObjectAt(1)).getObjectAt(0);
		assertEquals(ESID, ((DERIA5String) sealInfo.getObjectAt(1)).getString());
		assertArrayEquals(TestOfd.read(out, "Doc_0/Signs/Sign_0/Seal.esl"), toSign.getObjectAt(1).toASN1Primitive().getEncoded());

		OfdGBSignDetails gb = new OfdGBSignDetails();
		OfdSignDetails details = new OfdSignDetails();
		GarsaLixHummer reread = GarsaLixHummer.createInstance(out.getPath(), null);
		// Both detail readers run over the same reread file, so their results describe the same
		// bytes.
		DocumentJobRunner.run(gb, reread.getZipFile());
		DocumentJobRunner.run(details, reread.getZipFile());
		JSONObject entry = gb.getSignInfos().getJSONObject(0);
		assertEquals(true, entry.getBoolean("result"));
		assertArrayEquals(dat, Base64.getDecoder().decode(entry.getString("datData")));
		// the hash the system signed is the SM3 of Signature.xml
		assertArrayEquals(Base64.getDecoder().decode(entry.getString("xmlHash")), ((DERBitString) toSign.getObjectAt(3)).getBytes());
		SignInfo info = details.getSignInfos().get(0);
		assertEquals(ESID, info.getSealInfo().getEsid());
		assertEquals("印章系统测试章", info.getSealInfo().getSealName());
		assertTrue(info.getFailReason(), info.verifySign(details));
		// Beyond the signature check, the certificate must also match the one in the seal.
		assertTrue(info.certMatchValid());
	}

	@Test
	public void refusalsOfTheStampSystemReachTheCaller() throws Exception {
		// Each row gives salt, app id and ESID, then the exact message expected. A wrong salt
		// fails at the seal fetch with 1003, an unknown app id already at the random-number
		// request with 1001, and an unknown seal at the fetch with 1004.
		String[][] cases = {
				{"wrong", APPID, ESID, "从电子印章系统获取印章异常, code=1003, message:checkCode校验失败"},
				{SALT, "other", ESID, "从电子印章应用系统获取随机数异常, code=1001, message:appid无效"},
				{SALT, APPID, "99", "从电子印章系统获取印章异常, code=1004, message:印章不存在：99"}};
		for (String[] c : cases) {
			try {
				// before alone reaches the stub, so no document is needed.
				new OfdElectronicSeal4GB(url, c[0], c[1], c[2]).before();
				fail(c[3]);
			} catch (RuntimeException e) {
				assertEquals(c[3], e.getMessage());
			}
		}
		try {
			// Signing directly for ESID 99 is refused with code 1004, the same code the fetch
			// gives. The message names the signing-value request instead.
			new SignatureInterByGBImpl(url, SALT, APPID, "99", "o", "t").sign(new byte[32],
					Collections.<String, Object>singletonMap("xmlPath", "/Doc_0/Signs/Sign_0/Signature.xml"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("从电子印章系统获取签名值异常, code=1004, message:印章不存在：99", e.getMessage());
		}
	}
}
