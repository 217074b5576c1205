/*
 * Checks one OFD electronic seal: the signature block held in a SealInfo is verified against the
 * SM3 digest of its Signature.xml, then each file listed under References is digested and compared
 * with its recorded check value. verifySign reads the zip archive from OfdSignDetails and the seal
 * data from SealInfo, and stores the message of a caught verification failure in failReason for
 * getFailReason. Certificate validity period, timestamp order and certificate-list match are
 * separate calls that read the same seal and certificate.
 */
package com.garsalix.ofd.executes.entity;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.commons.KGDateUtils;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.KGSM3Digest;
import com.garsalix.exception.KGVerifyException;
import com.garsalix.ofd.executes.OfdSignDetails;
import com.garsalix.ofd.signinter.tsa.TimeStampValidInter;
import com.garsalix.ofd.utils.Asn1Utils;
import com.garsalix.ofd.utils.GarsaLixUtils;
import com.kinggrid.gm.parse.SesVersionHolder;
import com.kinggrid.gm.parse.VersionParser;
import com.kinggrid.gm.ses.SesVersion;
import com.kinggrid.gm.ses.v2.SesSignatureV2;
import com.kinggrid.gm.ses.v4.SesSignature;
import com.kinggrid.gm.verify.exception.BizVerifyExcption;

import java.io.IOException;
import java.security.cert.CRLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 签名详细信息
 *
 */
public class SignInfo {

    /**
     * 印章信息
     */
    private SealInfo sealInfo;

    /**
     * 证书结构信息
     */
    private X509CertificateStructure certificateStructure;
    /**
     * 时间戳结构信息
     */
    private TimeStampValidInter timeStampValidInter;
    /**
     * 验签失败原因
     */
    private String failReason = "";

    /**
     * Stored only through the setter and never read inside this class, so it stays null until a
     * caller sets it.
     */
    public TimeStampValidInter getTimeStampValidInter() {
        return timeStampValidInter;
    }

    public void setTimeStampValidInter(TimeStampValidInter timeStampValidInter) {
        this.timeStampValidInter = timeStampValidInter;
    }

    /**
     * 构造函数
     *
     * @param sealInfo 印章信息
     * @param certificateStructure 证书结构信息
     */
    public SignInfo(SealInfo sealInfo, X509CertificateStructure certificateStructure) {
        this.sealInfo = sealInfo;
        this.certificateStructure = certificateStructure;
    }

    /**
     * 获取印章信息
     */
    public SealInfo getSealInfo() {
        return sealInfo;
    }

    /**
     * 获取证书结构信息
     */
    public X509CertificateStructure getCertificateStructure() {
        return certificateStructure;
    }

    /**
     * 获取验签失败的原因
     */
    public String getFailReason() {
        // Stays the empty string unless verifySign caught a KGVerifyException or
        // BizVerifyExcption, in which case it holds that message; a later passing call does not
        // clear it.
        return failReason;
    }

