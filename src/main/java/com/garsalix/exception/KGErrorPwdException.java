/*
 * Thrown when a seal's stored password doesn't match the hashed password supplied by the caller.
 */
package com.garsalix.exception;

/**
 * 用户密码错误
 *
 */
public class KGErrorPwdException extends BizOfdException {

	private static final long serialVersionUID = -3987480831307473763L;

	public KGErrorPwdException(String message) {
		super(message);
	}
}
