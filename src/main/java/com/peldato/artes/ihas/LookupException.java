package com.peldato.artes.ihas;

/**
 * Thrown when a service can't be looked up in the cluster.
 */
public class LookupException extends Exception {

   private static final long serialVersionUID = 1L;

   public LookupException(String message) {
      super(message);
   }

   public LookupException(String message, Throwable cause) {
      super(message, cause);
   }
}
