/*
 * Maps agent commands to and from Command objects whose name is '*' followed by the constant's
 * name. getCommand builds such an object, and valueOf(Command) reads it back, so
 * valueOf(X.getCommand()) returns X.
 */
package com.peldato.artes.imon.domain;

import com.peldato.artes.imon.domain.entity.AgentAttribute;
import com.peldato.artes.imon.domain.entity.Command;

/**
 * Agent commands, transported as {@link Command} objects whose command name
 * starts with '*'.
 */
public enum AgentCommand {

    RESET_BEANS,
    SET_INTERVAL,
    DO_MEASURE,
    SET_ATTRIBUTES;
    
	 /**
	  * Drops the leading '*'. A name that matches no constant makes Enum.valueOf throw
	  * IllegalArgumentException.
	  */
	 public static AgentCommand valueOf(final Command command) {
	        return valueOf(command.command.substring(1));
	 }

	    /**
	     * A null command, or a null or empty name, also counts as an agent command.
	     */
	    public static boolean isAgentCommand(final Command command) {
	    	return
	            command == null ||
	            command.command == null ||
	            command.command.length() == 0 ||
	            command.command.charAt(0) == '*';
	    }

	    public Command getCommand() {
	        final Command result = new Command();
	        result.command = "*" + name();
	        result.objectName = "";
	        result.parameter = new AgentAttribute[0];
	        return result;
	    }

}
