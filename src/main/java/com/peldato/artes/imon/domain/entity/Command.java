/*
 * A serializable command message with a name, an int priority, a timestamp, attribute parameters
 * and a target object name. AgentCommand marks its own commands with a leading '*'.
 */
package com.peldato.artes.imon.domain.entity;

import java.io.Serializable;

public final class Command implements Serializable {

	public String command;
	public int priority;
	public long timestamp;
	public AgentAttribute[] parameter;
	public String objectName;

	public Command() {}

	public Command(final String _command, final int _priority, final long _timestamp, final AgentAttribute[] _parameter, final String _objectName) {
		command = _command;
		priority = _priority;
		timestamp = _timestamp;
		parameter = _parameter;
		objectName = _objectName;
	}

}
