/*
 * Reads a .key file, AES-decrypts its whole content with a key built into the class, and parses
 * the resulting GBK text line by line into SealInformation objects kept in seals. Each line is
 * split at its first "=". A UNITINFO line carries a 65-character Base64 alphabet followed by the
 * unit name encoded with it. Every other line describes one seal, whose text fields and image
 * bytes are decoded with the alphabet given in that same line. parserKeyFileData must run before
 * getAllSeals or getSealByIndex, which only read the list it builds; getSealByIndex also checks a
 * password against the stored MD5.
 */
package com.garsalix.kgcore;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.MD5;
import com.garsalix.exception.KGErrorPwdException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * .key文件中印章数据解析.
 * 
 */
public class ParserKeySealData {

	/** 默认的证书序列号：2307534354093643 */
	public static final String DEFAULT_KEYSN = "2307534354093643";
	/** 字符集编码：GBK */
	private static final String CHARSET = "GBK";

	/** .key文件中的印章信息 */
	private List<SealInformation> seals;

	/**
	 * 解析.key文件
	 * 
	 * @param keyfile
	 * @throws IOException
	 */
	public void parserKeyFileData(String keyfile) throws IOException {
		// Missing paths and directories are rejected before seals is replaced, so the result of an
		// earlier parse survives this failure.
		File file = new File(keyfile);
		if (!(file.exists() && file.isFile())) {
			throw new IllegalArgumentException(".key文件不存在或不是文件：" + keyfile);
		}

		BufferedReader bufferedReader = null;
		BufferedInputStream bufferedInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		KGBase64 bas64 = new KGBase64();
		// The list is replaced on each call; if parsing fails partway, it keeps the seals added
		// before the failure.
		seals = new ArrayList<>();

		try {
			// 读取文件到字节数组
			bufferedInputStream = new BufferedInputStream(new FileInputStream(
					file));
			byteArrayOutputStream = new ByteArrayOutputStream();
			copy(bufferedInputStream, byteArrayOutputStream);

			// 解密密钥
			String keyText = new String(bas64.decode("bGl1a2luZ2dyaWRwZW5nXg=="),
					CHARSET);
			SecretKeySpec key = new SecretKeySpec(keyText.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] buffer = cipher.doFinal(byteArrayOutputStream.toByteArray());

			bufferedReader = new BufferedReader(new StringReader(new String(
					buffer, CHARSET)));

			String line = null;
			int index = -1;
			// unitName lives outside the loop, so a UNITINFO line applies to every seal line after
			// it, and seals read before any UNITINFO line get a null unit name. A line without "="
			// makes substring(0, -1) throw, which ends parsing through the RuntimeException below.
			for (String tableBase64 = null, unitName = null; (line = bufferedReader.readLine()) != null;) {
				index = line.indexOf("=");
				if ("UNITINFO".equalsIgnoreCase(line.substring(0, index))) { // 单位信息
					line = line.substring(index + 1);
					index = line.indexOf("=");
					tableBase64 = line.substring(0, 65);
					unitName = decode(line.substring(65), tableBase64);
				} else { // 签章信息
					line = line.substring(index + 1); // 跳过签章次序+“=”
					// Example: for "a;b;c;IMG" the fields part is "a;b;c;" and the image text is
					// "IMG", so the image text itself cannot contain a semicolon.
					index = line.lastIndexOf(";"); // 最后一个分号之后为印模数据
					String tmp = line.substring(0, index + 1);
					String[] fields = tmp.split(";");
					// 印章基本信息
					SealInformation sealInformation = new SealInformation();
					sealInformation.setImgPosition(fields[0]);// 签章位置信息
					sealInformation.setImgTableBase64(fields[1]);// 防伪码字符集
					tableBase64 = fields[1];// 防伪码字符集
					sealInformation.setSignSN(tableBase64);
					sealInformation.setImgUserName(decode(fields[2], tableBase64));// 用户名
					sealInformation.setImgSignName(decode(fields[3], tableBase64));// 印章名
					// Only the MD5 of the decoded password is stored, in both imgSignPass and
					// keyPwd; getSealByIndex compares against imgSignPass.
					sealInformation.setImgSignPass(MD5.stringToMD5(decode(
							fields[4], tableBase64), CHARSET));// 印模文件密码
					sealInformation.setKeyPwd(MD5.stringToMD5(decode(fields[4],
							tableBase64), CHARSET));// key文件密码
					sealInformation.setImgFileExt(decode(fields[5], tableBase64));// 印模文件后缀
					sealInformation.setImgWidth(decode(fields[6], tableBase64));// 印模文件宽
					sealInformation.setImgHeight(decode(fields[7], tableBase64));// 印模文件高
					sealInformation.setImgUnitName(unitName);// 单位名
					sealInformation.setKeySN(DEFAULT_KEYSN);// key证书序列号
					// 印模数据
					tmp = line.substring(index + 1);
					bas64.setBase64Table(tableBase64);
					byte[] image = bas64.decode(tmp);
					sealInformation.setImgValue(image);
					// 存储印章
					seals.add(sealInformation);
				}
			}
		} catch (Exception e) {
			// Every failure inside the try, checked or not, leaves as an unchecked
			// RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		} finally {
			close(bufferedReader);
			close(bufferedInputStream);
		}

	}

	/**
	 * 返回所有印章数据
	 * 
	 * @return
	 */
	public List<SealInformation> getAllSeals() {
		// Null until parserKeyFileData has run.
		return seals;
	}

	/**
	 * 根据印章序号返回印章信息
	 * 
	 * @param sealIndex
	 *            印章序号
	 * @param sealPwd
	 *            印章密码
	 * @return
	 */
	public SealInformation getSealByIndex(int sealIndex, String sealPwd) {
		if (seals.isEmpty()) {
			throw new IllegalArgumentException(".key文件不存在签章.");
		}

		// Valid indexes run from 0 to size-1; with 3 seals, index 3 is rejected with the range 0~2
		// in the message.
		if (!(sealIndex > -1 && sealIndex < seals.size())) {
			throw new IllegalArgumentException("sealNumb取值范围0~" + (seals.size() - 1)
					+ " : " + sealIndex);
		}

		SealInformation sealInformation = seals.get(sealIndex);

		// The plain password is hashed as in the parse, MD5 over GBK, so the strings match only
		// for the same password.
		String md5 = MD5.stringToMD5(sealPwd, CHARSET);
		if (!md5.equals(sealInformation.getImgSignPass())) {
			throw new KGErrorPwdException("密码不正确,印章序号:" + sealIndex);
		}

		return sealInformation;
	}

	/**
	 * base64解码
	 * 
	 * @param str
	 *            编码字节串
	 * @param tableBase64
	 *            base64码表
	 * @return 解码字符串
	 * @throws UnsupportedEncodingException
	 */
	private String decode(String str, String tableBase64)
			throws UnsupportedEncodingException {
		// A fresh instance keeps the shared decoder in parserKeyFileData from having its alphabet
		// changed.
		KGBase64 bas64 = new KGBase64();
		bas64.setBase64Table(tableBase64);
		return new String(bas64.decode(str), CHARSET);
	}

	/**
	 * 流复制
	 * 
	 * @param in
	 * @param os
	 * @throws IOException
	 */
	private void copy(InputStream in, OutputStream os) throws IOException {
		int len = -1;
		byte[] buf = new byte[1024];
		while ((len = in.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
		os.flush();
	}

	/**
	 * 安静地关闭流
	 * 
	 * @param stream
	 *            待关闭的流
	 */
	private void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException igrone) {
			}
		}
	}
}
