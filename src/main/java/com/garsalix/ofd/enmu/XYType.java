/*
 * Ordinal order: top-left, upper-right, lower-left, lower-right.
 */
package com.garsalix.ofd.enmu;

/** 坐标原点所在的页面角枚举*/
public enum XYType {
	TOP_LEFT,
	UPPER_RIGHT,
	LOWER_LEFT,
	LOWER_RIGHT;
}
