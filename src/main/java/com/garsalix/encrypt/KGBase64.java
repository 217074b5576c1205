/*
 * Base64 encoder and decoder over a replaceable 65-character table: the first 64 characters are
 * the digit alphabet and the last is the padding character. Encoding pads incomplete final groups,
 * and decoding ignores padding and any character outside the table.
 */
package com.garsalix.encrypt;

import java.io.ByteArrayOutputStream;

/**
 * Base64编解码，可换用65位码表（64个编码字符加填充字符）
 */
public class KGBase64 {

	private String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	public void setBase64Table(String base64Table) {
		this.table = base64Table;
	}

	public String encode(byte[] data) {
		// Each 3-byte group yields 4 characters, rounding up: 4 bytes give (4+2)/3*4 = 8.
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		char pad = table.charAt(64);
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			sb.append(table.charAt(n >> 18 & 63)).append(table.charAt(n >> 12 & 63));
			// With one byte left, only two characters carry data and both trailing positions
			// become padding; with two bytes left, only the last one does.
			sb.append(i + 1 < data.length ? table.charAt(n >> 6 & 63) : pad);
			sb.append(i + 2 < data.length ? table.charAt(n & 63) : pad);
		}
		return sb.toString();
	}

	public byte[] decode(String data) {
		if (data == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length() * 3 / 4);
		int n = 0;
		int bits = 0;
		for (int i = 0; i < data.length(); i++) {
			int v = table.indexOf(data.charAt(i));
			if (v < 0 || v == 64) {// 跳过填充字符与换行等非编码字符
				continue;
			}
			// Gathers 6 bits per character and emits a byte whenever 8 are pending; leftover bits
			// fewer than 8 at the end are dropped.
			n = n << 6 | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write(n >> bits & 0xff);
			}
		}
		return out.toByteArray();
	}
}
