/*
 * Mutable settings bean for one piece of text: its content, the font name, the style, size and
 * colour as ints, a TextInfoPosType, absolute x and y, xPercent and yPercent, and a center flag.
 * Fields start at Java defaults: strings and posType are null, numbers are 0 and center is false
 * until set. Setters do no validation, and both coordinate pairs are held at once, so nothing here
 * chooses between them.
 */
package com.garsalix.ofd.img;

public class KGTextInfo {
	private String signText;
	private String fontName;
	private int fontStyle;
	private int fontSize;
	private int fontColor;
	private TextInfoPosType posType;
	private float x;
	private float y;
	private float xPercent;
	private float yPercent;
	private boolean center;

	public String getSignText() {
		return signText;
	}

	public void setSignText(String signText) {
		this.signText = signText;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getFontColor() {
		return fontColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public TextInfoPosType getPosType() {
		return posType;
	}

	public void setPosType(TextInfoPosType posType) {
		this.posType = posType;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getXPercent() {
		return xPercent;
	}

	public void setXPercent(float xPercent) {
		this.xPercent = xPercent;
	}

	public float getYPercent() {
		return yPercent;
	}

	public void setYPercent(float yPercent) {
		this.yPercent = yPercent;
	}

	public boolean isCenter() {
		return center;
	}

	public void setCenter(boolean center) {
		this.center = center;
	}
}
