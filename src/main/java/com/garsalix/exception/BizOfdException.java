/*
 * Root unchecked exception for the OFD business errors; the password, license, server-interface
 * and verification exceptions here all extend it.
 */
package com.garsalix.exception;

/**
 * OFD业务异常
 *
 *
 */
public class BizOfdException extends RuntimeException {

    private static final long serialVersionUID = -2308181126622373328L;

    public BizOfdException(String message) {
        super(message);
    }

    public BizOfdException(String meaasge, Throwable e) {
        super(meaasge, e);
    }

    public BizOfdException(Throwable e) {
        super(e);
    }
}
