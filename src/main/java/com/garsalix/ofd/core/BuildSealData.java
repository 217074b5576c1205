/*
 * Builds a DER-encoded electronic seal in two stages. getToSignData assembles the seal
 * information, the signer certificate and an algorithm identifier into one sequence, getSignData
 * signs those bytes either locally with SM2 or through a remote signing service, and getSealData
 * re-reads the to-sign bytes and wraps them with the signature into the final seal. When no
 * certificate is passed in, getToSignData generates an SM2 key pair and a certificate and keeps
 * the pair in a field, which the local signing path later reads, so that call has to come first.
 * dealSignData separately turns a DER SEQUENCE of two INTEGERs into a 64-byte r||s array.
 */
package com.garsalix.ofd.core;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.SM2;
import com.garsalix.ofd.User;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.utils.GarsaLixUtils;
import com.garsalix.ofd.utils.ServerSignUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

/**
 * 此处的印章是遵循国密版的
 */
public class BuildSealData
{
  private static final String	SEALHEADERID	= "ES";	      //印章头信息  ES
  private static final String	SEALHEADERVID	= "ExampleVendor"; //印章头信息  厂商标识
  private String				sealPropertyName;
  /**
   * Certificate bytes placed in the property list; when null, getToSignData replaces it with a
   * generated certificate.
   */
  private byte[]				sealPropertyCer;
  private String				sealPropertyCreateDate;          //印章信息 制章日期
  private String				sealPropertyValidStart;        //印章信息 有效起始日期
  /**
   * Number of years GetValidEnd adds to the current date; it is narrowed to int there.
   */
  private long				  sealPeriod;                      //印章信息 有效期
  private String				sealPicType;                     //印章信息 图像类型描述
  private byte[]				sealPicData;                     //印章信息 图像数据
  private Float				  sealPicWidth;                    //印章信息 印章图像宽度
  private Float				  sealPicHeight;                   //印章信息 印章图像高度
  /**
   * Certificate written after the seal information; it starts as the same array as sealPropertyCer
   * and is reassigned with it when a certificate is generated.
   */
  private byte[]				signCerData;
  /**
   * Written as the last element of the to-sign sequence and carried over unchanged by getSealData.
   */
  private String				signAlgoId	= "1.2.156.10197.1.501"; //SGD_SM3_SM2
  
  /**
   * Assigned only inside getToSignData when a certificate has to be generated; the local path of
   * getSignData signs with it, so it stays null if the caller supplied a certificate or never
   * called getToSignData.
   */
  private AsymmetricCipherKeyPair keyPair;
  /**
   * Stores the arguments as given; the two date strings are later passed unchanged to DERUTCTime.
   */
  public BuildSealData(String sealPropertyName, byte[] sealPropertyCer, String sealPicType, byte[] sealPicData, Float sealPicWidth, Float sealPicHeight, String sealPropertyCreateDate, String sealPropertyValidStart, long sealPeriod)
  {
    this.sealPropertyName = sealPropertyName;
    this.sealPropertyCer = sealPropertyCer;
    this.sealPicType = sealPicType;
    this.sealPicData = sealPicData;
    this.sealPicWidth = sealPicWidth;
    this.sealPicHeight = sealPicHeight;
    this.sealPeriod = sealPeriod;
    this.signCerData = sealPropertyCer;
      this.sealPropertyCreateDate = sealPropertyCreateDate;
      this.sealPropertyValidStart = sealPropertyValidStart;
  }

