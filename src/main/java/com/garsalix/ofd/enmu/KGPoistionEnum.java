package com.garsalix.ofd.enmu;

/**
 * @Description: 定位方式枚举
 */
public enum KGPoistionEnum {
	TEXT,
	QFZ,
	//根据绝对坐标定位
	XY,
	//根据百分比坐标定位
	XYPERCENT,
	TREE;
}
