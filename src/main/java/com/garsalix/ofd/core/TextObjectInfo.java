/*
 * Mutable holder for one piece of text: its string, bounding box, the six ctm values, font size,
 * horizontal scale, page span, per-character x/y arrays and overall text width and height. Callers
 * fill it through the setters and read it back through the getters. getCtma, getCtmd and gethScale
 * turn a zero value into 1, so a field that was never set reads as 1 instead of 0.
 */
package com.garsalix.ofd.core;

import java.util.Arrays;

/**
 * 
 * @Description: 正文信息对象
 */
class TextObjectInfo {

	private int ID;// 标识符
	private String text;
	private float bounX;
	private float bounY;
	private float bounW;
	private float bounH;
	/**
	 * ctma and ctmd start at 0 like the other floats, but their getters report 0 as 1; ctme and
	 * ctmf have no such substitution.
	 */
	private float ctma;
	private float ctmd;
	private float ctme;
	private float ctmf;
	private float size;// 字体大小
	private float hScale;// 横向放大倍数
	private int pageIndexStart;
	private int pageIndexEnd;
	/**
	 * Both coordinate arrays start empty rather than null, so callers and toString get a real
	 * array before any setter runs.
	 */
	private Object[] textX = new Object[0];
	private Object[] textY = new Object[0];
	private float textW;
	private float textH;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public float getBounX() {
		return bounX;
	}

	public void setBounX(float bounX) {
		this.bounX = bounX;
	}

	public float getBounY() {
		return bounY;
	}

	public void setBounY(float bounY) {
		this.bounY = bounY;
	}

	public float getBounW() {
		return bounW;
	}

	public void setBounW(float bounW) {
		this.bounW = bounW;
	}

	public float getBounH() {
		return bounH;
	}

	public void setBounH(float bounH) {
		this.bounH = bounH;
	}

	public float getCtma() {
		// A zero value, whether never set or set explicitly, is replaced by 1 and written back, so
		// setCtma(0) followed by getCtma() returns 1.
		if (ctma == 0)
			ctma = 1;
		return ctma;
	}

	public void setCtma(float ctma) {
		this.ctma = ctma;
	}

	public float getCtmd() {
		if (ctmd == 0)
			ctmd = 1;
		return ctmd;
	}

	public void setCtmd(float ctmd) {
		this.ctmd = ctmd;
	}

	public float getCtme() {
		return ctme;
	}

	public void setCtme(float ctme) {
		this.ctme = ctme;
	}

	public float getCtmf() {
		return ctmf;
	}

	public void setCtmf(float ctmf) {
		this.ctmf = ctmf;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public float gethScale() {
		// Same zero-to-1 rule as getCtma; a stored hScale of 0 is overwritten with 1 on the first
		// read.
		if (hScale == 0)
			hScale = 1;
		return hScale;
	}

	public void sethScale(float hScale) {
		this.hScale = hScale;
	}

	public int getPageIndexStart() {
		return pageIndexStart;
	}

	public void setPageIndexStart(int pageIndexStart) {
		this.pageIndexStart = pageIndexStart;
	}

	public int getPageIndexEnd() {
		return pageIndexEnd;
	}

	public void setPageIndexEnd(int pageIndexEnd) {
		this.pageIndexEnd = pageIndexEnd;
	}

	public Object[] getTextX() {
		return textX;
	}

	/**
	 * The given array reference is stored as is, and null is accepted, which makes getTextX return
	 * null afterwards.
	 */
	public void setTextX(Object[] textX) {
		this.textX = textX;
	}

	public Object[] getTextY() {
		return textY;
	}

	public void setTextY(Object[] textY) {
		this.textY = textY;
	}

	public float getTextW() {
		return textW;
	}

	public void setTextW(float textW) {
		this.textW = textW;
	}

	public float getTextH() {
		return textH;
	}

	public void setTextH(float textH) {
		this.textH = textH;
	}

	@Override
	public String toString() {
		// Only text, bounX, bounY and the two coordinate arrays appear in the string; sizes, ctm
		// values and pages are left out.
		return "TextObjectInfo [text=" + text + ", bounX=" + bounX + ", bounY=" + bounY + ", textX="
				+ Arrays.toString(textX) + ", textY=" + Arrays.toString(textY) + "]";
	}

}
