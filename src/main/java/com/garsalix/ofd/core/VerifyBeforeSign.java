/*
 * Checks an electronic seal and a signer certificate. verifySeal parses the seal's ASN.1 structure
 * and uses the header version to choose one of two layouts. From that layout it rebuilds the bytes
 * that were signed, then checks the signature with SM2 or with SHA1withRSA using the maker
 * certificate embedded in the seal. Last, it checks the seal's validity period against a given
 * sign date or the current time. verifySeal sets the Sm2 and version fields, which checkSigndata
 * and checkSealTime later read, so calling those two directly depends on an earlier verifySeal or
 * on the defaults (SM2 on, version 0).
 */
package com.garsalix.ofd.core;

import com.garsalix.commons.KGDateUtils;
import com.garsalix.encrypt.SM2;
import com.garsalix.exception.KGVerifyException;
import com.garsalix.ofd.signinter.SignatureInter;
import com.garsalix.ofd.utils.Asn1Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 
 * @Description: 验证印章或用户证书信息工具类
 */
public class VerifyBeforeSign {
    /**
     * Supplies the signer certificate that verifyCert checks; a null certificate skips the check.
     */
    private SignatureInter	inter;
    /**
     * Overwritten by verifySeal from the algorithm OID; because it defaults to true, a direct
     * checkSigndata call without verifySeal takes the SM2 branch.
     */
    private boolean	Sm2	= true;
    /**
     * Header version of the last seal parsed; 4 selects the alternate layout in verifySeal and
     * checkSealTime, and any other value uses the default one.
     */
    private int		version;
    public VerifyBeforeSign(SignatureInter signature) {
        this.inter = signature;
    }
    
    
    /**
     * 验证用户人证书
     * 
     * @throws IOException
     */
    public void verifyCert() throws IOException {
        X509CertificateStructure	cert	= inter.getCer();
        if(cert != null) {
            // The current time is formatted in GMT as twelve digits yyMMddHHmmss and parsed to a
            // long, so plain numeric comparison matches time order within one century.
            SimpleDateFormat	sdf	= new SimpleDateFormat("yyMMddHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String				dateStr	= sdf.format(new Date());
            long				now		= Long.parseLong(dateStr);
            // substring(2, 14) drops the first two characters of the certificate time string and
            // keeps twelve digits, lining them up with the yyMMddHHmmss layout of now.
            long				start	= Long.parseLong(cert.getStartDate().getTime().substring(2, 14));
            long				end		= Long.parseLong(cert.getEndDate().getTime().substring(2, 14));
            // The window is inclusive: a start equal to now or an end equal to now passes.
            if(start > now || end < now) {
                throw new RuntimeException("验证签章人证书有效期失败！");
            }
        }
    }
    
    /**
     * 验证ESeal
     * 
     * @param seal
     * @throws IOException
     */
    public void verifySeal(byte[] seal, Date signdate) throws IOException {
        // 签名列表
        ASN1Sequence			signSeq		= null;
        // 签名算法
        ASN1ObjectIdentifier	signAlgorithm		= null;
        // 制章人证书
        DEROctetString			derKey		= null;
        // 签名值
        DERBitString			signdata	= null;
        // 待验证的签名原文
        
        byte[]				toSignData	= null;
        
        // Element 0 of the top-level sequence is the seal info; its element 0 is the header, which
        // holds the version integer at index 1.
        ASN1Sequence		parSeq		= ASN1Sequence.getInstance(seal);
        // 获取签名印章头属性
        ASN1Sequence		sealInfo	= (ASN1Sequence) parSeq.getObjectAt(0);
        
        ASN1Sequence		header	= (ASN1Sequence) sealInfo.getObjectAt(0);
        ASN1Integer			versionNum	= (ASN1Integer) header.getObjectAt(1);
        
        this.version = versionNum.getValue().intValue();
        // For version 4 the top-level sequence holds the certificate octets at index 1, the
        // algorithm OID at 2 and the signature bits at 3, and the signed bytes are just the DER
        // encoding of the seal info.
        if(this.version == 4) {
            signAlgorithm = (ASN1ObjectIdentifier) parSeq.getObjectAt(2);
            derKey = (DEROctetString) parSeq.getObjectAt(1);
            signdata = (DERBitString) parSeq.getObjectAt(3);
            
            toSignData = sealInfo.getEncoded();
        } else {
            // 获取算法和签名
            signSeq = (ASN1Sequence) parSeq.getObjectAt(1);
            // For other versions, index 1 of the top-level sequence holds a sequence of
            // certificate, algorithm and signature. The signed bytes are rebuilt below as seal
            // info, certificate and algorithm in that order; changing the order changes the
            // encoding and verification fails.
            signAlgorithm = (ASN1ObjectIdentifier) signSeq.getObjectAt(1);
            
            derKey = (DEROctetString) signSeq.getObjectAt(0);
            signdata = (DERBitString) signSeq.getObjectAt(2);
            
            ASN1EncodableVector tbsStruct = new ASN1EncodableVector();
            tbsStruct.add(sealInfo);
            tbsStruct.add(derKey);
            tbsStruct.add(signAlgorithm);
            DERSequence tbsSequence = new DERSequence(tbsStruct);
            toSignData = tbsSequence.getEncoded();
        }
        
        // 判断是否为SM2算法
        Sm2 = "1.2.156.10197.1.301".equals(signAlgorithm.getId()) || "1.2.156.10197.1.501".equals(signAlgorithm.getId());
        
        // 证书验证
        byte[]						cbderKey	= derKey.getOctets();
        // Sm2 was set just above from the two accepted OIDs. The certificate octets are parsed
        // into a structure for the SM2 key, and the raw bytes are also passed on for the RSA
        // branch.
        ASN1InputStream				as1is		= new ASN1InputStream(cbderKey);
        X509CertificateStructure	cert		= new X509CertificateStructure((ASN1Sequence) as1is.readObject());
        
        // 签名值
        byte[] signData = signdata.getBytes();
        
        // 验证印章
        checkSigndata(cert, toSignData, signData, cbderKey);
        
        // 判断印章时间与当前时间
        
        checkSealTime(sealInfo, signdate);
    }
    
    /**
     * A null date makes checkSealTime compare against the current system time.
     */
    public void verifySeal(byte[] seal) throws IOException {
        verifySeal(seal, null);
    }
    
    /**
     * 验证GB/T 38540（v4）印章
     * 
     * @param seal
     * @throws IOException
     */
    public void verifyZWSeal(byte[] seal) throws IOException {
        // Goes through exactly the same path as verifySeal; the layout comes from the version read
        // out of the seal, not from which method is called.
        verifySeal(seal, null);
    }
    
    /**
     * 验证印章
     * 
     * @param cert
     * @param toSignData
     * @param signData
     * @param cbderKey
     */
    public void checkSigndata(X509CertificateStructure cert, byte[] toSignData, byte[] signData, byte[] cbderKey)
            throws IOException {
        // Stays false unless a verifier succeeds, so any branch that gives no positive answer ends
        // in the exception below.
        boolean result = false;
        if(Sm2) {
            //SM2签名值不是64字节时，从ASN.1格式转换为64字节
            if(signData.length != 64) {
                // A signature of exactly 64 bytes is used as is; any other length is treated as
                // ASN.1 and converted to 64 bytes.
                signData = Asn1Utils.sigDataAns1To64bit(signData);
            }
            //传一个二进制的公钥
            byte[]	byPuk	= cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            byte[]	pk		= new byte[64];
            // Skips the first byte of the public key bit string and copies the next 64; a key
            // shorter than 65 bytes would throw here.
            System.arraycopy(byPuk, 1, pk, 0, 64);
            SM2	sm2	= new SM2(true);
            result = sm2.Verify(toSignData, signData, pk);
        } else {
            // rsa
            try {
                // The RSA branch rebuilds a JDK certificate from the same DER bytes to get a
                // PublicKey.
                CertificateFactory	cf			= CertificateFactory.getInstance("X.509");
                InputStream			cerStream	= new ByteArrayInputStream(cbderKey);
                X509Certificate		cer			= (X509Certificate) cf.generateCertificate(cerStream);
                PublicKey			publicKey	= cer.getPublicKey();
                // The digest is fixed at SHA1withRSA whatever the seal's algorithm OID says.
                Signature			signature	= Signature.getInstance("SHA1withRSA", new BouncyCastleProvider());
                signature.initVerify(publicKey);
                signature.update(toSignData);
                result = signature.verify(signData);
            } catch(InvalidKeyException e) {
                // Key and other security errors are rethrown unchecked, separate from the
                // KGVerifyException used when a signature fails to match.
                throw new RuntimeException(e);
                
            } catch(GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
        
        // A signature that does not verify, from either algorithm, is reported as
        // KGVerifyException.
        if(!result) {
            throw new KGVerifyException("验证电子印章失败：验证电子印章签名值失败！");
        }
    }
    
    /**
     * 
     * 验证证书有效期
     */
    public void checkCert(X509CertificateStructure cert) {
        // Same inclusive GMT yyMMddHHmmss window as verifyCert, but this one throws
        // KGVerifyException.
        long		start	= Long.parseLong(cert.getStartDate().getTime().substring(2, 14));
        long		end		= Long.parseLong(cert.getEndDate().getTime().substring(2, 14));
        
        SimpleDateFormat	sdf		= new SimpleDateFormat("yyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String				date	= sdf.format(new Date());
        long				now		= Long.parseLong(date);
        
        if(start > now || end < now) {
            throw new KGVerifyException("验证电子印章失败：验证电子印章制章人证书有效期失败！");
        }
        
    }
    
    /**
     * 电子印章时间校验
     */
    public void checkSealTime(ASN1Sequence sealInfo, Date signdate) {
        boolean	result	= false;
        Date	startDate	= null;
        Date	endDate		= null;
        //检验印章的时间，是否有效
        
        ASN1Sequence	props			= (ASN1Sequence) sealInfo.getObjectAt(2);
        // The seal properties sit at index 2 of the seal info. Version 4 reads the validity bounds
        // at indices 5 and 6 as GeneralizedTime; other versions read them at 4 and 5 as UTCTime
        // parsed by KGDateUtils.
        if(this.version == 4) {
            try {
                ASN1GeneralizedTime	validStartTime	= (ASN1GeneralizedTime) props.getObjectAt(5);
                ASN1GeneralizedTime	validEndTime	= (ASN1GeneralizedTime) props.getObjectAt(6);
                //电子印章的有效时间
                
                startDate = validStartTime.getDate();
                endDate = validEndTime.getDate();
            } catch(ParseException e) {
                throw new RuntimeException(e);
            }
        } else {
            ASN1UTCTime validStartTime = (ASN1UTCTime) props.getObjectAt(4);
            ASN1UTCTime validEndTime = (ASN1UTCTime) props.getObjectAt(5);
            
            String validStart = validStartTime.getTime();
            String validEnd = validEndTime.getTime();
            
            startDate = KGDateUtils.parseUTCTime(validStart);
            endDate = KGDateUtils.parseUTCTime(validEnd);
            
        }
        // 获取当前时间
        Date signDateNow;
        // A caller-supplied sign date takes precedence; with null, the current system time is
        // used.
        if(signdate != null) {
            signDateNow = signdate; // 签章时间
        } else {
            Calendar	calendar	= Calendar.getInstance();
            // 获取系统时间
            signDateNow = calendar.getTime();
        }
        // Both comparisons accept 0, so a sign time exactly on the start or end bound is accepted.
        if(KGDateUtils.compareDate(startDate, signDateNow) <= 0 && KGDateUtils.compareDate(endDate, signDateNow) >= 0) {
            result = true;
        }
        
        if(!result) {
            // 验证签章时间失败
            throw new KGVerifyException("验证电子印章失败：验证电子印章的有效期失败！");
        }
    }
}
