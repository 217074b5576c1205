/*
 * Mutable bean for one seal record: identifiers and names, a header version, creation and validity
 * texts, two certificate data strings, integer width and height, and picture data with its type.
 * Every date and data field is a plain String, so no format is checked or parsed here, and callers
 * decide the encoding and units. Unset strings are null, and width and height are 0. Getters
 * return the stored references as they are.
 */
package com.garsalix.ofd.seal;

public class Seal {
	private String esid;
	private String sealName;
	private String sealType;
	private String headerVer;
	private String createDate;
	private String validStart;
	private String validEnd;
	private String productCertData;
	private String signatureCertData;
	private int width;
	private int height;
	private String sealPicData;
	private String sealPicType;

	public String getEsid() {
		return esid;
	}

	public void setEsid(String esid) {
		this.esid = esid;
	}

	public String getSealName() {
		return sealName;
	}

	public void setSealName(String sealName) {
		this.sealName = sealName;
	}

	public String getSealType() {
		return sealType;
	}

	public void setSealType(String sealType) {
		this.sealType = sealType;
	}

	public String getHeaderVer() {
		return headerVer;
	}

	public void setHeaderVer(String headerVer) {
		this.headerVer = headerVer;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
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

	public String getProductCertData() {
		return productCertData;
	}

	public void setProductCertData(String productCertData) {
		this.productCertData = productCertData;
	}

	public String getSignatureCertData() {
		return signatureCertData;
	}

	public void setSignatureCertData(String signatureCertData) {
		this.signatureCertData = signatureCertData;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getSealPicData() {
		return sealPicData;
	}

	public void setSealPicData(String sealPicData) {
		this.sealPicData = sealPicData;
	}

	public String getSealPicType() {
		return sealPicType;
	}

	public void setSealPicType(String sealPicType) {
		this.sealPicType = sealPicType;
	}
}
