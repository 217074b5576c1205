package com.garsalix.ofd.signinter.tsa;

/**
 * 时间戳验证接口
 */
public interface TimeStampValidInter {
}