  /**
   * 获取印章签名信息
   */
  public byte[] getToSignData()
  {
    ByteArrayOutputStream outputStream = null;
    DEROutputStream derOutputStream = null;
    try
    {
      outputStream = new ByteArrayOutputStream();
      derOutputStream = new DEROutputStream(outputStream);
      // Result layout is SEQUENCE { sealInfo SEQUENCE { header, seal ID, property, picture,
      // extension }, OCTET STRING certificate, OBJECT IDENTIFIER }, which getSealData reads back
      // by positions 0, 1 and 2.
      ASN1EncodableVector SESeal = new ASN1EncodableVector();
      ASN1EncodableVector sealInfo = new ASN1EncodableVector();
      {
        ASN1EncodableVector header = new ASN1EncodableVector();
        header.add(new DERIA5String(SEALHEADERID));
        // Header version is fixed at 2.
        header.add(new DERInteger(2L));
        header.add(new DERIA5String(SEALHEADERVID));
        sealInfo.add(new DERSequence(header));

        // A new random UUID is drawn on every call, so two calls give different bytes; the bytes
        // that are signed have to be the same ones later passed to getSealData.
        sealInfo.add(new DERIA5String(UUID.randomUUID().toString()));//印章ID

        ASN1EncodableVector propertyInfo = new ASN1EncodableVector();
        propertyInfo.add(new DERInteger(2L));//印章类型
        propertyInfo.add(new DERUTF8String(sealPropertyName));

        ASN1EncodableVector certList = new ASN1EncodableVector();
          // 未提供证书时生成SM2密钥对并构建证书
          if(sealPropertyCer == null){
              // Key generation happens only on the first call without a certificate; afterwards
              // sealPropertyCer is non-null and the same pair and certificate are reused.
              SM2 sm2 = SM2.getInstance();
              keyPair = sm2.ecc_key_pair_generator.generateKeyPair();
            sealPropertyCer = CertUtil.buildCert(keyPair);
            // Keeping signCerData equal to the generated certificate makes the outer certificate
            // element match the one in the property list.
            signCerData = sealPropertyCer;
          }
        certList.add(new DEROctetString(sealPropertyCer));
        propertyInfo.add(new DERSequence(certList));

        // Creation and start dates go in as given, while the end date comes from GetValidEnd and
        // counts from the current time rather than from the start date.
        propertyInfo.add(new DERUTCTime(sealPropertyCreateDate));

        propertyInfo.add(new DERUTCTime(sealPropertyValidStart));

        propertyInfo.add(new DERUTCTime(GetValidEnd()));

        sealInfo.add(new DERSequence(propertyInfo));

        ASN1EncodableVector picInfo = new ASN1EncodableVector();
        picInfo.add(new DERIA5String(sealPicType));//图片类型

        picInfo.add(new DEROctetString(sealPicData));//图像数据

        // longValue drops the fraction, e.g. a width of 40.9 is encoded as 40; a null width or
        // height throws, and the catch below turns that into a RuntimeException.
        picInfo.add(new DERInteger(sealPicWidth.longValue()));
        picInfo.add(new DERInteger(sealPicHeight.longValue()));

        sealInfo.add(new DERSequence(picInfo));

        ASN1EncodableVector extData = new ASN1EncodableVector();
        // The extension block is always written as an empty sequence.
        sealInfo.add(new DERSequence(extData));

      }
      SESeal.add(new DERSequence(sealInfo));
      SESeal.add(new DEROctetString(signCerData));//签名证书
      SESeal.add(new DERObjectIdentifier(signAlgoId));//签名算法
      derOutputStream.writeObject(new DERSequence(SESeal));
      derOutputStream.flush();
    }
    catch (Exception e)
    {
      // Every failure, including ASN.1 and key-generation errors, surfaces as an unchecked
      // RuntimeException wrapping the cause.
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        // Close errors are only printed; the bytes already flushed stay in the in-memory buffer
        // returned below.
        derOutputStream.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    return outputStream.toByteArray();
  }

  /**
   * 印章组装
   */
  public byte[] getSealData(byte[] toSignData, byte[] signValue) throws IOException
  {
    ByteArrayOutputStream outputStream = null;
    DEROutputStream derOutputStream = null;
    try
    {
      outputStream = new ByteArrayOutputStream();
      derOutputStream = new DEROutputStream(outputStream);

      // Expects exactly the layout written by getToSignData; another structure fails with a
      // ClassCastException on the casts below.
      ASN1InputStream asn1ToSignData = new ASN1InputStream(toSignData);
      ASN1Sequence toASN1SignData = (ASN1Sequence) asn1ToSignData.readObject();
      ASN1Sequence sealInfo = (ASN1Sequence) toASN1SignData.getObjectAt(0);

      ASN1EncodableVector signInfo = new ASN1EncodableVector();
      // The certificate and algorithm identifier move from the top level into a nested sequence
      // followed by the signature as a BIT STRING, giving SEQUENCE { sealInfo, SEQUENCE {
      // certificate, algorithm, signature } }.
      signInfo.add((DEROctetString) toASN1SignData.getObjectAt(1));
      signInfo.add((ASN1ObjectIdentifier) toASN1SignData.getObjectAt(2));

      signInfo.add(new DERBitString(signValue));

      ASN1EncodableVector SESeal = new ASN1EncodableVector();
      SESeal.add(sealInfo);
      SESeal.add(new DERSequence(signInfo));

      derOutputStream.writeObject(new DERSequence(SESeal));

      derOutputStream.flush();
    }
    finally
    {
      // Unlike getToSignData, a close error here propagates to the caller as IOException.
      derOutputStream.close();
    }
    return outputStream.toByteArray();
  }



    /**
     * Adds sealPeriod years to the current time, e.g. a period of 5 gives the moment five years
     * from now, and returns the string form of a DERUTCTime, which getToSignData wraps in
     * DERUTCTime again.
     */
    public String GetValidEnd() {
      //当前日期加上 印章有效期（年）
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, (int)sealPeriod);
        DERUTCTime derUTCTime = new DERUTCTime(cal.getTime());
      return derUTCTime.toString();
    }

