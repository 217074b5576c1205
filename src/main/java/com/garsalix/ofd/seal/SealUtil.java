/*
 * Decodes an encoded seal into a Seal bean by walking its ASN.1 structure at fixed positions.
 * Element 0 of the outer sequence is the seal information, whose entries are header, ID,
 * properties and picture. The header's version selects the property layout. Version "4" reads a
 * certificate list, three GeneralizedTime values and the maker certificate at outer element 1; any
 * other version reads three UTCTime values. Binary parts are stored Base64-encoded, and dates are
 * rewritten by convertDate as "yyyy-MM-dd HH:mm:ss" text.
 */
package com.garsalix.ofd.seal;

import com.garsalix.commons.KGDateUtils;
import com.garsalix.encrypt.KGBase64;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;

public class SealUtil {

    public static Seal getSeal(byte[] bytes) throws IOException {
        ASN1InputStream asn1InputStream = new ASN1InputStream(bytes);
        try {
            // Each cast expects a fixed ASN.1 type at that position, so input with a different
            // layout fails with a runtime exception rather than an IOException.
            ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
            asn1InputStream.close();
            //印章格式信息
            ASN1Sequence signInfo = (ASN1Sequence) sequence.getObjectAt(0);
            // The length of this ID text later sets the version 4 seal type: exactly 14 characters
            // gives "GB", and any other length gives "GMV4".
            String esID = signInfo.getObjectAt(1).toString();
            DLSequence signHeader = (DLSequence) signInfo.getObjectAt(0);
            ASN1Integer version = (ASN1Integer) signHeader.getObjectAt(1);
            //属性信息
            DLSequence propertyInfo = (DLSequence) signInfo.getObjectAt(2);
            //印章名称
            DERUTF8String sealName = (DERUTF8String) propertyInfo.getObjectAt(1);
            //印章图片数据
            DLSequence picInfo = (DLSequence) signInfo.getObjectAt(3);
            DERIA5String sealPicType = (DERIA5String) picInfo.getObjectAt(0);//类型
            DEROctetString sealPicData = (DEROctetString) picInfo.getObjectAt(1);//数据
            ASN1Integer sealPicWidth = (ASN1Integer) picInfo.getObjectAt(2);//图片宽度
            ASN1Integer sealPicHeight = (ASN1Integer) picInfo.getObjectAt(3);//图片高度
            Seal seal = new Seal();
            KGBase64 base64 = new KGBase64();
            // The version is compared as decimal text, so only the value 4 takes this branch.
            // Every other value, including versions above 4, is read with the UTCTime layout and
            // marked "GM".
            if ("4".equals(version.toString())) {
                //签章持有者证书
                DLSequence certList = (DLSequence) propertyInfo.getObjectAt(3);
                // Only the first entry of the certificate list is kept, as the signature
                // certificate.
                DEROctetString cert = (DEROctetString) certList.getObjectAt(0);
                String signatureCert = base64.encode(cert.getOctets());
                //印章制作日期
                String createDate = KGDateUtils.dateTime(KGDateUtils.parseUTC2Date(((ASN1GeneralizedTime) propertyInfo.getObjectAt(4)).getTimeString().substring(0, 14), "yyyyMMddHHmmss"));
                //印章有效期开始时间
                String validStart = KGDateUtils.dateTime(KGDateUtils.parseUTC2Date(((ASN1GeneralizedTime) propertyInfo.getObjectAt(5)).getTimeString().substring(0, 14), "yyyyMMddHHmmss"));
                //印章有效期结束时间
                String validEnd = KGDateUtils.dateTime(KGDateUtils.parseUTC2Date(((ASN1GeneralizedTime) propertyInfo.getObjectAt(6)).getTimeString().substring(0, 14), "yyyyMMddHHmmss"));
                //制章者证书
                DEROctetString signCertInfo = (DEROctetString) sequence.getObjectAt(1);
                //印章信息对象
                seal.setCreateDate(convertDate(createDate));
                // Each GeneralizedTime keeps only its first 14 characters (year through seconds),
                // which are parsed with yyyyMMddHHmmss and turned back into text by
                // KGDateUtils.dateTime. convertDate then needs that text to be in yyyyMMddHHmmss
                // form.
                seal.setValidStart(convertDate(validStart));
                seal.setValidEnd(convertDate(validEnd));
                // The maker certificate is read only in version 4, from element 1 of the outer
                // sequence.
                seal.setProductCertData(base64.encode(signCertInfo.getOctets()));
                seal.setSignatureCertData(signatureCert);
                if (esID.length() == 14){
                    seal.setSealType("GB");
                } else {
                    seal.setSealType("GMV4");
                }
            } else {
                //印章制作日期
                Date date = null;
                try {
                    // getAdjustedDate widens the two-digit UTCTime year to four digits; its
                    // ParseException is rethrown unchecked, as convertDate does.
                    date = ((ASN1UTCTime) propertyInfo.getObjectAt(3)).getAdjustedDate();
                    String createDate = KGDateUtils.dateTime(date);
                    seal.setCreateDate(convertDate(createDate));
                    date = ((ASN1UTCTime) propertyInfo.getObjectAt(4)).getAdjustedDate();
                    String validStart = KGDateUtils.dateTime(date);
                    seal.setValidStart(convertDate(validStart));
                    date = ((ASN1UTCTime) propertyInfo.getObjectAt(5)).getAdjustedDate();
                    String validEnd = KGDateUtils.dateTime(date);
                    seal.setValidEnd(convertDate(validEnd));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                seal.setSealType("GM");
            }
            seal.setEsid(esID);
            seal.setSealName(sealName.toString());
            // Width and height are parsed from the integers' decimal text, so a value outside the
            // int range throws NumberFormatException.
            seal.setWidth(Integer.parseInt(sealPicWidth.toString()));
            seal.setHeight(Integer.parseInt(sealPicHeight.toString()));
            seal.setSealPicData(base64.encode(sealPicData.getOctets()));
            seal.setSealPicType(sealPicType.getString());
            seal.setHeaderVer(version.toString());
            return seal;
        } finally {
            if (asn1InputStream != null) {
                asn1InputStream.close();
            }
        }
    }

    private static String convertDate(String dateTime) {
        try {
            // New formatters are created on every call, so static calls never share a
            // SimpleDateFormat. A string that does not parse becomes a RuntimeException.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = formatter.parse(dateTime);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return simpleDateFormat.format(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
