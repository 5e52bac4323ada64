/*
 * A checked exception whose public reason field stays null when it is built without one.
 */
package com.peldato.artes.imon.domain;

public final class AgentException extends Exception {

    public String reason;

    public AgentException() { }

    public AgentException(String _reason) {
        this.reason = _reason;
    }

}
