/*
 * Builds an electronic seal whose to-sign part is only the seal-information sequence, with header
 * version 4, a caller-chosen seal ID and type, GeneralizedTime dates and up to three extensions.
 * GetToSignData encodes that sequence, the static getSignData signs the bytes either on a device
 * through a JCE provider or through an HTTP signing server, and the static getSealData parses the
 * to-sign bytes and appends the first certificate, the algorithm identifier and the signature.
 * signAlgoId is static and set by getSignData, so all instances share it and getSealData writes
 * whatever the latest getSignData chose.
 */
package com.garsalix.ofd.core;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.utils.DbStepHttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Calendar;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * 电子印章构建
 */
public class BuildZWSealData
{
  private static final String	   SEALHEADERID	  = "ES";	      //头标识为 ES
  private static final String	   SEALHEADERVID	= "ExampleVendor"; //厂商标识
  /**
   * Written as the header version, so these seals carry 4 where BuildSealData writes 2.
   */
  private static final int		 SEALHEADERVERSION=4;
  private String sealPropertyName;
  private byte[] sealPropertyCer;
  private String sealPropertyCreateDate;          //印章信息 制章日期
  private String sealPropertyValidStart;        //印章信息 有效起始日期
  private long sealPeriod;                      //印章信息 有效期
  private String sealPicType;                     //印章信息 图像类型描述
  private byte[] sealPicData;                     //印章信息 图像数据
  private Float sealPicWidth;                    //印章信息 印章图像宽度
  private Float sealPicHeight;                   //印章信息 印章图像高度
  private byte[] signCerData;
  /**
   * Static and overwritten by each getSignData call; getSealData reads it, so every seal and
   * thread shares one value.
   */
  private static String signAlgoId	= "1.2.156.10197.1.501"; //签名算法：SM2签名（SM3withSM2）
  /**
   * Holds the vector from the latest GetToSignData call.
   */
  private ASN1EncodableVector sealInfo = null;
  /**
   * 印章类型：1 至 5
   */
  private int sealtype;

  /**
   * Written verbatim as the seal ID, unlike BuildSealData, which draws a random UUID.
   */
  private String esID;

