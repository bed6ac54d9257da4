/*
 * Immutable result wrapper holding a string code, message and payload; code "0000" marks success
 * and any other code a failure.
 */
package cn.jaldero.support;

import java.io.Serializable;

public class ResultCode<T> implements Serializable {
    public static final String CODE_SUCCESS = "0000";
    /**
     * Shared raw-typed success instance with no message or data.
     */
    public static final ResultCode SUCCESS = new ResultCode(CODE_SUCCESS, null, null);

    private final String code;
    private final String msg;
    private final T data;

    public ResultCode(String code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> ResultCode<T> getSuccessReturn(T data) {
        return new ResultCode<>(CODE_SUCCESS, null, data);
    }

    public boolean isSuccess() {
        // Compared with equals on the constant, so a null code counts as failure instead of
        // throwing.
        return CODE_SUCCESS.equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
