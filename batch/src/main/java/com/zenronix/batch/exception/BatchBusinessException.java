/*
 * Unchecked exception carrying a response code with its message; the batch service throws it on
 * empty input, a missing service name or a failed insert.
 */
package com.zenronix.batch.exception;

/**
 * 批量业务异常
 * */
public class BatchBusinessException extends RuntimeException {

    private static final long serialVersionUID = -4620317946830272395L;

    /**
     * 异常编码
     * */
    private final String code;

    public BatchBusinessException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
