/*
 * Gets a timestamp for a hash by sending it to the server URL given through setUrl, then
 * Base64-decoding the reply text into raw bytes, so setUrl must be called before getTimeStamp.
 */
package com.garsalix.ofd.signinter.tsa.impl;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.kgcore.KGHttpUtils;
import com.garsalix.ofd.signinter.tsa.TimeStampInter;

/**
 * 从时间戳服务器中获取时间戳
 *
 */
public class TimeStampByServer implements TimeStampInter {

	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public byte[] getTimeStamp(byte[] hash) {
		KGBase64 base64 = new KGBase64();
		return base64.decode(KGHttpUtils.getTimeStampSignedData(this.url, hash));
	}
}
