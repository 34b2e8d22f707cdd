package com.pelviza.dms;

/**
 * A firmware update failure. The optional error code tells the caller how to go on (100: the
 * version is not available for this device type).
 */
public class FirmwareUpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 0 until set, so isErrorCode(0) is true for an exception given no code.
     */
    private int errorCode;

    public FirmwareUpdateException(String message) {
        super(message);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isErrorCode(int code) {
        return errorCode == code;
    }
}
