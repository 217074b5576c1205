/*
 * Verification failure as an unchecked business error that carries only a message.
 */
package com.garsalix.exception;

/**
 * 校验异常
 *
 */
public class KGVerifyException extends BizOfdException {

	private static final long serialVersionUID = -8618726794652154723L;

	public KGVerifyException(String message) {
		super(message);
	}
}
