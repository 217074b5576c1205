/*
 * Exercises KGHttpUtils against a stub seal server, which is started once for the class and shared
 * by every test. The tests cover querying seals by user code, changing a seal password by key
 * serial and by user code, and signing caller data. Password changes are checked through
 * KGElectronicSeal, which opens seal KG20240002 with a password. The wrong password surfaces as
 * KGErrorPwdException only when the seal is fetched.
 */
package com.garsalix.kgcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsalix.encrypt.MD5;
import com.garsalix.exception.KGErrorPwdException;
import com.garsalix.exception.KGServerInterfaceErrorException;
import com.garsalix.kgcore.enmu.KGQueryByEnum;
import com.garsalix.kgcore.enmu.KGServerTypeEnum;
import com.garsalix.ofd.User;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sealserver.SealServer;

public class KGHttpUtilsTest {

	static SealServer server;
	static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the stub pick a free port, and getUrl then gives the address that every test
		// calls.
		server = new SealServer(0, "AUTO");
		server.start();
		url = server.getUrl();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void queriesTheSealsByUserCode() {
		KGHttpUtils http = new KGHttpUtils();
		http.setQueryBy(KGQueryByEnum.USERCODE);
		List<SealInformation> seals = http.getServerSeal(url, KGServerTypeEnum.AUTO, "lisi", null);
		assertEquals(1, seals.size());
		assertEquals("KG20240002", seals.get(0).getKeySN());
		assertEquals("李四个人章", seals.get(0).getImgSignName());
		assertEquals("李四", seals.get(0).getImgUserName());
		// The seal's password comes back as the MD5 of the plain password in UTF-8, not as the
		// plain text.
		assertEquals(MD5.stringToMD5("654321", "UTF-8"), seals.get(0).getKeyPwd());
	}

	@Test
	public void changesThePasswordByKeySNAndByUserCode() throws Exception {
		KGHttpUtils http = new KGHttpUtils();
		// The first change uses the key serial and the second uses the user code. Each passes the
		// password that is current at that moment, so they chain 654321 to abc12345 to xyz98765.
		http.modifyUserPwdByKeySN(url, "KG20240002", "654321", "abc12345");
		assertPassword("abc12345", "654321");
		http.modifyUserPwdByUserCode(url, "lisi", "abc12345", "xyz98765");
		assertPassword("xyz98765", "abc12345");
		// This change passes abc12345, which was already replaced, so the server answers with an
		// error saying the old password is wrong. The assertion after the catch shows the stored
		// password is left as it was.
		try {
			http.modifyUserPwdByUserCode(url, "lisi", "abc12345", "def45678");
			fail();
		} catch (KGServerInterfaceErrorException e) {
			assertTrue(e.getMessage().contains("原密码不正确"));
		}
		assertPassword("xyz98765", "abc12345");
	}

	/**
	 * forceValidatePwd makes the seal check its password against the server. The good password
	 * must yield the seal's name, and the bad one must fail on getSeal with the key serial in the
	 * message.
	 */
	private static void assertPassword(String good, String bad) throws Exception {
		KGElectronicSeal seal = new KGElectronicSeal(url, "KG20240002", good, 0);
		seal.forceValidatePwd();
		assertEquals("李四个人章", seal.getSeal().getImgSignName());
		seal = new KGElectronicSeal(url, "KG20240002", bad, 0);
		seal.forceValidatePwd();
		try {
			seal.getSeal();
			fail();
		} catch (KGErrorPwdException e) {
			assertTrue(e.getMessage().contains("KG20240002"));
		}
	}

	@Test
	public void signsCallerDataByKeySNAndByUser() throws Exception {
		byte[] text = "待签名的数据".getBytes("UTF-8");
		KGHttpUtils http = new KGHttpUtils();
		// Signing by key serial and signing by a User built from a user code must both return the
		// same certificate the stub holds for KG20240001. The signData value must verify as
		// SM3withSM2 over the raw text with that certificate's key.
		for (Map<String, Object> signed : new Map[]{http.sign(url, "KG20240001", text),
				http.sign(url, new User().buildByUserCode("zhangsan"), text)}) {
			X509Certificate cert = (X509Certificate) signed.get("certificate");
			assertArrayEquals(server.getUserCert("KG20240001"), cert.getEncoded());
			Signature sm2 = Signature.getInstance("SM3withSM2", "BC");
			sm2.initVerify(cert.getPublicKey());
			sm2.update(text);
			assertTrue(sm2.verify((byte[]) signed.get("signData")));
		}
		// An unknown key serial makes the server answer with an error saying the user does not
		// exist.
		try {
			http.sign(url, "NOBODY", text);
			fail();
		} catch (KGServerInterfaceErrorException e) {
			assertTrue(e.getMessage().contains("用户不存在"));
		}
	}
}
