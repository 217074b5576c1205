/*
 * Two digest choices as constants: SM3 first, SHA-1 second.
 */
package com.garsalix.ofd.enmu;

/** 摘要算法类型枚举*/
public enum KGHashType {
	HASH_TYPE_SM3,
	HASH_TYPE_SHA1;
}
