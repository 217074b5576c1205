/*
 * Assembles the two ASN.1 structures of a seal signature: getGMToSignData builds the sequence to
 * be signed from a version, the parsed seal, a time string, a data hash, a property string, the
 * signer certificate and an algorithm identifier, and getGMSesSignature pairs such a sequence with
 * its signature. The caller signs the encoding of the first result and passes the sequence with
 * that signature to the second.
 */
package com.garsalix.ofd.core;

import com.garsalix.ofd.enmu.KGHashType;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;

public class GMSesSignature {

    /**
     * 生成签章信息SES_Signature  数据结构为
     * typedef struct SES_Signature_st{
     * SES_ToSign*   toSign;
     * BIT_STRING	    signature;//toSign的签名结果
     * }SES_Signature;
     *
     * @param toSign  待签名数据的ASN结构
     * @param signature 上述结构的签名
     * @return  生成的签名数据
     * @throws IOException
     */
    public static DERSequence getGMSesSignature(DLSequence toSign,byte[] signature) throws IOException {

        ASN1EncodableVector ses_signature = new ASN1EncodableVector();

        // The to-sign sequence is embedded as is, so the signature has to cover its exact
        // encoding.
        ses_signature.add(toSign);
        ses_signature.add(new DERBitString(signature));

        return new DERSequence(ses_signature);
    }

    /**
     *
     * typedef struct SES_ToSign_st{
     * INTEGER version;
     * SESeal           eseal;//电子印章
     * BIT_STRING        times;//签名时间
     * BIT_STRING        signdatahash;//待签名数据 的杂凑值
     * IA5String	    propertylist;
     * OCTET_STRING	authenticationCert;//签名者的证书
     * OBJECT_IDENTIFIER signAlgorithm;
     * }SES_ToSign;
     */
    public static DERSequence getGMToSignData(byte[] eseal, String date, byte[] dataHash,
                                              String propertyInfo, byte[] cert, KGHashType hashType) throws IOException {

        // The sequence gets seven elements when hashType is SM3 or SHA1 and only six otherwise,
        // because no algorithm identifier is appended for any other or a null hash type.
        ASN1EncodableVector toSign = new ASN1EncodableVector();
        //*******版本号*********//
        toSign.add(new DERInteger(2L));
        //********电子印章********//
        ASN1InputStream inputStream = new ASN1InputStream(eseal);
        // Only the first ASN.1 object in eseal is read; any trailing bytes are ignored.
        toSign.add(inputStream.readObject());
        inputStream.close();//关闭输入流
        //*******签名时间*****//
        if(date.length()==15)
            date = date.substring(2);
        // A 15-character date loses its first two characters, leaving 13, the length of a UTCTime
        // string; the text bytes in the default charset, not a time type, go into a BIT STRING.
        toSign.add(new DERBitString(date.getBytes()));

        //******发送的为Hash值结构******//
        toSign.add(new DERBitString(dataHash));

        //*******propertylist*******//
        toSign.add(new DERIA5String(propertyInfo));

        //********签名证书********//
        toSign.add(new DEROctetString(cert));

        //********签名使用的算法标识********//
        if(KGHashType.HASH_TYPE_SM3.equals(hashType))
            toSign.add(new DERObjectIdentifier("1.2.156.10197.1.501"));
        else if(KGHashType.HASH_TYPE_SHA1.equals(hashType))
            toSign.add(new DERObjectIdentifier("1.2.840.113549.1.1.5"));

        //其他的扩展字节，暂时不支持

        return new DERSequence(toSign);
    }
}
