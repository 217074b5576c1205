/*
 * Static helpers for 16-bit byte packing, path resolution against a parent, parsing numeric
 * operand lists into scaled floats and back into plain text, CJK character tests, and rendering
 * text to a PNG. StringToFloat is the only method that calls another: it expands g/G runs through
 * parseGToFloat first.
 */
package com.garsalix.commons;

import com.garsalix.ofd.img.ImageUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class KGCommonUtils {

	/**
	 * Keeps only the low 16 bits, high byte first: 0x1234 gives {0x12, 0x34}.
	 */
	public static byte[] intToByteArray(int i) {
		byte[] result = new byte[2];
		result[0] = (byte) ((i >> 8) & 0xFF);
		result[1] = (byte) (i & 0xFF);
		return result;
	}

	public static byte[] reverseByteArray(byte[] buff) {
		byte[] ret = new byte[buff.length];
		for (int i = 0; i < buff.length; i++)
			ret[i] = buff[buff.length - i - 1];
		return ret;
	}
	/**
	 * A leading slash is dropped. Other paths get the parent's text up to its last slash as a
	 * prefix, so Res/a.png under Doc_0/Document.xml becomes Doc_0/Res/a.png.
	 */
	public static String converPath(String path, String parentPath) {
		String convertedPath = path;
		if (convertedPath.startsWith("/")) {
			convertedPath = convertedPath.substring(1);
		} else if (convertedPath.startsWith(".")) {
			String parentDir = parentPath.substring(0, parentPath.lastIndexOf("/") + 1);
			convertedPath = parentDir + convertedPath;
		} else if (convertedPath.startsWith("..")) {
			String parentDir = parentPath.substring(0, parentPath.lastIndexOf("/") + 1);
			parentDir = parentDir.substring(0, parentDir.lastIndexOf("/") + 1);
			convertedPath = parentDir + convertedPath;
		} else {
			String parentDir = parentPath.substring(0, parentPath.lastIndexOf("/") + 1);
			convertedPath = parentDir + convertedPath;
		}
		return convertedPath;
	}
	/**
	 * Fills str.length() - 1 slots with values from s times ctma. One value fills all slots and
	 * too few are padded with the last, so s {1, 2}, a four-char str and ctma 2 give {2, 4, 4}.
	 */
	public static float[] StringToFloat(String[] s, String str, float ctma) {
		float[] f = null;
		try {
			f = new float[str.length() - 1];
			List gFloatList = parseGToFloat(s);
			if (gFloatList.size() != 0) {
				s = new String[gFloatList.size()];
				gFloatList.toArray(s);
			}
			if (s.length == 1 && s.length != str.length()) {
				for (int i = 0; i < f.length; i++) {
					f[i] = (Float.parseFloat(s[0]) * ctma);
				}
				return f;
			} else if (s.length != 1 && s.length >= str.length() - 1) {
				for (int i = 0; i < f.length; i++) {
					f[i] = (Float.parseFloat(s[i]) * ctma);
				}
				return f;
			} else if (s.length < str.length()) {
				for (int i = 0; i < f.length; i++) {
					if (i >= s.length) {
						f[i] = (Float.parseFloat(s[(s.length - 1)]) * ctma);
					} else {
						f[i] = (Float.parseFloat(s[i]) * ctma);
					}
				}
				return f;
			}
		} catch (NumberFormatException e) {
			for (int i = 0; i < f.length; i++) {
				f[i] = (Float.parseFloat(s[2]));
			}
			return f;
		} catch (NegativeArraySizeException e) {
			f = new float[1];
			f[0] = Float.parseFloat(s[0]);
		}
		return f;
	}
	/**
	 * Replaces each g or G, count, value triple with count copies of value, so {1, g, 3, 0.5}
	 * becomes {1, 0.5, 0.5, 0.5}. A g needs two tokens after it.
	 */
	public static List parseGToFloat(String[] s) {
		List list = new ArrayList();
		int num = 0;
		for (int j = 0; j < s.length; j++) {
			if ((s[j].equals("g")) || (s[j].equals("G"))) {
				num = Integer.parseInt(s[(j + 1)]);
				String val = s[(j + 2)];
				for (int k = 0; k < num; k++) {
					list.add(val);
				}
				j += 2;
			} else {
				list.add(s[j]);
			}
		}
		return list;
	}

	/**
	 * 数组转为空格分隔的数值串（不用科学计数法）
	 */
	public static String array2String(float[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// BigDecimal strips zeros and avoids exponents, so 1.0f prints 1 and 1.0E-5f prints
			// 0.00001.
			sb.append(new BigDecimal(Float.toString(values[i])).stripTrailingZeros().toPlainString());
		}
		return sb.toString();
	}
	/**
	 * Also true for general punctuation and fullwidth forms, so marks such as an em dash count.
	 */
	public static boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		if ((ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) 
				|| (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
				|| (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) 
				|| (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B) 
				|| (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) 
				|| (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
				|| (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION)) {
			return true;
		} 
		return false;
	}

	public static void createImage(String str, Font font, Color cl, File outFile, Integer width, Integer height) throws Exception {
		BufferedImage image = new BufferedImage(width.intValue(), height.intValue(), BufferedImage.TYPE_INT_BGR);
		Graphics g = image.getGraphics();
		g.setClip(0, 0, width.intValue(), height.intValue());
		g.setColor(Color.white);
		g.fillRect(0, 0, width.intValue(), height.intValue());
		g.setColor(cl);
		g.setFont(font);
		Rectangle clip = g.getClipBounds();
		FontMetrics fm = g.getFontMetrics(font);
		int ascent = fm.getAscent();
		int descent = fm.getDescent();
		// Baseline that centers the text vertically: height 150, ascent 30 and descent 8 give (150
		// - 38) / 2 + 30 = 86.
		int y = (clip.height - (ascent + descent)) / 2 + ascent;
		// Six copies at x 0, 680, ..., 3400; a 150 pixel wide canvas shows only the first.
		for (int i = 0; i < 6; i++) {
			g.drawString(str, i * 680, y);
		}
		g.dispose();
		ImageIO.write(ImageUtils.alpha(image), "png", outFile);
	}
	/**
	 * Demo that renders sample text to a fixed path and prints any failure.
	 */
	public static void main(String[] args) {
		String strOutFile = "C:/testCreateImg.png";
		try {
			createImage("\u793a\u4f8b\u6587\u672c", new Font("\u5fae\u8f6f\u96c5\u9ed1", Font.PLAIN, 32), Color.BLUE, new File(strOutFile), Integer.valueOf(150), Integer.valueOf(150));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
