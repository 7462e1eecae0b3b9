// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter.exceptions;

/**
 * Thrown when a printer connection cannot be opened or data cannot be sent to it.
 */
public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }

    public EscPosConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
