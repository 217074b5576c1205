/*
 * Raised when the seal server's reply carries a non-empty error message; the two-argument form
 * keeps an underlying failure as its cause.
 */
package com.garsalix.exception;

/**
 * 服务器接口异常
 *
 */
public class KGServerInterfaceErrorException extends BizOfdException {

	private static final long serialVersionUID = 4774065787268716011L;

	public KGServerInterfaceErrorException(String message) {
		super(message);
	}

	public KGServerInterfaceErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
