/*
 * A checked exception that carries a numeric code alongside its message. The common errors are
 * shared static instances, and copy derives a fresh instance when another message is needed.
 */
package com.welnemex.error;

/**
 * An SDK error with a numeric code. The code reaches JavaScript as the string code of a rejected
 * promise, or as the "code" of a didError event.
 */
public class VariableException extends Exception {
    /**
     * These instances are shared by every place that throws them. Their stack traces are the ones
     * captured when the class was initialised.
     */
    public static final VariableException BLUETOOTH_ADAPTER_MISSING = new VariableException(8002, "bluetooth-adapter-missing");
    public static final VariableException BLUETOOTH_DISABLED = new VariableException(8003, "bluetooth-disabled");
    public static final VariableException MISSING_ANDROID_PERMISSION = new VariableException(8004, "missing-android-permission");
    public static final VariableException GREEN_VERIFICATION_ERROR = new VariableException(9010, "Failed Green Tile Tolerance");
    public static final VariableException BLUE_VERIFICATION_ERROR = new VariableException(9011, "Failed Blue Tile Tolerance");

    private final int code;

    public VariableException(int code, String message) {
        super(message);
        this.code = code;
    }

    public VariableException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** A new exception with this code and another message; the shared constants stay unchanged. */
    public VariableException copy(String message) {
        // The code and the cause are kept, so a caller matching on getCode sees no difference from
        // the shared constant.
        return new VariableException(code, message, getCause());
    }
}