    /**
     * 签章校验
     *
     * @param signDetails OFD签名细节
     * @return 校验是否通过
     * @throws DocumentException
     * @throws IOException
     * @throws ZipException
     * @throws CRLException
     */
    public boolean verifySign(OfdSignDetails signDetails) throws DocumentException, IOException, ZipException, CRLException {
        // Turns false only through the caught exceptions below. A seal of neither handled version
        // with no references also returns true.
        boolean validity = true;
        try {
            ZipFile zipFile = signDetails.getZipFile();
            //读取签名xml文档
            Document signatureDocument = GarsaLixUtils.getDocument(zipFile, sealInfo.getSignPath() + "/Signature.xml");
            // The header's own file name becomes signaturePath, which is both the entry whose
            // digest the seal is checked against and the base for resolving relative FileRef
            // values.
            FileHeader sigInfoFileHeader = zipFile.getFileHeader(sealInfo.getSignPath() + "/Signature.xml");
            String signaturePath = sigInfoFileHeader.getFileName();
            SesVersionHolder sesVersionHolder = VersionParser.parseSesSignatureVersion(sealInfo.getSesSignature());
            // Only v2 and v4 seals have their signature checked; any other version goes straight
            // to the reference digests.
            if (sesVersionHolder.getVersion() == SesVersion.v2) {//v2版本签章数据格式验签
                SesSignatureV2 sesSignature = (SesSignatureV2) sesVersionHolder.signatureObject();
                byte[] signatureValue = sesSignature.getSignature();//取出签名原始值
                //如果原始值是64字节，将原始值转换成ASN.1格式
                if (signatureValue.length == 64) {
                    // A bare 64-byte value is rewritten into ASN.1 form and stored back into the
                    // parsed signature, so verify sees the encoded form; any other length passes
                    // through unchanged.
                    signatureValue = Asn1Utils.sigData64bit2Ans1(signatureValue);
                    sesSignature.setSignature(signatureValue);
                }
                // The seal's own signing data gets the same 64-byte conversion before
                // verification.
                byte[] signDataValue = sesSignature.getToSign().getSeSeal().getSignInfo().getSignData();
                if (signDataValue.length == 64) {
                    signDataValue = Asn1Utils.sigData64bit2Ans1(signDataValue);
                    sesSignature.getToSign().getSeSeal().getSignInfo().setSignData(signDataValue);
                }
                // Verified against the SM3 digest of Signature.xml itself; a KGVerifyException or
                // BizVerifyExcption thrown here is turned into false by the catch below.
                sesSignature.verify(getFileDigest(zipFile, signaturePath), null, null, null, null);
            } else if (sesVersionHolder.getVersion() == SesVersion.v4) {//v4版本签章数据格式验签
                SesSignature sesSignature = (SesSignature) sesVersionHolder.signatureObject();
                byte[] signatureValue = sesSignature.getSignature();//取出签名原始值
                //如果原始值是64字节，将原始值转换成ASN.1格式
                if (signatureValue.length == 64) {
                    signatureValue = Asn1Utils.sigData64bit2Ans1(signatureValue);
                    sesSignature.setSignature(signatureValue);
                }
                // v4 keeps the seal's signing data as SignedValue instead of inside a SignInfo,
                // but it is converted the same way.
                byte[] signDataValue = sesSignature.getToSign().getSeSeal().getSignedValue();
                if (signDataValue.length == 64) {
                    signDataValue = Asn1Utils.sigData64bit2Ans1(signDataValue);
                    sesSignature.getToSign().getSeSeal().setSignedValue(signDataValue);
                }
                sesSignature.verify(getFileDigest(zipFile, signaturePath), null, null, null, null);
            }
            // CheckMethod is read once from References and applies to every Reference beneath it.
            Element referencesEle = (Element) signatureDocument.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:References");
            String checkMethod = referencesEle.attributeValue("CheckMethod");
            List<Node> referenceNodes = signatureDocument.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:References/ofd:Reference");
            for (int j = 0; j < referenceNodes.size(); j++) {
                Element referenceEle = (Element) referenceNodes.get(j);
                String fileRef = referenceEle.attributeValue("FileRef");
                // Only the literal OFD.xml is used as given; every other FileRef is resolved
                // against signaturePath by KGCommonUtils.converPath before the entry is opened.
                if (!fileRef.equals("OFD.xml")) {
                    fileRef = KGCommonUtils.converPath(fileRef, signaturePath);
                }
                // Either of these two spellings selects SM3. Any other value throws a
                // RuntimeException that the catch does not take, so verifySign ends with an
                // exception rather than false.
                if (checkMethod.equals("1.2.156.10197.1.401")||checkMethod.equals("SM3")) {
                    byte[] digestData = this.getFileDigest(zipFile, fileRef);
                    KGBase64 base64 = new KGBase64();
                    String checkValue = referenceEle.element("CheckValue").getTextTrim();
                    // The digest is Base64-encoded and compared as text with the trimmed
                    // CheckValue; the first mismatch stops the loop, so later references are not
                    // checked.
                    if (!base64.encode(digestData).equals(checkValue)) {
                        validity = false;
                        throw new KGVerifyException("验证电子签章失败, 文档内容被篡改！");
                    }
                } else {
                    throw new RuntimeException(signaturePath + "中的CheckMethod不支持该种算法类型：" + checkMethod);
                }
            }
        } catch (KGVerifyException|BizVerifyExcption e) {
            // A failed signature check and a failed reference digest both land here, and the
            // message is what getFailReason later reports.
            validity = false;
            this.failReason = e.getMessage();
        }
        return validity;
    }

