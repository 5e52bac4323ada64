package com.peldato.artes.imon.domain.entity;

import com.peldato.artes.imon.jmx.convert.AgentData;

import java.io.Serializable;

/**
 * Both arrays must be the same length; the constructor stores them as given, without copying or
 * checking.
 */
public final class AgentDescriptor implements Serializable {

	/**
	 * Array with all field names used by this descriptor
	 */
	public String[] fieldNames;
	/**
	 * Array with all field values.
	 * 
	 * The ith entry of the respected arrays contain the name and value of the ith field
	 */
	public AgentData[] fieldValues;
	
	public AgentDescriptor() {}

	public AgentDescriptor(String[] _fieldNames, AgentData[] _fieldValues) {
			fieldNames = _fieldNames;
			fieldValues = _fieldValues;
	}
}
