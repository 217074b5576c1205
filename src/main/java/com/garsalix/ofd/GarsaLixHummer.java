/*
 * Front end for signing OFD archives held as a zip4j ZipFile: createInstance validates and opens
 * the archive, callers register KGExecute steps, and doExecute runs them all against the shared
 * zipFile and multiUserSign flag. The doSignature and toSignData methods read or replace the
 * SignedValue.dat entry under a given signature directory, either building the stamp through
 * SignatureInterByKey or storing bytes signed elsewhere. DigitSign and VerifySign wrap SM2 signing
 * and verification. The static block registers the BouncyCastle provider once, when the class
 * loads.
 */
package com.garsalix.ofd;

import com.garsalix.authorization.KGFacadeCglib;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.SM2;
import com.garsalix.ofd.core.OfdSignatureApCallback;
import com.garsalix.ofd.enmu.KGSignType;
import com.garsalix.ofd.signinter.SignatureInter;
import com.garsalix.ofd.signinter.SignatureInterByKey;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.DocumentException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 控制执行类
 * 
 */
public class GarsaLixHummer {

	/**
	 * Steps run by doExecute in the order they were added.
	 */
	private List<KGExecute> executes = new ArrayList<KGExecute>();

	private ZipFile zipFile;

	/**
	 * Passed unchanged to each step's doExecute.
	 */
	private boolean multiUserSign = false;

	static {
		// 用于SM2方式密钥盖章功能
		Security.addProvider(new BouncyCastleProvider());
	}

	public void setZipFile(ZipFile zipFile) {
		this.zipFile = zipFile;
	}

	public ZipFile getZipFile() {
		return zipFile;
	}

	public void setMultiUserSign(boolean multiUserSign) {
		this.multiUserSign = multiUserSign;
	}

	public void addExecute(KGExecute execute) {
		executes.add(execute);
	}

	/**
	 *
	 * @param fileName
	 * @return
	 * @throws IOException
	 * @throws ZipException
	 */
	public static GarsaLixHummer createInstance(String fileName, byte[] ownerPassword, String outPath)
			throws IOException, ZipException {
		GarsaLixHummer hummer = GarsaLixHummer.getInstance();
		// A null, empty or nonexistent path fails as ZipException, the same type thrown for a
		// corrupt archive.
		if (fileName == null || "".equals(fileName) || (!new File(fileName).exists())) {
			throw new ZipException("传入的路径为空或文件不存在！");
		} else {
			ZipFile zipFile = null;
			// With outPath, WriteFile is called with both paths and the archive at outPath is the
			// one attached, so later writes through this instance go there; without it the source
			// file itself is opened.
			if(outPath != null){
				GarsaLixUtils.WriteFile(fileName, outPath);
				zipFile = new ZipFile(outPath);
			}else{
				zipFile = new ZipFile(fileName);
			}
		
			// isValidZipFile is false for non-zip content, so a damaged OFD is rejected here
			// rather than on first read.
			if (!zipFile.isValidZipFile()) { // check if valid zip file
				throw new ZipException("OFD文件不合法或可能被损坏！");
			} else {
				hummer.setZipFile(zipFile);
			}
		}
		return hummer;
	}

	/**
	 *
	 * @param fileName
	 * @return
	 * @throws IOException
	 * @throws ZipException
	 */
	public static GarsaLixHummer createInstance(String fileName, byte[] ownerPassword)
			throws IOException, ZipException {
		return createInstance(fileName, ownerPassword, null);
	}

	/**
	 *
	 * @return
	 */
	public static GarsaLixHummer getInstance() {
		return (GarsaLixHummer) KGFacadeCglib.getInstance(GarsaLixHummer.class);
	}

	/**
	 * 执行
	 * 
	 */
	public void doExecute() throws IOException, DocumentException, ZipException {
		// The callback is an inner class, so it reads this instance's executes list, zipFile and
		// multiUserSign as they are at this moment.
		OfdSignatureApCallback ofdSignatureApCallback = new OfdSignatureApCallbackImpl();
		ofdSignatureApCallback.execute();
	}

	/**
	 *
	 * @param signData
	 * @throws IOException
	 * @throws ZipException
	 */
	public void doSignature(String signData, String signDirPath,String outPath) throws IOException, ZipException {
		// zipFile is replaced by the archive at outPath whatever was opened before, so later calls
		// on this instance also use outPath.
		zipFile = new ZipFile(outPath);
		SignatureInter inter = new SignatureInterByKey();
		
		// 待签名的数据
		byte[] toSignData = GarsaLixUtils.getFileByte(zipFile, signDirPath + "/SignedValue.dat");
		KGBase64 base64 = new KGBase64();
		// signData must be Base64 text, decoded by a fresh KGBase64 on which no custom alphabet is
		// set.
		byte[] signDataByte = base64.decode(signData);
		// The returned stamp replaces the SignedValue.dat read above, under the same entry name.
		byte[] stampData = inter.createDatFile(toSignData, signDataByte,signDirPath);

		// 修改ofd文件内的数据
		GarsaLixUtils.writeToZip(zipFile, signDirPath + "/SignedValue.dat", stampData);
	}
	
