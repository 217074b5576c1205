/*
 * Mutable holder for one seal's image, signer, key and file details, exposed through getters and
 * setters that store values as given with no checks. Most string fields start empty, so reads
 * before a set return "" rather than null.
 */
package com.garsalix.kgcore;

public class SealInformation {
	private String ImgPosition = "";

	private String ImgTableBase64 = "";

	private String ImgUserName = "";

	private String ImgSignName = "";

	private String ImgSignPass = "";

	private String ImgFileExt = "";

	/**
	 * Width and height are kept as text; any numeric parsing is left to callers.
	 */
	private String ImgWidth = "";

	private String ImgHeight = "";

	/**
	 * Raw image bytes. The setter keeps the caller's array and the getter returns that same array,
	 * so changes on either side are shared.
	 */
	private byte[] ImgValue = null;

	/**
	 * No default, so null until set, unlike the empty-string fields.
	 */
	private String ImgType;
	
	private String ImgUnitName = "";
	
	private String keySN = "";
	
	private String signSN="";
	
	private String fileName = "";
	
	/**
	 * Unlike most fields this password starts null, so callers must handle a missing value.
	 */
	private String keyPwd ;
	
	private String keySerial = "";
	
	public String getKeySerial() {
		return keySerial;
	}

	public void setKeySerial(String keySerial) {
		this.keySerial = keySerial;
	}

	public String getKeyPwd() {
		return keyPwd;
	}

	public void setKeyPwd(String keyPwd) {
		this.keyPwd = keyPwd;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}

	public String getImgUnitName() {
		return ImgUnitName;
	}

	public void setImgUnitName(String imgUnitName) {
		ImgUnitName = imgUnitName;
	}

	public String getImgPosition() {
		return ImgPosition;
	}

	public void setImgPosition(String imgPosition) {
		ImgPosition = imgPosition;
	}

	public String getImgTableBase64() {
		return ImgTableBase64;
	}

	public void setImgTableBase64(String imgTableBase64) {
		ImgTableBase64 = imgTableBase64;
	}

	public String getImgUserName() {
		return ImgUserName;
	}

	public void setImgUserName(String imgUserName) {
		ImgUserName = imgUserName;
	}

	public String getImgSignName() {
		return ImgSignName;
	}

	public void setImgSignName(String imgSignName) {
		ImgSignName = imgSignName;
	}

	public String getImgSignPass() {
		return ImgSignPass;
	}

	public void setImgSignPass(String imgSignPass) {
		ImgSignPass = imgSignPass;
	}

	public String getImgFileExt() {
		return ImgFileExt;
	}

	public void setImgFileExt(String imgFileExt) {
		ImgFileExt = imgFileExt;
	}

	public String getImgWidth() {
		return ImgWidth;
	}

	public void setImgWidth(String imgWidth) {
		ImgWidth = imgWidth;
	}

	public String getImgHeight() {
		return ImgHeight;
	}

	public void setImgHeight(String imgHeight) {
		ImgHeight = imgHeight;
	}

	public byte[] getImgValue() {
		return ImgValue;
	}

	public void setImgValue(byte[] imgValue) {
		ImgValue = imgValue;
	}

	public String getKeySN() {
		return keySN;
	}

	public void setKeySN(String keySN) {
		this.keySN = keySN;
	}

	public String getImgType() {
		return ImgType;
	}
	public void setImgType(String imgType) {
		ImgType = imgType;
	}
}
