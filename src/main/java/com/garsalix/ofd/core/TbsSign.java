/*
 * Assembles the to-be-signed data of an electronic seal signature as DER-encoded ASN.1, in one of
 * two layouts labelled Gb and Gm. Both constructors stamp the current UTC time, and setters can
 * replace any field before building. Each sequence builder has a byte-array counterpart that
 * encodes its result, and every failure becomes a RuntimeException with a fixed message. Only the
 * Gm layout adds a certificate and an algorithm identifier.
 */
package com.garsalix.ofd.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public class TbsSign {
    /**
     * Fourteen-digit pattern; the constructors append Z to the formatted time.
     */
    public static final String DATE_FORMAT = "yyyyMMddHHmmss";
    /**
     * Object identifier written as the last element of the Gm sequence.
     */
    private static final String GM_SIGNATURE_ALGORITHM = "1.2.156.10197.1.501";
    /**
     * Version constants for callers; the constructors take the version as a parameter and do not
     * apply these themselves.
     */
    public static final Integer GB_VERSION = 4;
    public static final Integer GM_VERSION = 2;

    private Integer version;
    /**
     * Encoded seal bytes; the Gb layout parses them as one ASN.1 object, the Gm layout as a
     * sequence.
     */
    private byte[] eseal;
    private String timeInfo;
    private byte[] dataHash;
    private String propertyInfo;
    /**
     * Only the five-argument constructor or setCert sets this, and only the Gm layout reads it.
     */
    private byte[] cert;

    public TbsSign(Integer version, byte[] eseal, byte[] dataHash, String propertyInfo) {
        // The time is the current UTC time as 14 digits, followed by a literal Z.
        String date=format(DATE_FORMAT);
        this.version = version;
        this.eseal = eseal;
        this.timeInfo = date+"Z";
        this.dataHash = dataHash;
        this.propertyInfo = propertyInfo;
    }

    public TbsSign(Integer version, byte[] eseal, byte[] dataHash, String propertyInfo, byte[] cert) {
        String date=format(DATE_FORMAT);
        this.version = version;
        this.eseal = eseal;
        this.timeInfo = date+"Z";
        this.dataHash = dataHash;
        this.propertyInfo = propertyInfo;
        this.cert = cert;
    }

    public byte[] buildGbASN1() {
        DERSequence sequence = buildGbASN1Sequence();
        try {
            // Returns the DER bytes of the sequence built by buildGbASN1Sequence.
            return sequence.getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("组装国办待电子签章数据错误");
        }
    }

    public DERSequence buildGbASN1Sequence() {
        ASN1EncodableVector toSign = new ASN1EncodableVector();
        try {
            // Gb element order: version, seal, generalized time, hash as a bit string, then the
            // property string.
            toSign.add(new DERInteger(version));

            // Only the first ASN.1 object in eseal is read; any bytes after it are left out.
            ASN1InputStream inputStream=new ASN1InputStream(eseal);
            toSign.add(inputStream.readObject());
            inputStream.close();

            // DERGeneralizedTime parses timeInfo, so a value set through setTimeInfo must still be
            // a valid generalized-time string.
            toSign.add(new DERGeneralizedTime(timeInfo));
            toSign.add(new DERBitString(dataHash));
            toSign.add(new DERIA5String(propertyInfo));
            DERSequence sequence = new DERSequence(toSign);
            return sequence;
        } catch (Exception e) {
            throw new RuntimeException("组装国办待电子签章数据错误");
        }
    }

    public byte[] buildGmASN1() {
        DERSequence sequence = buildGmASN1Sequence();
        try {
            return sequence.getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("组装国密待电子签章数据错误");
        }
    }

    public DERSequence buildGmASN1Sequence() {
        ASN1EncodableVector toSign = new ASN1EncodableVector();
        try {
            // Gm element order: version, seal, time, hash, property, certificate as an octet
            // string, then the algorithm identifier.
            toSign.add(new DERInteger(version));
            // eseal must decode as an ASN.1 sequence; otherwise the exception is wrapped in the
            // RuntimeException below.
            ASN1Sequence sequence=DERSequence.getInstance(eseal);
            toSign.add(sequence);
            // The Gm layout stores the time as raw default-charset bytes in a bit string with zero
            // pad bits, not as a GeneralizedTime.
            byte[] time=timeInfo.getBytes();
            toSign.add(new DERBitString(time,0));
            toSign.add(new DERBitString(dataHash, 0));
            toSign.add(new DERIA5String(propertyInfo));
            toSign.add(new DEROctetString(cert));
            toSign.add(new DERObjectIdentifier(GM_SIGNATURE_ALGORITHM));
            DERSequence toSignSequence = new DERSequence(toSign);
            return toSignSequence;
        } catch (Exception e) {
            throw new RuntimeException("组装国密待电子签章数据错误");
        }
    }

    public static String format(String pattern){
        Date date = new Date();
        // A new formatter is made on each call, with its zone fixed to UTC, so the result does not
        // depend on the host time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time=dateFormat.format(date);
        return time;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public byte[] getEseal() {
        return eseal;
    }

    public void setEseal(byte[] eseal) {
        this.eseal = eseal;
    }

    public String getTimeInfo() {
        return timeInfo;
    }

    public void setTimeInfo(String timeInfo) {
        this.timeInfo = timeInfo;
    }

    public byte[] getDataHash() {
        return dataHash;
    }

    public void setDataHash(byte[] dataHash) {
        this.dataHash = dataHash;
    }

    public String getPropertyInfo() {
        return propertyInfo;
    }

    public void setPropertyInfo(String propertyInfo) {
        this.propertyInfo = propertyInfo;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }
}