    /***
     * 获取文件数据的SM3摘要
     * @param zipFile
     * @param filePath ZIP文件路径
     * @throws IOException
     */
    private byte[] getFileDigest(ZipFile zipFile, String filePath) throws IOException {
        // Reads the whole entry through zip4j and returns its SM3 digest; the stream is closed in
        // finally even when hashing throws.
        ZipInputStream zis = null;
        byte[] digestData = null;
        try {
            FileHeader fileHeader = zipFile.getFileHeader(filePath);
            zis = zipFile.getInputStream(fileHeader);
            digestData = KGSM3Digest.getSm3Digest(zis);
        } finally {
            if (zis != null) {
                zis.close();
            }
        }
        return digestData;
    }

    /*判断电子签章的证书是否有效
     */
    public boolean cerValid() {
        boolean ret = false;
        // Both bounds come from the certificate structure given to the constructor, and now is the
        // system clock at the time of the call.
        Date startDate = certificateStructure.getStartDate().getDate();
        Date endDate = certificateStructure.getEndDate().getDate();
        Calendar calendar = Calendar.getInstance();
        Date nowDate = calendar.getTime();

        // The check is strict: a call at exactly the start or the end date returns false.
        if (startDate.before(nowDate) && endDate.after(nowDate)) {
            ret = true;
        }
        return ret;
    }

    /*判断电子签名时间戳是否晚于签名时间
     */
    public boolean validsigndate(String time, String signdate) {
        sealInfo.getEsid();
        // The sign date is moved back 8 hours with KGDateUtils.dealHour and turned into a
        // timestamp string, then both sides are compared as whole numbers.
        String signtime = KGDateUtils.dealHour(signdate, "sub", 8);
        signtime = KGDateUtils.toTimeStamp(signtime);
        // Only the first 14 characters of time are used, so time must hold at least 14 digits, or
        // substring or parseLong throws.
        String timestamp = time.substring(0, 14);
        Long newtimestamp = Long.parseLong(timestamp);
        Long newsigntime = Long.parseLong(signtime);
        // A sign time equal to the timestamp still passes; only a strictly greater one returns
        // false. The numeric order is only meaningful when both strings share the same digit
        // layout.
        if (newsigntime > newtimestamp) {
            return false;
        }
        return true;
    }

    /*相关性验证，证书原文和ESID应和ESID证书列表中的某项相等
     */
    public boolean certMatchValid() {
        // Only certtype "1" can match, and any other type returns false; a v2 seal has no certtype
        // and no list. Each list entry must be a DEROctetString or the cast throws. An empty list
        // returns false.
        String certtype = sealInfo.getCerttype();
        byte[] cert = sealInfo.getCert();
        DLSequence sequence = sealInfo.getCertList();

        boolean flag = false;
        if ("1".equals(certtype)) {
            int num = sequence.size();
            byte[] listedCert = null;

            // Linear scan comparing byte content with Arrays.equals; it returns on the first
            // match, so duplicates in the list change nothing.
            for (int i = 0; i < num; i++) {
                listedCert = ((DEROctetString) sequence.getObjectAt(i)).getOctets();
                flag = Arrays.equals(cert, listedCert);
                if (flag) {
                    return flag;
                }
            }
            return flag;
        } else {
            return flag;
        }
    }
}
