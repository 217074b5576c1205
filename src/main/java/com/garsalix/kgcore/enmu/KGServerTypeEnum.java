/*
 * Seven constants naming server interface types; the enum holds no fields or methods.
 */
package com.garsalix.kgcore.enmu;

/**
 * 
 *         服务接口类型
 * 
 */
public enum KGServerTypeEnum {
	CA0, NET, CA2, CA3, GA, AUTO,AUTO_GM;
}
