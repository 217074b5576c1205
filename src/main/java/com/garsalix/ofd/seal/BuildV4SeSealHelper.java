/*
 * Builds an electronic seal in two steps. getNeedSigData assembles the seal information (header,
 * ID, properties with a certificate list and validity window, picture and optional extension data)
 * and returns its DER encoding for an outside signer. getSeSeal then wraps those same bytes with
 * the maker certificate and the signature value into the final encoded seal. The certificate list
 * and extension data are instance state that only getNeedSigData reads, so the setters must be
 * called before it.
 */
package com.garsalix.ofd.seal;

import com.kinggrid.gm.ses.ExtensionDatas;
import com.kinggrid.gm.ses.SesEsPictrueInfo;
import com.kinggrid.gm.ses.v4.CertDigestList;
import com.kinggrid.gm.ses.v4.CertInfoList;
import com.kinggrid.gm.ses.v4.CertListType;
import com.kinggrid.gm.ses.v4.SeSeal;
import com.kinggrid.gm.ses.v4.SesEsPropertyInfo;
import com.kinggrid.gm.ses.v4.SesHeader;
import com.kinggrid.gm.ses.v4.SesSealInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * 生成符合GM/T 0031 4.0标准的Seal.esl文件
 * 
 */
public class BuildV4SeSealHelper {

	private CertInfoList certs;
	private CertDigestList certDigestList;
	/**
	 * Selects which of certs and certDigestList goes into the properties. Each setter overwrites
	 * it, so the later of setCerts and setCertDigestList wins, while the other list field keeps
	 * its old value.
	 */
	private int certListType;
	private ExtensionDatas extensionDatas;

	/**
	 * 设置其他属性
	 * 
	 * @param extensionDatas
	 */
	public void setExtensionDatas(ExtensionDatas extensionDatas) {
		this.extensionDatas = extensionDatas;
	}

	/**
	 * 设置证书
	 * 
	 * @param certs
	 */
	public void setCerts(CertInfoList certs) {
		this.certListType = CertListType.CERT_LIST_TYPE.getType();
		this.certs = certs;
	}

	/**
	 * 设置证书摘要
	 * 
	 * @param certDigestList
	 */
	public void setCertDigestList(CertDigestList certDigestList) {
		this.certListType = CertListType.CERTDIGEST_LIST_Type.getType();
		this.certDigestList = certDigestList;
	}

	/**
	 * 获取需要签名的值
	 * 
	 * @param image 图像式样
	 * @param periodOfValidity 有效期
	 * @param type 印章类型
	 * @param name 印章名称
	 * @param esid 印章唯一标识
	 * @return
	 * @throws IOException
	 */
	public byte[] getNeedSigData(byte[] image, int periodOfValidity, int type, String name, String esid)
			throws IOException {
		SesSealInfo sealInfo = new SesSealInfo();
		// header
		SesHeader header = new SesHeader();
		sealInfo.setHeader(header);
		sealInfo.setEsID(esid);
		Calendar calendar = Calendar.getInstance();
		Date createDate = calendar.getTime();
		// Validity counts whole calendar years from the creation moment: periodOfValidity 5 puts
		// validEnd five years after createDate, and 0 makes the two equal.
		calendar.add(Calendar.YEAR, periodOfValidity);
		Date validEnd = calendar.getTime();
		SesEsPropertyInfo propertyInfo = new SesEsPropertyInfo();
		propertyInfo.setType(type);
		propertyInfo.setName(name);
		propertyInfo.setCertListType(certListType);
		// Any value other than the certificate-list type takes the digest-list branch.
		if (certListType == CertListType.CERT_LIST_TYPE.getType()) {
			propertyInfo.setCerts(certs);
		} else {
			propertyInfo.setCertDigestList(certDigestList);
		}
		propertyInfo.setCreateDate(createDate);//制章时间
		propertyInfo.setValidStart(createDate);//有效开始时间
		propertyInfo.setValidEnd(validEnd);//有效结束时间
		sealInfo.setProperty(propertyInfo);
		//picture
		SesEsPictrueInfo pictrueInfo = new SesEsPictrueInfo();
		pictrueInfo.setType(getFormatName(image));
		pictrueInfo.setData(image);
		// The image is decoded again from a fresh stream over the same array, because
		// getFormatName opened and closed its own stream.
		BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(image));
		pictrueInfo.setWidth(px2mm(bufferedImage.getWidth()));
		pictrueInfo.setHeight(px2mm(bufferedImage.getHeight()));
		sealInfo.setPicture(pictrueInfo);
		//extensionDatas
		if (extensionDatas != null) {
			sealInfo.setExtDatas(extensionDatas);
		}
		// Encoding happens last, so everything set above, including the optional extension data,
		// is part of the signed bytes. The signature made over them must be passed to getSeSeal
		// together with these exact bytes.
		ASN1Primitive sealinfoPrimitive = sealInfo.toASN1Primitive();
		byte[] needSigData = sealinfoPrimitive.getEncoded();
		return needSigData;
	}

	/**
	 * 获取印章数据
	 * 
	 * @param needSigData
	 *            生成签名数据需要的签章内容
	 * @param makerCert
	 *            制章者证书
	 * @param signedValue
	 *            签名值
	 * @return 符合GM/T 0031 4.0标准的Seal.esl文件
	 * @throws IOException
	 * @throws CRLException
	 * @throws ParseException
	 */
	public byte[] getSeSeal(byte[] needSigData, byte[] makerCert, byte[] signedValue) throws IOException,
			ParseException, CRLException {
		SeSeal seSeal = new SeSeal();
		// needSigData must be the unchanged output of getNeedSigData, because the signed value
		// covers exactly those bytes.
		seSeal.seteSealInfo(needSigData);
		seSeal.setCert(makerCert);
		seSeal.setSignedValue(signedValue);
		byte[] seSealEncoded = seSeal.toASN1Primitive().getEncoded();

		// 验证签名是否正确
		SeSeal sealInstance = SeSeal.getInstance(seSealEncoded);
		sealInstance.verify(null, null);

		return seSealEncoded;
	}

	private String getFormatName(byte[] image) throws IOException {
		ImageInputStream iis = null;
		ImageReader reader = null;
		try {
			iis = ImageIO.createImageInputStream(new ByteArrayInputStream(image));
			Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
			// Only the first matching reader is used; when no reader recognises the data the
			// method returns "PNG".
			if (iter.hasNext()) {
				reader = iter.next();
			} else {
				return "PNG";
			}
		} finally {
			if (iis != null) {
				iis.close();
			}
		}
		// The stream is already closed here, but the reader was never given it, and getFormatName
		// only reports the format name of its provider.
		return reader.getFormatName();
	}

	private int px2mm(float px) {
		// A 96-pixel side gives round(96 / 960 * 254) = round(25.4) = 25.
		return Math.round((px / 960f) * 254f);
	}
}
