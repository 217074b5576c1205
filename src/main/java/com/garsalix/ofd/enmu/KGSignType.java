/*
 * One constant: SM2 is the only signature algorithm listed.
 */
package com.garsalix.ofd.enmu;

/** 数字签名算法类型枚举*/
public enum KGSignType {
	TYPE_SM2;
}
