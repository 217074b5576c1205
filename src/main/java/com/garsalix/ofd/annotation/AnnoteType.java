/*
 * Ordinals 0 to 4 act as the type numbers, so reordering or inserting constants changes them.
 */
package com.garsalix.ofd.annotation;

/** 注释子类型枚举，序号即注释记录的类型号*/
public enum AnnoteType {
	FreeText,
	Pencil,
	Rectangle,
	Circle,
	Line;
}
