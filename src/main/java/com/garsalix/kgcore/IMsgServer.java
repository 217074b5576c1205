/*
 * Holds named text values in insertion order, plus an optional error text, and converts them to
 * and from a line-based packet. MsgVariant() writes CHARSET first so a reader knows how to decode
 * the Base64 values that follow. MsgVariant(byte[]) reads lines in order, switching charset when
 * it meets CHARSET and merging names into the existing map. Only DecodeBase64 honours a custom
 * table.
 */
package com.garsalix.kgcore;

import com.garsalix.encrypt.KGBase64;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 签章服务器消息包。
 * 序列化格式：第一行为 CHARSET=字符集，其后每行一项 名称=Base64(值按字符集编码)，
 * 错误信息存于名称 FERROR。
 */
public class IMsgServer {

	private static final String ERROR_NAME = "FERROR";

	private static final String CHARSET_NAME = "CHARSET";

	/**
	 * Set directly or by parsing, cleared by MsgTextClear, and serialised before the named values.
	 */
	public String FError;

	private String charset = "UTF-8";

	private String tableBase64;

	/**
	 * The LinkedHashMap keeps serialised order equal to insertion order; setting an existing name
	 * replaces its value in place.
	 */
	private Map<String, String> msgs = new LinkedHashMap<String, String>();

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void SetMsgByName(String name, String value) {
		msgs.put(name, value);
	}

	public String GetMsgByName(String name) {
		return msgs.get(name);
	}

	public void MsgTextClear() {
		msgs.clear();
		FError = null;
	}

	public String MsgError() {
		return FError;
	}

	/**
	 * 序列化消息包
	 */
	public byte[] MsgVariant() {
		KGBase64 base64 = new KGBase64();
		// Only the charset name is written unencoded; each value is Base64 of its bytes in that
		// charset, so values may contain '=' or newlines.
		StringBuilder sb = new StringBuilder(CHARSET_NAME).append('=').append(charset).append('\n');
		try {
			if (FError != null) {
				sb.append(ERROR_NAME).append('=').append(base64.encode(FError.getBytes(charset))).append('\n');
			}
			for (Map.Entry<String, String> entry : msgs.entrySet()) {
				// Null values are skipped, so they are absent after a round trip.
				if (entry.getValue() != null) {
					sb.append(entry.getKey()).append('=').append(base64.encode(entry.getValue().getBytes(charset))).append('\n');
				}
			}
			return sb.toString().getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 解析消息包
	 */
	public void MsgVariant(byte[] data) {
		KGBase64 base64 = new KGBase64();
		try {
			// Lines without '=' are ignored, and the first '=' splits the name from the value, so
			// names cannot hold '=' while Base64 values may end with it.
			for (String line : new String(data, "ISO-8859-1").split("\n")) {
				int index = line.indexOf('=');
				if (index < 0) {
					continue;
				}
				String name = line.substring(0, index);
				String value = line.substring(index + 1);
				if (CHARSET_NAME.equals(name)) {
					// CHARSET must come before the values it applies to; values read earlier use
					// the current charset, UTF-8 by default.
					charset = value;
				} else if (ERROR_NAME.equals(name)) {
					FError = new String(base64.decode(value), charset);
				} else {
					// Existing entries stay and same-named ones are overwritten; call MsgTextClear
					// first to get a fresh packet.
					msgs.put(name, new String(base64.decode(value), charset));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void setTableBase64(String tableBase64) {
		this.tableBase64 = tableBase64;
	}

	/**
	 * 用设置的码表解码，按字符集转为文本
	 */
	public String DecodeBase64(String data) {
		KGBase64 base64 = new KGBase64();
		// With no table set, the standard alphabet is used.
		if (tableBase64 != null) {
			base64.setBase64Table(tableBase64);
		}
		try {
			return new String(base64.decode(data), charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
