/*
 * Wraps an operation outcome with a success flag, a message, optional data and a flag saying
 * whether the user may go on. Results come from three factories: success sets the flag and data,
 * fail sets only the message, and warn is a failure that also allows continuing.
 */
package kd.swc.hsas.common.utils;

import java.io.Serializable;

/**
 * 操作结果：是否成功、提示信息与数据
 */
public class BaseResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String message;

    private T data;

    private boolean isContinue;

    /**
     * The only path that sets success to true; message stays null.
     */
    public static <T> BaseResult<T> success(T data) {
        BaseResult<T> result = new BaseResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    /**
     * success stays false and data null, so readers must check isSuccess before using getData.
     */
    public static <T> BaseResult<T> fail(String message) {
        BaseResult<T> result = new BaseResult<>();
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** A failure the user may go on from (shown as a tip). */
    public static <T> BaseResult<T> warn(String message) {
        // Built on fail, so success stays false; the only difference is isContinue, which lets the
        // caller show a tip instead of stopping.
        BaseResult<T> result = fail(message);
        result.isContinue = true;
        return result;
    }

    public boolean isContinue() {
        return isContinue;
    }

    public T getData() {
        return data;
    }
}
