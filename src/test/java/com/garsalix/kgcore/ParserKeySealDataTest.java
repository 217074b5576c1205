/*
 * Builds a seal key file by hand and checks that ParserKeySealData reads it back. The text has a
 * unit line and one line per seal, each ending in CRLF. Each line carries its own Base64 alphabet,
 * and the fields after the alphabet are GBK bytes coded with it. The whole text is AES-encrypted
 * and written to a temporary file. The parser must return the seals in file order with their
 * fields and images, and getSealByIndex must check the given password against the chosen seal.
 */
package com.garsalix.kgcore;

import static org.junit.Assert.*;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.exception.KGErrorPwdException;

import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserKeySealDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The standard Base64 alphabet with the padding character at the end. The test permutes it to
	 * make a different table for each seal line.
	 */
	static final String STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	/**
	 * Replaces the KGBase64 table before encoding, so the output uses that alphabet instead of the
	 * standard one.
	 */
	static String enc(String table, byte[] data) {
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(table);
		return base64.encode(data);
	}

	/** "N=position;table;user;seal name;password;extension;width;height;" and the image, coded with the table. */
	static String seal(int n, String table, String user, String name, String pwd, byte[] image) throws Exception {
		// The seal number, the position "10,20" and the table stay readable. Only the six fields
		// after the table and the image are encoded, each followed by ';'.
		StringBuilder sb = new StringBuilder(n + "=10,20;" + table + ";");
		for (String field : new String[] {user, name, pwd, "png", "40", "30"})
			sb.append(enc(table, field.getBytes("GBK"))).append(";");
		return sb.append(enc(table, image)).append("\r\n").toString();
	}

	@Test
	public void readsTheSealsOfAKeyFile() throws Exception {
		// The two tables are the standard one reversed and the standard one rotated by ten
		// characters. This way each seal line can only be read with its own table.
		String table1 = new StringBuilder(STD).reverse().toString();
		String table2 = STD.substring(10) + STD.substring(0, 10);
		// The second image is 300 zero bytes, so its encoding spans many Base64 groups rather than
		// one.
		byte[] image1 = {1, 2, 3, (byte) 0xff, 0}, image2 = new byte[300];
		// On the unit line the table sits directly in front of the encoded unit name, with no
		// separator. Both seals report that unit name.
		String text = "UNITINFO=" + table1 + enc(table1, "测试单位".getBytes("GBK")) + "\r\n"
				+ seal(1, table1, "张三", "合同章", "123456", image1) + seal(2, table2, "李四", "公章", "abc", image2);
		// the file is AES-encrypted with the key the parser derives, the same way it derives it
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The AES key is the GBK text of the decoded constant, turned back into bytes with the
		// platform charset. ECB with PKCS5 padding is used, so no IV is needed.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new String(new KGBase64().decode("bGc8e5gtB5eraLJqBP3oNi=="), "GBK")
				.getBytes(), "AES"));
		File file = tmp.newFile("seals.key");
		FileOutputStream out = new FileOutputStream(file);
		out.write(cipher.doFinal(text.getBytes("GBK")));
		out.close();

		ParserKeySealData parser = new ParserKeySealData();
		parser.parserKeyFileData(file.getPath());
		assertEquals(2, parser.getAllSeals().size());
		SealInformation first = parser.getAllSeals().get(0);
		assertEquals("测试单位 张三 合同章 png 40 30 10,20", first.getImgUnitName() + " " + first.getImgUserName() + " "
				+ first.getImgSignName() + " " + first.getImgFileExt() + " " + first.getImgWidth() + " " + first.getImgHeight()
				+ " " + first.getImgPosition());
		assertArrayEquals(image1, first.getImgValue());

		// getSealByIndex is zero-based. Index 1 with its own password returns the second seal,
		// while index 0 with that same password is refused because the first seal's password
		// differs.
		SealInformation second = parser.getSealByIndex(1, "abc");
		assertEquals("测试单位 李四 公章", second.getImgUnitName() + " " + second.getImgUserName() + " " + second.getImgSignName());
		assertArrayEquals(image2, second.getImgValue());
		try {
			parser.getSealByIndex(0, "abc");
			fail();
		} catch (KGErrorPwdException e) {
			assertTrue(e.getMessage().contains("密码不正确"));
		}
	}
}
