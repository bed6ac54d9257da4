/*
 * Builds failure ResultCodes from a given code and message, with a null payload and shortcuts for
 * the 1101 and 1102 parameter codes.
 */
package cn.jaldero.support;

public abstract class ResultCodeHelper {
    public static final String CODE11_PARAMS_ERROR = "1101";
    public static final String CODE11_PARAMS_REQUIRED = "1102";

    public static <T> ResultCode<T> CODE11_PARAMS_ERROR(String msg) {
        return getFailure(CODE11_PARAMS_ERROR, msg);
    }

    public static <T> ResultCode<T> CODE11_PARAMS_REQUIRED(String msg) {
        return getFailure(CODE11_PARAMS_REQUIRED, msg);
    }

    /**
     * The data is always null, whatever code is given.
     */
    public static <T> ResultCode<T> getFailure(String code, String msg) {
        return new ResultCode<>(code, msg, null);
    }
}
