/*
 * Two constants, KEY and SERVER, naming where a seal comes from; no other state.
 */
package com.garsalix.kgcore.enmu;

/**
 * 
 *         类描述：获取印章的来源
 * 
 */
public enum KGSealSourceEnum {
	KEY, SERVER;
}
