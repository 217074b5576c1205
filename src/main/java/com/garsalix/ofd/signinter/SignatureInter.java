package com.garsalix.ofd.signinter;

import com.garsalix.kgcore.SealInformation;

import java.io.IOException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 签名模块
 */
public interface SignatureInter {
	/**
	 * 线程安全需要保存的值,请使用此变量
	 */
	public static final ThreadLocal<byte[]> local = new ThreadLocal<byte[]>();
	/**
	 * Like local, this is one static instance shared by every implementation. Each thread sees
	 * only its own value, and the value stays set on that thread until removed.
	 */
	public static final ThreadLocal<String> localversion = new ThreadLocal<String>();

	/**
	 * 获取印章及相关信息<br>
	 * 请参考 com.garsalix.kgcore.SealInformation 类
	 */
	public SealInformation getSeal() throws IOException;

	/**
	 * 获取当前使用的证书
	 * 
	 * @return
	 */
	public X509CertificateStructure getCer() throws IOException;

	/**
	 * 获取数据提供方名称
	 *
	 * @return
	 */
	public String getProviderName();

	/**
	 * 获取所属公司
	 *
	 * @return
	 */
	public String getCompany();

	/**
	 * 获取版本
	 * 
	 * @return
	 */
	public String getVersion();

	/**
	 * 获取加密方式的OID<br>
	 * 例如<br>
	 * return "1.2.156.10197.1.501";
	 * 
	 * @return
	 */
	public String getSignMethod();

	/**
	 * 获取摘要方式的OID<br>
	 * 例如<br>
	 * return "1.2.156.10197.1.401";
	 * 
	 * @return
	 */
	public String getDigestMethod();

	/**
	 * 根据摘要方法获取需要内容的摘要数据<br>
	 * 注意zis一定要关闭
	 * 
	 * @param zis
	 * @return byte[] 摘要值
	 */
	public byte[] getDigestData(ZipInputStream zis) throws IOException;

	/**
	 * 生成待签名值
	 * 
	 * @param signDirPath
	 * @param zip
	 * @param time
	 * @return
	 * @throws IOException
	 * @throws ZipException
	 */
	public byte[] getToSignData(String signDirPath, ZipFile zip, String time)
			throws IOException, ZipException;

	/**
	 * 根据待签名值生成签名值
	 * 
	 * @param toSignData
	 * @return signedValue
	 */
	public byte[] getSignData(byte[] toSignData);

	/**
	 * 生成签名值数据（dat文件内容）
	 *
	 * @param toSignData
	 * @param signData
	 * @param signDirPath
	 */
	public byte[] createDatFile(byte[] toSignData, byte[] signData, String signDirPath) throws IOException;

}
