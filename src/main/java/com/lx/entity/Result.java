/*
 * Uniform response body of a numeric code, a message and optional data. Every err factory funnels
 * into the three-argument form, and the nested enum keeps fixed login and permission failures
 * ready to turn into results.
 */
package com.lx.entity;

/**
 * 接口统一返回结果
 */
public class Result {

    private int code;

    private String message;

    private Object data;

    public Result(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static Result err(String message) {
        // Without a code the result uses 50000 and carries no data.
        return err(50000, message);
    }

    public static Result err(int code, String message) {
        return err(code, message, null);
    }

    public static Result err(int code, String message, Object data) {
        return new Result(code, message, data);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    /**
     * 默认的返回结果
     */
    public enum DefaultResult {
        TOKERPAST(40001, "登录已过期,请重新登录!"),
        ACCESSERROR(40003, "没有访问权限!");

        private final int code;

        private final String message;

        DefaultResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Builds a new Result on each call, so TOKERPAST gives code 40001 with null data.
         */
        public Result getResult() {
            return err(code, message);
        }
    }
}
