/*
 * POSTs a fastjson object as UTF-8 JSON to a URL and returns the whole response body decoded as
 * UTF-8. For status 400 and above it reads the error stream, so error bodies are returned rather
 * than thrown. I/O failures become a RuntimeException.
 */
package com.garsalix.ofd.core;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以JSON方式POST请求电子印章系统
 */
public class HttpUtil {

	/**
	 * 发送JSON请求体，返回响应内容
	 */
	public String getResult(String url, JSONObject body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toJSONString().getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and waits; for status 400 and above getInputStream
			// would throw, so the error stream is read instead.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			for (int len; (len = in.read(buff)) != -1;) {
				result.write(buff, 0, len);
			}
			in.close();
			connection.disconnect();
			return result.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
