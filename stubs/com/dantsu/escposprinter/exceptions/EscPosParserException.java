// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter.exceptions;

/**
 * Thrown when a formatted text cannot be turned into ESC/POS commands.
 */
public class EscPosParserException extends Exception {
    public EscPosParserException(String message) {
        super(message);
    }
}
