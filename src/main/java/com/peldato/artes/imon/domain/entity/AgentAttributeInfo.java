/*
 * Serializable public-field metadata for one attribute, listed in AgentMBeanInfo.attributes. It
 * holds the name, type name, access flags and descriptor. The empty constructor leaves fields null
 * or false.
 */
package com.peldato.artes.imon.domain.entity;

import java.io.Serializable;

public final class AgentAttributeInfo implements Serializable {
	
	public String name;
	public String type;
	public boolean isReadable;
	public boolean isWriteable;
	public boolean isIs;
	public AgentDescriptor descriptor;

	public AgentAttributeInfo() {}

	public AgentAttributeInfo(final String _name, final String _type, final boolean _isReadable, final boolean _isWriteable,
			final boolean _isIs, final AgentDescriptor _descriptor) {

		name = _name;
		type = _type;
		isReadable = _isReadable;
		isWriteable = _isWriteable;
		isIs = _isIs;
		descriptor = _descriptor;
	}
}
