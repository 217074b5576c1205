/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.verify.exception;

/**
 * Thrown when an SES signature fails to verify or cannot be read. Unchecked.
 */
public class BizVerifyExcption extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BizVerifyExcption(String message) {
		super(message);
	}

	public BizVerifyExcption(String message, Throwable cause) {
		super(message, cause);
	}
}
