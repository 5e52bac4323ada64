/*
 * Lists the three states a service can be in.
 */
package com.peldato.artes.ihas;

public enum ServiceState {
   INACTIVE, ACTIVE, REGISTERED
}
