/*
 * Holds a user code and key serial number; each build method sets one value and returns the same
 * object so calls can be chained.
 */
package com.garsalix.ofd;

public class User {

	private String usercode;

	private String keysn;

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
	}

	public String getKeysn() {
		return keysn;
	}

	public void setKeysn(String keysn) {
		this.keysn = keysn;
	}

	public User buildByUserCode(String usercode) {
		setUsercode(usercode);
		return this;
	}

	public User buildByKeySn(String keysn) {
		setKeysn(keysn);
		return this;
	}

}
