/*
 * License-related business error that carries only a message and no cause.
 */
package com.garsalix.exception;

/**
 * license异常
 *
 */
public class KGLicenseException extends BizOfdException{

	private static final long serialVersionUID = 2181840727692301447L;

	public KGLicenseException(String message) {
		super(message);
	}
}
