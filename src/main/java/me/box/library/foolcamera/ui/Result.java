/*
 * Holds either a successful value or an error code and message taken from a CameraException, built
 * through ofSuccess or ofError. The code is stored as text and parsed back on read. Any missing or
 * unparsable code falls back to CameraException.DEFAULT_ERROR's code.
 */
package me.box.library.foolcamera.ui;

import me.box.library.foolcamera.camera.CameraException;

public final class Result<T> {
    private String code;
    private String message;
    private boolean success;
    private T value;

    private Result() {
    }

    /**
     * A success Result never sets a code, so the null string fails to parse and this returns the
     * default error code even then.
     */
    public int getCode() {
        try {
            return Integer.valueOf(code);
        } catch (Exception ignore) {
        }
        return CameraException.DEFAULT_ERROR.getCode();
    }

    public void setCode(int code) {
        this.code = String.valueOf(code);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * Copies only the code and message; the success flag is left as it was.
     */
    public void setError(CameraException exception) {
        setCode(exception.getCode());
        setMessage(exception.getMessage());
    }

    public static <T> Result<T> ofSuccess(T data) {
        Result<T> result = new Result<>();
        result.setSuccess(true);
        result.setValue(data);
        return result;
    }

    /**
     * Leaves value null, so callers should check isSuccess before getValue.
     */
    public static <T> Result<T> ofError(CameraException exception) {
        Result<T> result = new Result<>();
        result.setSuccess(false);
        result.setError(exception);
        return result;
    }
}
