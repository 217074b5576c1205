/*
 * Builds and exchanges an IMsgServer message over HTTP. Callers add name/value pairs with set,
 * call send to POST the packed message, then read reply fields with get and any error with
 * getError. This works because send unpacks the reply into the same message object. A refused
 * connection or a FileNotFoundException from the connection makes send return false; other
 * failures are thrown.
 */
package com.garsalix.ofd.utils;

import com.alibaba.fastjson.util.IOUtils;
import com.garsalix.kgcore.IMsgServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 电子印章调用类
 */
public class DbStepHttp {
	String url;
	IMsgServer msgServer;

	public DbStepHttp(String url) {
		msgServer = new IMsgServer();
		this.url = url;
		msgServer.SetMsgByName("DOCUMENTTYPE", "HTML");

	}

	/**
	 * Returns this so that several set calls can be chained before send.
	 */
	public DbStepHttp set(String key, String value) {

		msgServer.SetMsgByName(key, value);
		return this;
	}

	public boolean send() throws Exception {
		URL objUrl = new URL(this.url);
		HttpURLConnection urlConn = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			urlConn = (HttpURLConnection) objUrl.openConnection();
			urlConn.setRequestMethod("POST");// post请求方式
			urlConn.setDoOutput(true);
			urlConn.setReadTimeout(1000 * 60);// 读超时
			urlConn.setConnectTimeout(1000 * 60);// 连接超时
			urlConn.connect();
			// 向服务器请求数据
			out = urlConn.getOutputStream();
			// The DBSTEP field is added on every send, after the caller's fields and just before
			// the message is packed into bytes.
			msgServer.SetMsgByName("DBSTEP", "DBSTEP");
			byte[] databytes = msgServer.MsgVariant();
			out.write(databytes);
			out.flush();
			// 读取返回的数据
			in = urlConn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			copyStream(in, baos);
			byte[] packData = baos.toByteArray();
			// The same message object is reused to unpack the reply, so later calls to get and
			// getError refer to the response.
			msgServer.MsgTextClear();
			msgServer.MsgVariant(packData);

			// Success means the unpacked reply left FError null or empty.
			return getError() == null;

		} catch (ConnectException e) {
			return false;
		} catch (FileNotFoundException e) {
			return false;
		}

		finally {
			IOUtils.close(out);
			IOUtils.close(in);
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, so the whole reply is buffered in memory
	 * before it is unpacked.
	 */
	private void copyStream(InputStream in, OutputStream os) throws IOException {
		byte[] bytes = new byte[4096];

		int len = -1;

		while ((len = in.read(bytes)) != -1) {
			os.write(bytes, 0, len);
		}
	}

	public String getError() {
		String err = msgServer.FError;
		if (null == err || "".equals(err))
			return null;
		else {
			return err;
		}

	}

	public String get(String key) {
		String r = msgServer.GetMsgByName(key);

		return r;
	}
}
