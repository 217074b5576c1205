/*
 * Two signature kinds, each carrying a string equal to its constant name.
 */
package com.garsalix.ofd.enmu;

/** 签名类型枚举*/
public enum SigType{
	Seal("Seal"), // 签章值
	Sign("Sign"); // 文件摘要值
	private String sigType;

	private SigType(String sigType) {
		this.sigType = sigType;
	}

	public String getSigType() {
		return sigType;
	}
}
