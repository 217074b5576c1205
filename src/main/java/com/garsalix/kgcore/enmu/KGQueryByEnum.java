package com.garsalix.kgcore.enmu;

/**
 * 查询方式
 */
public enum KGQueryByEnum {
	/**
	 * 根据密钥编号查询
	 */
	KEYSN, 
	/**
	 * 根据用户编号查询
	 */
	USERCODE;
}
