/*
 * A mutable holder that carries the data of one seal signature between the parts of the program
 * that read and build it: raw byte arrays for certificates, signatures and hashes, string dates, a
 * BigInteger type, four float coordinates and an ASN.1 certificate sequence. It does no
 * validation, parsing or copying, so every field holds exactly what its setter was given. Until
 * they are set, object fields are null and numeric fields are zero. toString prints only part of
 * the state.
 */
package com.garsalix.ofd.executes.entity;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.DLSequence;

public class SealInfo {
	/**
	 * Defaults to 0 when never set, so a zero here cannot be told apart from an index that was
	 * never assigned.
	 */
	private int index;
	/**
	 * Stays null until setPagen is called; toString then prints "pagen=null" rather than failing.
	 */
	private int[] pagen;
	private String signPath;
	private String sealVid;
	private String sealID;
	/**
	 * Held as a BigInteger, so a value of any size fits, and no range is checked.
	 */
	private BigInteger type;
	private String sealName;
	private byte[] cert;
	/**
	 * The four date fields are plain strings and no format is enforced, so callers must agree on
	 * one.
	 */
	private String validStart;
	private String validEnd;
	private String createDate;
	private String signDate;
	private String userName;
	private String hashType;
	private String signType;
	private byte[] signData;
	private byte[] hash;
	private byte[] toSignData;
	/**
	 * All four coordinates start at 0.0f and are stored as given, with no check on their order or
	 * sign.
	 */
	private float llx, lly, urx, ury;
	private byte[] sesSignature;
	private byte[] eseal;
	private String esid;
	private String version;
	private String certtype;
	private String timeStamp;
	/**
	 * A BouncyCastle ASN.1 sequence kept as the parsed object; it is never encoded to bytes here.
	 */
	private DLSequence certList;
	private byte[] timeData;
	public float getLlx() {
		return llx;
	}
	public void setLlx(float llx) {
		this.llx = llx;
	}
	public float getLly() {
		return lly;
	}
	public void setLly(float lly) {
		this.lly = lly;
	}
	public float getUrx() {
		return urx;
	}
	public void setUrx(float urx) {
		this.urx = urx;
	}
	public float getUry() {
		return ury;
	}
	public void setUry(float ury) {
		this.ury = ury;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getSignPath() {
		return signPath;
	}
	public void setSignPath(String signPath) {
		this.signPath = signPath;
	}
	public String getSealVid() {
		return sealVid;
	}
	public void setSealVid(String sealVid) {
		this.sealVid = sealVid;
	}
	public String getSealID() {
		return sealID;
	}
	public void setSealID(String sealID) {
		this.sealID = sealID;
	}
	public BigInteger getType() {
		return type;
	}
	public void setType(BigInteger type) {
		this.type = type;
	}
	public String getSealName() {
		return sealName;
	}
	public void setSealName(String sealName) {
		this.sealName = sealName;
	}
	public byte[] getCert() {
		return cert;
	}
	/**
	 * The array reference is stored as is, so later writes to the caller's array show through this
	 * getter and through toString.
	 */
	public void setCert(byte[] cert) {
		this.cert = cert;
	}
	public String getValidStart() {
		return validStart;
	}
	public void setValidStart(String validStart) {
		this.validStart = validStart;
	}
	public String getValidEnd() {
		return validEnd;
	}
	public void setValidEnd(String validEnd) {
		this.validEnd = validEnd;
	}
	public String getCreateDate() {
		return createDate;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getHashType() {
		return hashType;
	}
	public void setHashType(String hashType) {
		this.hashType = hashType;
	}
	public String getSignType() {
		return signType;
	}
	public void setSignType(String signType) {
		this.signType = signType;
	}
	public byte[] getSignData() {
		return signData;
	}
	public void setSignData(byte[] signData) {
		this.signData = signData;
	}
	public byte[] getHash() {
		return hash;
	}
	public void setHash(byte[] hash) {
		this.hash = hash;
	}
	public byte[] getToSignData() {
		return toSignData;
	}
	public void setToSignData(byte[] toSignData) {
		this.toSignData = toSignData;
	}
	public String getSignDate() {
		return signDate;
	}
	public void setSignDate(String signDate) {
		this.signDate = signDate;
	}
	public int[] getPagen() {
		return pagen;
	}
	/**
	 * The caller's array itself is kept, not a copy; changing its elements afterwards changes what
	 * getPagen returns.
	 */
	public void setPagen(int[] pagen) {
		this.pagen = pagen;
	}
	public byte[] getSesSignature() {
		return sesSignature;
	}
	public void setSesSignature(byte[] sesSignature) {
		this.sesSignature = sesSignature;
	}
	public byte[] getEseal() {
		return eseal;
	}
	public void setEseal(byte[] eseal) {
		this.eseal = eseal;
	}
	public String getEsid() {
		return esid;
	}
	public void setEsid(String esid) {
		this.esid = esid;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getCerttype() {
		return certtype;
	}
	public void setCerttype(String certtype) {
		this.certtype = certtype;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	public DLSequence getCertList() {
		return certList;
	}
	public void setCertList(DLSequence certList) {
		this.certList = certList;
	}
	public byte[] getTimeData() {
		return timeData;
	}
	public void setTimeData(byte[] timeData) {
		this.timeData = timeData;
	}
	@Override
	public String toString() {
		// Arrays are printed element by element as signed decimals; for example pagen {1, 3}
		// becomes "[1, 3]", and a cert byte 0xFF appears as -1. The fields sesSignature, eseal,
		// esid, version, certtype, timeStamp, certList and timeData are not included in the
		// output.
		return "SealInfo [index=" + index + ", pagen=" + Arrays.toString(pagen) + ", signPath=" + signPath
				+ ", sealVid=" + sealVid + ", sealID=" + sealID + ", type=" + type + ", sealName=" + sealName
				+ ", cert=" + Arrays.toString(cert) + ", validStart=" + validStart + ", validEnd=" + validEnd
				+ ", createDate=" + createDate + ", signDate=" + signDate + ", userName=" + userName + ", hashType="
				+ hashType + ", signType=" + signType + ", signData=" + Arrays.toString(signData) + ", hash="
				+ Arrays.toString(hash) + ", toSignData=" + Arrays.toString(toSignData) + ", llx=" + llx + ", lly="
				+ lly + ", urx=" + urx + ", ury=" + ury + "]";
	}
	
}