	/***
	 * 密钥拾取/写入服务 
	 * @param signData
	 * @param signDirPath
	 * @param outPath
	 * @param sealType
	 * @param cert
	 * @throws IOException
	 * @throws ZipException
	 */
	public void doSignature(String signData, String signDirPath,String outPath,String sealType,String cert) throws IOException, ZipException {
		zipFile = new ZipFile(outPath);
		SignatureInterByKey signatureInterByKey=new SignatureInterByKey();
		// GB, GMV4 and GM all go to setSealType unchanged; any other value, null included, throws
		// before SignedValue.dat is read.
		if("GB".equals(sealType)||"GMV4".equals(sealType)) {
			signatureInterByKey.setSealType(sealType);
		}else if("GM".equals(sealType)) {
			signatureInterByKey.setSealType(sealType);
		}else {
			throw new RuntimeException("不支持该中印章类型："+sealType);
		}
		if(cert!=null) {
			signatureInterByKey.setCer(cert);
		}
		// 待签名的数据
		byte[] toSignData = GarsaLixUtils.getFileByte(zipFile, signDirPath + "/SignedValue.dat");
		KGBase64 base64 = new KGBase64();
		byte[] signDataByte = base64.decode(signData);
		byte[] stampData = signatureInterByKey.createDatFile(toSignData, signDataByte,signDirPath);
		// 修改ofd文件内的数据
		GarsaLixUtils.writeToZip(zipFile, signDirPath + "/SignedValue.dat", stampData);
	}
	
	/**
	 * 返回签名(盖章)原文
	 * @return
	 */
	public byte[] toSignData(String path,String signDirPath) throws ZipException {
		// The path is used only when no archive is attached yet; an instance from createInstance
		// or an earlier doSignature ignores it.
		if(zipFile==null) {
			zipFile = new ZipFile(path);
		}
		// 待签名的数据
		byte[] toSignData = GarsaLixUtils.getFileByte(zipFile, signDirPath + "/SignedValue.dat");
		return toSignData;
	}

	/**
	 * 完成签名并输出文件
	 * @param stampData
	 * @param signDirPath
	 * @throws IOException
	 */
	public void doSignature(byte[] stampData,String signDirPath,String path) throws IOException, ZipException {
		if(zipFile==null) {
			zipFile = new ZipFile(path);
		}
		GarsaLixUtils.writeToZip(zipFile, signDirPath + "/SignedValue.dat", stampData);
	}
	
	/***
	 * 用户方数字签名 
	 * @param originalText
	 * @param signType 调用的算法数字化签名
	 * @return
	 */
	public String DigitSign(String originalText, KGSignType signType) {
		// Returns an empty string, not null, for null or empty input and for any signType other
		// than TYPE_SM2.
		String strRet = "";
		if (originalText != null && !originalText.isEmpty()) {
			if (signType == KGSignType.TYPE_SM2) {//SM2
				// The text is converted with getBytes(), the platform default charset, so
				// VerifySign(String, ...) gives a matching result only for text converted the same
				// way.
				strRet = SM2.getInstance().Sign(originalText.getBytes());
			}			
		}
		return strRet;
	}
	
	/***
	 * 用户方数字签名 
	 * @param originalText
	 * @param signType 调用的算法数字化签名
	 * @return
	 */
	public String DigitSign(byte[] originalText, KGSignType signType) {
		// Same empty-string result as the String overload for empty input or a non-SM2 type.
		String strRet = "";
		if (originalText != null && originalText.length > 0) {
			if (signType == KGSignType.TYPE_SM2) {//SM2
				strRet = SM2.getInstance().Sign(originalText);
			}			
		}
		return strRet;
	}
	
	
	/***
	 * 验签
	 * @param originalText 明文数据
	 * @param signData 签名数据
	 * @param signType 调用的算法验签
	 * @return
	 */
	public boolean VerifySign(byte[] originalText, String signData, KGSignType signType) {
		// False covers a failed check as well as empty input or a non-SM2 type, so the result
		// alone does not tell these apart.
		boolean bRet = false;
		if (originalText != null && originalText.length > 0 && signData != null && !signData.isEmpty()) {
			if (signType == KGSignType.TYPE_SM2) {//SM2
				bRet = SM2.getInstance().Verify(originalText, signData);
			}			
		}
		return bRet;
	}
	
	/***
	 * 验签
	 * @param originalText 明文数据
	 * @param signData 签名数据
	 * @param signType 调用的算法验签
	 * @return
	 */
	public boolean VerifySign(String originalText, String signData, KGSignType signType) {
		boolean bRet = false;
		if (originalText != null && !originalText.isEmpty() && signData != null && !signData.isEmpty()) {
			if (signType == KGSignType.TYPE_SM2) {//SM2
				bRet = SM2.getInstance().Verify(originalText.getBytes(), signData);
			}			
		}
		return bRet;
	}

	/**
	 * 提供工具类对ofd进行操作
	 * 
	 * @return
	 */
	public GarsaLixHummerUtils getGarsaLixHummerUtils() {
		// A new wrapper around the current zipFile on each call; it holds null if no archive is
		// attached yet.
		return new GarsaLixHummerUtils(zipFile);
	}

	/**
	 * 获取ofd总页数
	 */
	public int getPageOfNumber()
			throws ZipException, DocumentException {
		// Counted from the attached archive, so an archive must already be set.
		int number = GarsaLixUtils.getTotalPage(zipFile);
        return number;
	}

	/**
	 * Each pass runs over every step before the next pass begins, so all before() calls finish
	 * before any step executes, and after() runs only once all steps have executed. An exception
	 * in any step stops the remaining passes.
	 */
	class OfdSignatureApCallbackImpl extends OfdSignatureApCallback {
		/**
		 * 执行签章
		 * 
		 */
		@Override
		public void execute() throws IOException, DocumentException, ZipException {
			for (KGExecute executeInterface : executes) {
				executeInterface.before();
			}
			for (KGExecute executeInterface : executes) {
				executeInterface.doExecute(zipFile,multiUserSign);
			}
			for (KGExecute executeInterface : executes) {
				executeInterface.after();
			}
		}

	}

}
