/*
 * Mutable bean of ten String fields for one log record, each with a plain getter and setter and no
 * checks; every field is null until set, and values are stored and returned as given.
 */
package com.garsalix.kgcore;

public class LogEntity {
	private String keySN;
	private String signSN;
	private String logSort;
	private String logType;
	private String logIP;
	private String logMemo;
	private String documentID;
	private String documentName;
	private String extparam1;
	private String extparam2;

	public String getKeySN() {
		return keySN;
	}

	public void setKeySN(String keySN) {
		this.keySN = keySN;
	}

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}

	public String getLogSort() {
		return logSort;
	}

	public void setLogSort(String logSort) {
		this.logSort = logSort;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getLogIP() {
		return logIP;
	}

	public void setLogIP(String logIP) {
		this.logIP = logIP;
	}

	public String getLogMemo() {
		return logMemo;
	}

	public void setLogMemo(String logMemo) {
		this.logMemo = logMemo;
	}

	public String getDocumentID() {
		return documentID;
	}

	public void setDocumentID(String documentID) {
		this.documentID = documentID;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getExtparam1() {
		return extparam1;
	}

	public void setExtparam1(String extparam1) {
		this.extparam1 = extparam1;
	}

	public String getExtparam2() {
		return extparam2;
	}

	public void setExtparam2(String extparam2) {
		this.extparam2 = extparam2;
	}
}
