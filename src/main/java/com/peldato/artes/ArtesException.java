package com.peldato.artes;

/**
 * Checked exception of the library, for example for a document that can't be parsed.
 */
public class ArtesException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArtesException(String message) {
        super(message);
    }

    public ArtesException(String message, Throwable cause) {
        super(message, cause);
    }
}
