/*
 * Serializable metadata for one constructor, listed in AgentMBeanInfo.constructors. It holds the
 * name, the ordered parameter signature and a descriptor.
 */
package com.peldato.artes.imon.domain.entity;

import java.io.Serializable;

public final class AgentConstructorInfo implements Serializable {

	public String name;
	public AgentParameterInfo[] signature;
	public AgentDescriptor descriptor;

	public AgentConstructorInfo() {}

	public AgentConstructorInfo(final String _name, final AgentParameterInfo[] _signature, final AgentDescriptor _descriptor) {
		name = _name;
		signature = _signature;
		descriptor = _descriptor;
	}
}
