/*
 * Produces seal signatures whose signing is done by a remote server. getCer fetches and caches the
 * certificate from the server at url for the user unless setCer supplied one. getToSignData hashes
 * Signature.xml and wraps the hash in a version-dependent ASN.1 sequence, and getSignData sends
 * that sequence, Base64-encoded, to the server unless setSigndata supplied a ready signature.
 * createDatFile combines the to-sign bytes, the certificate, the signature and, for version "4",
 * an optional timestamp into the encoded signature file, with cer shared state read by several of
 * these methods.
 */
package com.garsalix.ofd.signinter;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.KGSM3Digest;
import com.garsalix.exception.KGServerInterfaceErrorException;
import com.garsalix.ofd.User;
import com.garsalix.ofd.core.GMSesSignature;
import com.garsalix.ofd.core.SesSignature;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.executes.OfdElectronicSeal4KG;
import com.garsalix.ofd.signinter.tsa.impl.TimeStampByServer;
import com.garsalix.ofd.utils.ServerSignUtil;
import com.garsalix.ofd.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.io.Streams;

/**
 * 基于服务器的签章接口实现
 */
public class SignatureInterByServer extends SignatureInterBase implements
		SignatureInter {
	/**
	 * Server address used for certificate and signing requests, and handed to a TimeStampByServer
	 * before timestamping.
	 */
	private String url;
	/**
	 * Stored only by the deprecated constructor and setKeysn; requests identify the signer through
	 * user instead.
	 */
	private String keysn;
	/**
	 * DER certificate bytes, filled by setCer or lazily by getCer; subclasses may replace them.
	 */
	protected byte[] cer;
	/**
	 * A ready signature; when it is non-null, getSignData returns it and makes no server call.
	 */
	protected byte[] signdata;
	private User user;
	/**
	 * Only stored and returned in this class.
	 */
	private String signsn;
	private KGHashType hashType = KGHashType.HASH_TYPE_SM3;

	public SignatureInterByServer(OfdElectronicSeal4KG ofdElectronicSeal4KG, String url) {
		this.ofdElectronicSeal4KG = ofdElectronicSeal4KG;
		this.url = url;
	}

	/**
	 * @deprecated 请使用SignatureInterByServer(OfdElectronicSeal4KG ofdElectronicSeal4KG, String url, User user)
	 */
	@Deprecated
	public SignatureInterByServer(OfdElectronicSeal4KG ofdElectronicSeal4KG, String url, String keysn) {
		this.ofdElectronicSeal4KG = ofdElectronicSeal4KG;
		this.url = url;
		this.keysn = keysn;
		// The key serial is wrapped in a User so this constructor follows the same request path as
		// the User-taking one.
		this.user = new User().buildByKeySn(keysn);
	}

	/**
	 * @param user 通过keysn或usercode标识签名用户
	 */
	
	public SignatureInterByServer(OfdElectronicSeal4KG ofdElectronicSeal4KG, String url, User user) {
		this.ofdElectronicSeal4KG = ofdElectronicSeal4KG;
		this.url = url;
		this.user = user;
	}

	public SignatureInterByServer() {
	}

	/**
	 * 设置证书
	 */
	public void setCer(byte[] cer) {
		this.cer = cer;
	}

	public void setSigndata(byte[] signdata) {
		this.signdata = signdata;
	}

	/**
	 * 设置证书
	 */
	public void setCer(InputStream is) throws IOException {
		byte[] cer = null;
		try {
			// A read failure is rethrown unchecked; the stream is closed either way, and only an
			// IOException from close itself escapes as declared.
			cer = Streams.readAll(is);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			is.close();
		}
		this.cer = cer;
	}

	/**
	 * 设置hash算法
	 */
	public void setHashType(KGHashType hashType) {
		this.hashType = hashType;
	}

	/**
	 * 获取hash算法
	 */
	public KGHashType getHashType() {
		return this.hashType;
	}

	public String getKeysn() {
		return keysn;
	}

	public void setKeysn(String keysn) {
		this.keysn = keysn;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getSignsn() {
		return signsn;
	}

	public void setSignsn(String signsn) {
		this.signsn = signsn;
	}

	/**
	 * 获取签章公钥证书
	 */
	@Override
	public X509CertificateStructure getCer() throws IOException {
		// The server is asked only while no certificate is held; later calls reuse the decoded
		// bytes, and one set by setCer is never replaced.
		if (this.cer == null) {
			String certBase64 = ServerSignUtil
					.getCertFromISignatureServer(this.url,this.user);
			KGBase64 base64 = new KGBase64();
			this.cer = base64.decode(certBase64);
		}
		X509CertificateStructure cert = new X509CertificateStructure(
				(ASN1Sequence) ASN1Primitive.fromByteArray(this.cer));
		return cert;
	}

	/**
	 * 获取签名算法名称
	 */
	@Override
	public String getSignMethod() {
		String signMethod = null;
		if (this.hashType == KGHashType.HASH_TYPE_SM3) {
			signMethod = "1.2.156.10197.1.501";// "SM2WithSM3";
		} else if (this.hashType == KGHashType.HASH_TYPE_SHA1) {
			signMethod = "SHA1WithRSA";
		}
		return signMethod;
	}

	/**
	 * 获取摘要算法名称
	 */
	@Override
	public String getDigestMethod() {
		String digestMethod = null;
		if (this.hashType == KGHashType.HASH_TYPE_SM3) {
			digestMethod = "1.2.156.10197.1.401";// "SM3";
		} else if (this.hashType == KGHashType.HASH_TYPE_SHA1) {
			digestMethod = "SHA1";
		}
		return digestMethod;
	}

	/**
	 * 获取摘要数据(对指定文件进行摘要的摘要)
	 */
	@Override
	public byte[] getDigestData(ZipInputStream zis) throws IOException {
		byte[] digestData = null;
		if (this.hashType == KGHashType.HASH_TYPE_SM3) {
			digestData = KGSM3Digest.getSm3Digest(zis);
		} else if (this.hashType == KGHashType.HASH_TYPE_SHA1) {
			digestData = getSHA1HashData(zis);
		}
		return digestData;
	}

	/**
	 * 获取待签名数据
	 */
	@Override
	public byte[] getToSignData(String signDirPath, ZipFile zipFile,
			String timeInfo) throws IOException, ZipException {
		ZipInputStream signatureXmlInStream = zipFile.getInputStream(zipFile
				.getFileHeader(signDirPath + "/" + "Signature.xml"));
		byte[] dataHash = null;
		if (this.hashType == KGHashType.HASH_TYPE_SM3) {
			dataHash = KGSM3Digest.getSm3Digest(signatureXmlInStream);
		} else if (this.hashType == KGHashType.HASH_TYPE_SHA1) {
			dataHash = getSHA1HashData(signatureXmlInStream);
		}
		DERSequence sequence = null;
		if(localversion.get().equals("4")){
			sequence = SesSignature.getToSignData(local.get(), timeInfo, dataHash, "/" + signDirPath + "/" + "Signature.xml");
		}else{
			// this.cer is passed as stored, so it is null here unless getCer or setCer ran
			// earlier.
			sequence = GMSesSignature.getGMToSignData(local.get(), timeInfo,
					dataHash, "/" + signDirPath + "/" + "Signature.xml",
					this.cer, this.hashType);
		}
		return sequence.getEncoded();
	}

	/**
	 * 获取签名结果
	 */
	@Override
	public byte[] getSignData(byte[] toSignData) {
		KGBase64 base64 = new KGBase64();
		String signResult = null;
		byte[] sign = this.signdata;
		// Without a preset signature, user must be non-null: a user with a key serial or user code
		// is signed through signByISignatureServerSM2, otherwise signByZzkkServer is used; either
		// reply is Base64 and is decoded into the result.
		if (this.signdata == null) {
			//判断是否设置了keysn或usercode
			if(StringUtils.isNotEmpty(this.user.getKeysn())||StringUtils.isNotEmpty(this.user.getUsercode())){
				// 调iSignatureServer服务，获取签名结果
				signResult = ServerSignUtil.signByISignatureServerSM2(this.url,
						base64.encode(toSignData),this.user);
			} else {
				signResult = ServerSignUtil.signByZzkkServer(this.url,
						base64.encode(toSignData));
			}
			sign = base64.decode(signResult);
		}
		return sign;
	}
	
	/**
	 * 生成条带文件
	 */
	@Override
	public byte[] createDatFile(byte[] toSignData, byte[] signData,
			String signDirPath) throws IOException {
		// toSignData must be the encoding from getToSignData; a top-level object that is not a
		// DLSequence fails with ClassCastException.
		DLSequence sequence = (DLSequence) ASN1Primitive.fromByteArray(toSignData);
		DERSequence sesSignature=null;
		// The layout here follows the base-class version value, not a version read from
		// toSignData.
		if(localversion.get().equals("4")){
			sequence = (DLSequence) ASN1Primitive.fromByteArray(toSignData);
			byte[] timestamp=null;
			if(timeStampInter!=null){
				// A server-backed timestamp source is given this instance's url before it is used.
				if(timeStampInter instanceof TimeStampByServer){
					TimeStampByServer timeStampByServer=(TimeStampByServer) timeStampInter;
					timeStampByServer.setUrl(url);
					timeStampInter=timeStampByServer;
				}
				timestamp=timeStampInter.getTimeStamp(signData);
				try {
					// The reply may be a full timestamp response, so it is reduced to the token
					// before embedding.
					timestamp = getTimeStampToken(timestamp);
				} catch (IOException e) {
					throw new RuntimeException(e);
				} catch (TSPException e) {
					throw new RuntimeException(e);
				}
			}
			sesSignature = SesSignature.getSesSignature(sequence, this.cer, signData, timestamp);
		}else{
			sesSignature = GMSesSignature.getGMSesSignature(sequence, signData);
		}
		return sesSignature.getEncoded();
	}

	/**
	 * 获取时间戳Token数据
	 */
	private byte[] getTimeStampToken(byte[] respBytes) throws IOException,
			TSPException {
		// A full response starts with a status sequence and carries the token second, while a bare
		// token is returned as is; e.g. status 0 with two elements yields the second element's
		// encoding, status 2 throws with "2" in the message, and status 0 alone throws for missing
		// data.
		ASN1Sequence respSeq = ASN1Sequence.getInstance(respBytes);
		if (!(respSeq.getObjectAt(0) instanceof ASN1Sequence)) {
			// 不是带状态信息的响应，直接返回整个响应报文
			return respBytes;
		}

		// 校验时间戳服务状态,只有作为该字段值的整数值为0,时间戳才是有效的
		ASN1Sequence pkiStatusInfoSeq = (ASN1Sequence) respSeq.getObjectAt(0);
		ASN1Integer pkiStatusInt = (ASN1Integer) pkiStatusInfoSeq.getObjectAt(0);
		// A null status integer is treated as 0.
		int value = pkiStatusInt==null?0:pkiStatusInt.getValue().intValue();
		if (value != 0) {
			throw new KGServerInterfaceErrorException("不合法的时间戳响应, 响应状态为："
					+ String.valueOf(value));
		}

		if (respSeq.size() < 2) {
			throw new KGServerInterfaceErrorException("不合法的时间戳响应数据!");
		}

		// 返回时间戳二进制编码
		return respSeq.getObjectAt(1).toASN1Primitive().getEncoded();
	}

	/**
	 * Turns a DER SEQUENCE of two INTEGERs into 64 bytes, 32 per integer. A 35-byte INTEGER is
	 * tag, length, a 0x00 sign pad and 32 value bytes, so copying starts at 3. A 34-byte one has
	 * no pad and starts at 2. A shorter one has fewer value bytes, which are right-aligned behind
	 * zeros.
	 */
	@SuppressWarnings("resource")
	protected byte[] dealSignData(byte[] sign) throws IOException {
		byte[] signature = null;
		try {
			ASN1Sequence sequence = (ASN1Sequence) DLSequence.fromByteArray(sign);
			signature = new byte[64];
			byte[] rEncoded = sequence.getObjectAt(0).toASN1Primitive().getEncoded();
			if (rEncoded.length == 35) {
				System.arraycopy(rEncoded, 3, signature, 0, 32);
			} else if (rEncoded.length == 34) {
				System.arraycopy(rEncoded, 2, signature, 0, 32);
			} else {
				// Example: an r encoded in 33 bytes holds 31 value bytes, copied to offset
				// 34-33=1, so byte 0 stays zero.
				System.arraycopy(rEncoded, 2, signature, 34 - rEncoded.length, rEncoded.length - 2);
			}
			byte[] sEncoded = sequence.getObjectAt(1).toASN1Primitive().getEncoded();
			if (sEncoded.length == 35) {
				System.arraycopy(sEncoded, 3, signature, 32, 32);
			} else if (sEncoded.length == 34) {
				System.arraycopy(sEncoded, 2, signature, 32, 32);
			} else {
				// Example: an s encoded in 33 bytes goes to offset 66-33=33, the second half's
				// offset 1.
				System.arraycopy(sEncoded, 2, signature, 66 - sEncoded.length, sEncoded.length - 2);
			}
		} catch (Exception e) {
			// Any parse or copy failure, such as an INTEGER longer than 35 bytes giving a negative
			// offset, is rethrown unchecked.
			throw new RuntimeException(e);
		}
		return signature;
	}

}
