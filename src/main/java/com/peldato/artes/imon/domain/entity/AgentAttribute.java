/*
 * A serializable pair of an attribute index and its AgentData value. The no-argument constructor
 * leaves index at 0 and value null.
 */
package com.peldato.artes.imon.domain.entity;

import com.peldato.artes.imon.jmx.convert.AgentData;

import java.io.Serializable;

public final class AgentAttribute implements Serializable {

	public int index;
	public AgentData value;

	public AgentAttribute() {
		/* nothing to do */
	}

	public AgentAttribute(final int _index, final AgentData _value) {
		this.index = _index;
		this.value = _value;
	}
}