    /**
   * 签名
   *
   * @param toSignData
   *            待签名数据
   * @param url
   *            签名服务地址
   * @param signsn
   *            签名者标识
   * @param keysn
   *            证书标识
   * @param hashType
   *            杂凑算法
   * @return 签名值
   * @throws IOException
   */
  public byte[] getSignData(byte[] toSignData, String url, String signsn, String keysn, KGHashType hashType)
          throws IOException
  {
    byte[] signature = null;
    // A null or empty URL selects local SM2 signing with the key pair from getToSignData; any
    // other URL sends the Base64-encoded data to a remote service.
    if (url == null || "".equals(url))
    {
      SM2 sm2 = SM2.getInstance();
      signature = sm2.sign(keyPair,toSignData);
    }
    else
    {
      KGBase64 base64 = new KGBase64();
      String toSignBase64 = base64.encode(toSignData);
      String signResult = null;
      // Without a key serial one service call is made; with one, the serial is wrapped in a User
      // and a different service call is used.
      if (keysn == null || "".equals(keysn))
      {
        signResult = ServerSignUtil.signByZzkkServer(url, toSignBase64);
      }
      else
      {
        User user = new User();
        user.setKeysn(keysn);
        signResult = ServerSignUtil.signByISignatureServerSM2(url, toSignBase64, user);
      }
      // The service reply is Base64 text and is decoded into the returned signature bytes.
      signature = base64.decode(signResult);
    }
    return signature;
  }


  /**
   * 密码机签名值解析
   * 密码机返回的数据并不是签名后的原始数据值，需要解析一下，即：假设签名后的数据是sign(sm2-r||sm2-s)，
   * 因为密码机返回了 大数+编码 的格式 如：02 20 ****(大数) 02 20 。。。（大数）
   * 所以需要解析出真正的原始数据
   *
   * @param sign
   * @return
   * @throws IOException
   */
  protected static byte[] dealSignData(byte[] sign) throws IOException
  {
    ByteArrayInputStream bis = new ByteArrayInputStream(sign);
    ASN1InputStream asn1InputStream = new ASN1InputStream(bis);
    byte[] signature = null;
    try
    {
      // Input is a SEQUENCE of two INTEGERs r and s, each encoded as tag byte, length byte and
      // value bytes.
      ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();

	  // 下面代码是提取出来 密码机返回签名值的数据部分
      signature = new byte[64];
      // r is right-aligned into bytes 0 to 31: 35 bytes means a leading zero after the two header
      // bytes, so 32 bytes are copied from offset 3; 34 bytes means 32 value bytes from offset 2;
      // a 33-byte encoding copies its 31 value bytes to offset 1, leaving byte 0 as zero.
      byte[] encodedR = sequence.getObjectAt(0).toASN1Primitive().getEncoded();
      if (encodedR.length == 35)
        System.arraycopy(encodedR, 3, signature, 0, 32);
      else if (encodedR.length == 34)
        System.arraycopy(encodedR, 2, signature, 0, 32);
      else
        System.arraycopy(encodedR, 2, signature, 34 - encodedR.length, encodedR.length - 2);
      // s fills bytes 32 to 63 the same way, e.g. a 33-byte encoding lands at offset 66 - 33 = 33.
      byte[] encodedS = sequence.getObjectAt(1).toASN1Primitive().getEncoded();
      if (encodedS.length == 35)
        System.arraycopy(encodedS, 3, signature, 32, 32);
      else if (encodedS.length == 34)
        System.arraycopy(encodedS, 2, signature, 32, 32);
      else
        System.arraycopy(encodedS, 2, signature, 66 - encodedS.length, encodedS.length - 2);
    }
    finally
    {
      // The stream is closed even when parsing or a cast fails.
      GarsaLixUtils.close(asn1InputStream);
    }
    return signature;
  }
}
