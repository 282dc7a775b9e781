package com.orange.webcomsdk.exception;

/**
 * Error codes
 */
public final class Error {

    /**
     * Static constant for publish error
     */
    public static final int PUBLISH_ERROR = 0;

    /**
     * Static constant for disconnection
     */
    public static final int DISCONNECTED = 1;

    /**
     * Static constant for failed file transfer error code
     */
    public static final int FILE_TRANSFER_DEFAULT_CODE = 100;

    /**
     * Static constant for illegal argument failed file transfer error code
     */
    public static final int FILE_TRANSFER_ILLEGAL_ARGUMENT_CODE = 101;

    /**
     * Static constant for JSON mapping failed file transfer error code
     */
    public static final int FILE_TRANSFER_JSON_PARSING_FAILURE_CODE = 102;

    /**
     * Static constant for MIME type errored file transfer error code
     */
    public static final int FILE_TRANSFER_MIME_TYPE_ERROR_CODE = 103;

    /**
     * Static constant for client failed file transfer error code
     */
    public static final int FILE_TRANSFER_CLIENT_FAILURE_CODE = 104;
}
