/*
 * Unchecked error carrying a message meant to be shown to the user, plus an HTTP status when one
 * caused it.
 */
package dev.talraren.launcher.desktop;

final class LauncherApiException extends RuntimeException {
    /**
     * Holds -1 when the exception was created without a status, such as for transport, interrupt
     * or parse failures.
     */
    private final int statusCode;

    LauncherApiException(String message) {
        this(message, -1, null);
    }

    LauncherApiException(String message, Throwable cause) {
        this(message, -1, cause);
    }

    LauncherApiException(String message, int statusCode) {
        this(message, statusCode, null);
    }

    private LauncherApiException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    int statusCode() {
        return statusCode;
    }
}
