package com.garsalix.ofd.signinter.tsa;

import java.io.IOException;

/**
 * 时间戳接口
 */
public interface TimeStampInter {

	/**
	 * 获取时间戳
	 * @param data 签名值
	 * @return 时间戳数据
	 */
	byte[] getTimeStamp(byte[] data) throws IOException;
}
