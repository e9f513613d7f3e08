/*
 * Business exception that also carries its own status code and data payload, which callers get
 * back as they are, for example code 7 with data {code: 7}.
 */
package com.lx.util.exception;

/**
 * 带返回码和数据的业务异常, 原样返回给调用方
 */
public class ResultServiceException extends ServiceException {

    private final int statusCode;

    private final Object data;

    public ResultServiceException(int statusCode, String message, Object data) {
        super(message);
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Object getData() {
        return data;
    }
}