  //扩展项：extnID, critical, extnValue
  private String[] extnID = new String[3];
  private boolean[] critical = new boolean[3];
  private String[] extnValue = new String[3];
  /**
   * The certificate array is shared by sealPropertyCer and signCerData, and every value is read
   * only when GetToSignData runs.
   */
  public BuildZWSealData(String sealPropertyName, byte[] sealPropertyCer,int sealType, String sealPicType, byte[] sealPicData, Float sealPicWidth, Float sealPicHeight, String sealPropertyCreateDate, String sealPropertyValidStart, long sealPeriod,String esID, String[] extnID, boolean[] critical, String[] extnValue)
  {
    this.sealPropertyName = sealPropertyName;
    this.sealPropertyCer = sealPropertyCer;
    this.sealtype = sealType;
    this.esID = esID;
    this.sealPicType = sealPicType;
    this.sealPicData = sealPicData;
    this.sealPicWidth = sealPicWidth;
    this.sealPicHeight = sealPicHeight;
    this.sealPeriod = sealPeriod;
    signCerData = sealPropertyCer;
    this.sealPropertyCreateDate = sealPropertyCreateDate;
    this.sealPropertyValidStart = sealPropertyValidStart;
    this.extnID = extnID;
    this.critical = critical;
    this.extnValue = extnValue;
  }
  /**
   * Replaces the extension arrays; the change takes effect on the next GetToSignData call.
   */
  public void SetExtn(String[] extnID, boolean[] critical, String[] extnValue)
  {
    this.extnID = extnID;
    this.critical = critical;
    this.extnValue = extnValue;
  }
  public  byte[] GetToSignData(){
    ByteArrayOutputStream outputStream = null;
    DEROutputStream derOutputStream = null;
    try
    {
      outputStream = new ByteArrayOutputStream();
      derOutputStream = new DEROutputStream(outputStream);
      // A fresh vector on each call keeps repeated calls from accumulating elements.
      sealInfo = new ASN1EncodableVector();
      ASN1EncodableVector header = new ASN1EncodableVector();
      header.add(new DERIA5String(SEALHEADERID));
      header.add(new DERInteger(SEALHEADERVERSION));
      header.add(new DERIA5String(SEALHEADERVID));
      sealInfo.add(new DERSequence(header));

      sealInfo.add(new DERIA5String(esID));//印章ID
      ASN1EncodableVector propertyInfo = new ASN1EncodableVector();

      // Types 1 to 5 are encoded as the same INTEGER value; any other value throws, and the catch
      // below wraps that exception in another RuntimeException.
      switch (sealtype){
        case 1:
          propertyInfo.add(new DERInteger(1L));//印章类型
          break;
        case 2:
          propertyInfo.add(new DERInteger(2L));//印章类型
          break;
        case 3:
          propertyInfo.add(new DERInteger(3L));//印章类型
          break;
        case 4:
          propertyInfo.add(new DERInteger(4L));//印章类型
          break;
          case 5:
              propertyInfo.add(new DERInteger(5L));//印章类型
              break;
        default:
          throw new RuntimeException("无效的印章类型：" + sealtype);
      }
      propertyInfo.add(new DERUTF8String(sealPropertyName));
      // A fixed INTEGER 1 follows the name, ahead of the certificate list.
      propertyInfo.add(new DERInteger(1L));

      // The list holds one octet string; getSealData takes it back out as position 3 of this
      // property sequence.
      propertyInfo.add(new DERSequence(new DEROctetString(sealPropertyCer)));

      propertyInfo.add(new DERGeneralizedTime(sealPropertyCreateDate));

      propertyInfo.add(new DERGeneralizedTime(sealPropertyValidStart));

      // End date is the current time plus sealPeriod years, not the start date plus the period.
      propertyInfo.add(new DERGeneralizedTime(GetValidEnd()));

      sealInfo.add(new DERSequence(propertyInfo));

      ASN1EncodableVector picInfo = new ASN1EncodableVector();
      picInfo.add(new DERIA5String(sealPicType));//图片类型

      picInfo.add(new DEROctetString(sealPicData));//图像数据

      // Fractions are dropped, e.g. 42.5 becomes 42.
      picInfo.add(new DERInteger(sealPicWidth.longValue()));
      picInfo.add(new DERInteger(sealPicHeight.longValue()));

      sealInfo.add(new DERSequence(picInfo));

      ASN1EncodableVector extData = new ASN1EncodableVector();

      // Extensions are written only when both extnID and extnValue have at least three entries,
      // and then exactly the first three; otherwise the sequence stays empty. critical is read at
      // indexes 0 to 2 as well.
      if(!(extnID.length<3 || extnValue.length<3))
      {
        ASN1EncodableVector ext = new ASN1EncodableVector();
        ext.add(new DERObjectIdentifier(extnID[0]));
        ext.add(new DERBoolean(critical[0]));
        // getBytes uses the platform default charset, so non-ASCII values can encode differently
        // between machines.
        ext.add(new DEROctetString(extnValue[0].getBytes()));
        extData.add(new DERSequence(ext));

        ext = new ASN1EncodableVector();
        ext.add(new DERObjectIdentifier(extnID[1]));
        ext.add(new DERBoolean(critical[1]));
        ext.add(new DEROctetString(extnValue[1].getBytes()));
        extData.add(new DERSequence(ext));

        ext = new ASN1EncodableVector();
        ext.add(new DERObjectIdentifier(extnID[2]));
        ext.add(new DERBoolean(critical[2]));
        ext.add(new DEROctetString(extnValue[2].getBytes()));
        extData.add(new DERSequence(ext));
      }
      sealInfo.add(new DERSequence(extData));

      // Only the sealInfo sequence is written, with no certificate or algorithm element at the top
      // level.
      derOutputStream.writeObject(new DERSequence(sealInfo));
      derOutputStream.flush();

    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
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
  public static byte[] getSealData(byte[] toSignData, byte[] signValue) throws IOException
  {
    ByteArrayOutputStream outputStream = null;
    DEROutputStream derOutputStream = null;
    try
    {
      outputStream = new ByteArrayOutputStream();
      derOutputStream = new DEROutputStream(outputStream);

      // Expects bytes from GetToSignData: position 2 is the property sequence, and its position 3
      // is the certificate sequence.
      ASN1InputStream asn1ToSignData = new ASN1InputStream(toSignData);
      ASN1Sequence toASN1SignData = (ASN1Sequence) asn1ToSignData.readObject();

      ASN1EncodableVector signInfo = new ASN1EncodableVector();
      ASN1Sequence propertyInfo = (ASN1Sequence) toASN1SignData.getObjectAt(2);
      signInfo.add(propertyInfo.getObjectAt(3));
      signInfo.add(new DERObjectIdentifier(signAlgoId));
      signInfo.add(new DERBitString(signValue));

      ASN1EncodableVector SESeal = new ASN1EncodableVector();
      // Result is SEQUENCE { sealInfo, first certificate octet string, algorithm OID, BIT STRING
      // signature }, flat rather than nested as in BuildSealData.
      SESeal.add(toASN1SignData);
      ASN1Sequence certSequence = (ASN1Sequence)propertyInfo.getObjectAt(3);
      SESeal.add(certSequence.getObjectAt(0));
      // Uses the static identifier, so it reflects the latest getSignData call, or the SM2 default
      // if none has run.
      SESeal.add(new DERObjectIdentifier(signAlgoId));
      SESeal.add(new DERBitString(signValue));
      derOutputStream.writeObject(new DERSequence(SESeal));

      derOutputStream.flush();
    }
    catch (Exception e)
    {
      // Parsing and cast failures are rethrown as RuntimeException.
      throw new RuntimeException(e);
    }
    finally
    {
      derOutputStream.close();
    }
    return outputStream.toByteArray();
  }

  /**
   * Adds sealPeriod years to now and returns the GeneralizedTime text, which GetToSignData parses
   * back into DERGeneralizedTime; e.g. a period of 2 gives the moment two years ahead. The long is
   * narrowed to int.
   */
  public String GetValidEnd()
  {
    //当前日期加上 印章有效期（年）
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.YEAR, (int)sealPeriod);
    String result = new DERGeneralizedTime(cal.getTime()).getTimeString();
    return result;
  }
  /**
   * 签名
   *
   * @param toSignData  待签名数据
   * @param url         签名服务地址
   * @param signsn      签名者标识
   * @param keysn       证书标识
   * @param hashType    杂凑算法
   * @return 签名值
   * @throws IOException
   */
  public static byte[] getSignData(byte[] toSignData, String url, String signsn, String keysn,
                                   KGHashType hashType) throws IOException
  {
    byte[] signature = null;
    // The SHA1 identifier is chosen only for device signing with HASH_TYPE_SHA1; a server call or
    // any other hash type selects the SM2 identifier, matching the algorithm sign uses on the
    // device path.
    signAlgoId = url.isEmpty() && hashType == KGHashType.HASH_TYPE_SHA1 ? "1.2.840.113549.1.1.5" : "1.2.156.10197.1.501";
    // A null url has already thrown NullPointerException on the line above; an empty one selects
    // device signing.
    if (url.isEmpty()) { //密码机
      try{
        signature = sign(toSignData, hashType);
      }catch(Exception e){
        throw new RuntimeException("签名失败：  " + e.getMessage());
      }
    }
    else{ //签名服务器
      DbStepHttp httpClient = new DbStepHttp(url);
      httpClient.set("OPTION", "SIGNCONTEXT");

      KGBase64 base64 = new KGBase64();
      httpClient.set("CERTTEXT", base64.encode(toSignData));
      httpClient.set("KEYSN", keysn);

      try
      {
        // A false result from send raises an exception carrying the client's error text, which the
        // catch below wraps once more.
        if(!httpClient.send())
          throw new RuntimeException("连接签章服务器异常" + httpClient.getError());

        httpClient.get("CERTCONTEXT");
        // SIGNRESULT is Base64 text that is decoded into the returned signature.
        String signresult = httpClient.get("SIGNRESULT");
        signature=base64.decode(signresult);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    return signature;
  }


    /**
     * 内部生成签名key pair
     * @throws Exception
     */
    public static KeyPair testGenInternalKey(int keyNumber) throws Exception{
          // The key number is shifted left 16 bits before initialize, e.g. 1 becomes 65536; sign
          // calls this with 1.
          KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SwxaJCE");
        kpg.initialize(keyNumber<<16);
        KeyPair keypair = kpg.genKeyPair();
        return keypair;
    }

    /**
     * 内部生成签名key pair
     * @throws Exception
     */
    public static KeyPair testGenInternalKeySM2(int keynum) throws Exception{
        // Same shift as the RSA variant, e.g. keynum 1 becomes 65536.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2", "SwxaJCE");

        kpg.initialize(keynum<<16);

        return kpg.genKeyPair();
    }

    /**
     * 签名
     * @param dataInput 输入数据
     * @param hashType  hash算法
     * @return
     * @throws Exception
     */
    private static byte[] sign(byte[] dataInput, KGHashType hashType) throws Exception{
        byte[] signedData = null;
        // SHA1 selects an RSA key with SHA1WithRSA; every other value, null included, selects the
        // SM2 key at index 1 with SM3WithSM2.
        if(hashType == KGHashType.HASH_TYPE_SHA1){
            //从密码机中生成的对,内部索引为1
            KeyPair keyPair  = testGenInternalKey(1);
            //从密码机中获取1索引的私钥
            PrivateKey privateKey = keyPair.getPrivate();
            //获取SHA1加RSA签名算法
            Signature signature = Signature.getInstance("SHA1WithRSA", "SwxaJCE");
            //初始化签名器
            signature.initSign(privateKey);
            //输入待签名数据
            signature.update(dataInput);
            //签名
            signedData = signature.sign();
        }else{
            //从密码机中获取1索引的私钥
            PrivateKey privateKey = (PrivateKey) readKeyFromDevice(1, "SM2", false);
            Signature signature = Signature.getInstance("SM3WithSM2", "SwxaJCE");
            //初始化签名器
            signature.initSign(privateKey);
            //输入待签名数据
            signature.update(dataInput);
            signedData = signature.sign();
        }
        return signedData;
    }

    private static Key readKeyFromDevice(int index, String alg, boolean isPublic) throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // Obtains the key by running the provider's generator with index << 16, as
        // testGenInternalKey does, and returns one half of the resulting pair.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(alg, "SwxaJCE");
        generator.initialize( index << 16);
        KeyPair pair = generator.generateKeyPair();
        // A null pair is reported together with the index that was asked for.
        if ( pair == null)
        {
            throw new RuntimeException( "密码机索引不存在密钥对, index = " + index);
        }
        if( isPublic)
        {
            return pair.getPublic();
        }
        else
        {
            return pair.getPrivate();
        }
    }

    public int getSealtype() {
      return sealtype;
    }
    /**
     * Changes the type used by the next GetToSignData; values outside 1 to 5 are rejected only
     * there.
     */
    public void setSealtype(int sealtype) {
    this.sealtype = sealtype;
    }

  public static void main(String[] args)
  {
  }
}
