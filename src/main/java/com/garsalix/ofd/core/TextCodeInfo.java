/*
 * Plain holder for a text code's ID, its text, a start point X and Y, and DeltaX and DeltaY float
 * arrays. ID and text have setters only, and the arrays are stored and returned by reference.
 */
package com.garsalix.ofd.core;

public class TextCodeInfo {
	private int id;
	private String codeText;
	private float x;
	private float y;
	private float[] deltaX;
	private float[] deltaY;

	public void setID(int id) {
		this.id = id;
	}

	public void setCodeText(String codeText) {
		this.codeText = codeText;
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

	public float[] getDeltaX() {
		return deltaX;
	}

	public void setDeltaX(float[] deltaX) {
		this.deltaX = deltaX;
	}

	public float[] getDeltaY() {
		return deltaY;
	}

	public void setDeltaY(float[] deltaY) {
		this.deltaY = deltaY;
	}
}
