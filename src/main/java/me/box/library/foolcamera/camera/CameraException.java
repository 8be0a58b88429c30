/*
 * Checked exception carrying a numeric code with its message; savePicture throws code 1 when
 * decoding fails and code 2 when writing fails.
 */
package me.box.library.foolcamera.camera;

public class CameraException extends Exception {
    public static final CameraException DEFAULT_ERROR = new CameraException(-1, "Unknown error");

    private final int code;

    public CameraException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
