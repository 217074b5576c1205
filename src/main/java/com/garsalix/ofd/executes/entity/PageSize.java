/*
 * Mutable holder of a page's width and height as floats; Example prints them in millimetres.
 */
package com.garsalix.ofd.executes.entity;

public class PageSize {
	private float width;
	private float height;

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
