/*
 * Mutable holder of six float fields, llx, lly, urx, ury, x and y, each 0 until set; setters store
 * values unchecked, so no ordering between them is enforced.
 */
package com.garsalix.ofd.executes.entity;

public class Position {
	private float llx;
	private float lly;
	private float urx;
	private float ury;
	private float x;
	private float y;

	public float getLlx() {
		return llx;
	}

	public void setLlx(float llx) {
		this.llx = llx;
	}

	public float getLly() {
		return lly;
	}

	public void setLly(float lly) {
		this.lly = lly;
	}

	public float getUrx() {
		return urx;
	}

	public void setUrx(float urx) {
		this.urx = urx;
	}

	public float getUry() {
		return ury;
	}

	public void setUry(float ury) {
		this.ury = ury;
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
}
