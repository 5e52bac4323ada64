/*
 * Serializable metadata for one operation, listed in AgentMBeanInfo.operations. It holds the name,
 * parameter signature, return type name, an impact stored as a plain int and a descriptor.
 */
package com.peldato.artes.imon.domain.entity;

import java.io.Serializable;

public final class AgentOperationInfo implements Serializable {
	public String name;
	public AgentParameterInfo[] signature;
	public String returnType;
	public int impact;
	public AgentDescriptor descriptor;

	public AgentOperationInfo() {}

	public AgentOperationInfo(final String _name, final AgentParameterInfo[] _signature, final String _returnType, final int _impact, final AgentDescriptor _descriptor) {

		name = _name;
		signature = _signature;
		returnType = _returnType;
		impact = _impact;
		descriptor = _descriptor;
	}
}
