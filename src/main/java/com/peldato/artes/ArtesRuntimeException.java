package com.peldato.artes;

/**
 * Unchecked exception of the library, for example when no locator can be created.
 */
public class ArtesRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ArtesRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
