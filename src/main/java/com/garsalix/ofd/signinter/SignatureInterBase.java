/*
 * Shared base for the signing back ends. It returns fixed provider name, company and version
 * strings and supplies the seal through ofdElectronicSeal4KG. It also gives subclasses a quiet
 * multi-close helper and a digest over a whole zip entry. The time-stamp service is only held here
 * for subclasses and callers.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.encrypt.KGDefaultMessageDigest;
import com.garsalix.kgcore.SealInformation;
import com.garsalix.ofd.executes.OfdElectronicSeal4KG;
import com.garsalix.ofd.signinter.tsa.TimeStampInter;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

public abstract class SignatureInterBase implements SignatureInter {

	/**
	 * 签名入口
	 */
	protected OfdElectronicSeal4KG ofdElectronicSeal4KG;

	/**
	 * OFD工具类
	 */
	protected GarsaLixUtils ofdUtils = new GarsaLixUtils();

	protected TimeStampInter timeStampInter;

	public TimeStampInter getTimeStampInter() {
		return timeStampInter;
	}

	// 时间戳服务
	public void setTimeStampInter(TimeStampInter timeStampInter) {
		this.timeStampInter = timeStampInter;
	}

	/**
	 * 获取印章及相关信息<br>
	 * 请参考 com.garsalix.kgcore.SealInformation 类
	 */
	public SealInformation getSeal() throws IOException {
		// Requires ofdElectronicSeal4KG to be non-null; this class never assigns it.
		return ofdElectronicSeal4KG.kgElectronicSeal.getSeal();
	}

	/**
	 * 获取数据提供方名称
	 *
	 * @return
	 */
	public String getProviderName() {
		return "KingGrid";
	}

	/**
	 * 获取所属公司
	 *
	 * @return
	 */
	public String getCompany() {
		return "KingGrid";
	}

	/**
	 * 获取版本
	 * 
	 * @return
	 */
	public String getVersion() {
		return "4.0";
	}

	/**
	 * Null arguments are skipped. An IOException is swallowed and ends the loop, so later
	 * arguments in the same call stay open.
	 */
	protected void close(Closeable... cs) {
		try {
			for (Closeable closeable : cs) {
				if (closeable != null) {
					closeable.close();
				}
			}
		} catch (IOException e) {
		}
	}

	// zipfile也是实现了closeable的

	protected byte[] getSHA1HashData(ZipInputStream zis) throws IOException {
		KGDefaultMessageDigest messageDigest = new KGDefaultMessageDigest();
		ByteArrayOutputStream baos = null;
		byte[] digestData = null;
		try {
			byte[] b = new byte[8192];
			int len = 0;
			baos = new ByteArrayOutputStream();
			while ((len = zis.read(b)) != -1) {
				baos.write(b, 0, len);
			}
			// The whole entry is buffered in memory and digested in a single update.
			messageDigest.update(baos.toByteArray());
			digestData = messageDigest.digest();
		} finally {
			// Closed in separate calls, so a failure closing baos cannot leave zis open; zis is
			// closed even when reading fails.
			close(baos);
			close(zis);
		}
		return digestData;
	}

}
