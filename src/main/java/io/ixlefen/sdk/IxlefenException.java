/*
 * Carries an API failure as a numeric code and a reason text. ApiClient.postRequest fills it by
 * parsing a non-2xx response body with Gson, and Ixlefen hands it to
 * IxlefenCallback.onVerificationFailed.
 */
package io.ixlefen.sdk;

public class IxlefenException extends Exception {

    public static final int AUTHORIZATION_REQUIRED = 1;
    public static final int INACTIVE_ACCOUNT = 2;

    public static final int INVALID_REQUEST = 10;
    public static final int INVALID_NUMBER = 11;
    public static final int INVALID_VERIIFICATION_METHOD = 12;
    public static final int NUMBER_IS_BLOCKED = 13;

    public static final int REQUEST_NOT_FOUND = 20;
    public static final int INVALID_CODE = 21;
    public static final int REQUEST_EXPIRED = 22;
    public static final int ATTEMPTS_LIMIT_EXCEEDED = 23;

    public static final int INTERNAL_ERROR = 99;

    /**
     * Gson sets these from JSON keys with the same names; if the body lacks a key, the code stays
     * 0 or the reason stays null.
     */
    private int errorCode;
    private String errorReason;

    /**
     * Gets an error code that describes a failure. See {@link IxlefenException} constants
     *
     * @return error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return errorReason;
    }

    @Override
    public String toString() {
        // For example, code 21 formats as "[21] " followed by the reason text.
        return "[" + errorCode + "] " + errorReason;
    }
}
