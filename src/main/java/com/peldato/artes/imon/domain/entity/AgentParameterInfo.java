/*
 * Serializable metadata for one parameter in a constructor or operation signature: its name, type
 * name and descriptor.
 */
package com.peldato.artes.imon.domain.entity;

import java.io.Serializable;

public final class AgentParameterInfo implements Serializable {
	
	public String name;
	public String type;
	public AgentDescriptor descriptor;

	public AgentParameterInfo() {}

	public AgentParameterInfo(final String _name, final String _type, final AgentDescriptor _descriptor) {
		name = _name;
		type = _type;
		descriptor = _descriptor;
	}



}
