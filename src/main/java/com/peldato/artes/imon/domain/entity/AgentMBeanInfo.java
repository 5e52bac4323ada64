package com.peldato.artes.imon.domain.entity;

import java.io.Serializable;

/*
 * JMX meta information serialized for the wire format.
 * 
 * see {@link MBeanInfo}
 */
public final class AgentMBeanInfo implements Serializable {

	/** 
	 * Name of the MBean's Java class.
	 */
	public String className;

	/**
	 * Array of all attributes.
	 * see {@link AgentAttributeInfo}
	 */
	public AgentAttributeInfo[] attributes;
	
	/**
	 * List of all constructors.
	 * see {@link AgentConstructorInfo}
	 */
	public AgentConstructorInfo[] constructors;
	
	/**
	 * List of all operations the MBean implements.
	 * see {@link AgentOperationInfo}
	 */
	public AgentOperationInfo[] operations;
	
	/**
	 * Notification info data.
	 * see {@link AgentNotificationInfo}
	 */
	public AgentNotificationInfo[] notifications;
	
	/**
	 * Additional descriptor data.
	 * see {@link AgentDescriptor}
	 */
	public AgentDescriptor descriptor;

	/**
	 * The no-arg constructor leaves every field null, so readers must handle null arrays, not only
	 * empty ones.
	 */
	public AgentMBeanInfo() {}

	/**
	 * Arrays are kept by reference, not copied, so later changes by the caller show through.
	 */
	public AgentMBeanInfo(final String _className, final AgentAttributeInfo[] _attributes, final AgentConstructorInfo[] _constructors,
			final AgentOperationInfo[] _operations, final AgentNotificationInfo[] _notifications, final AgentDescriptor _descriptor) {

		className = _className;
		attributes = _attributes;
		constructors = _constructors;
		operations = _operations;
		notifications = _notifications;

		descriptor = _descriptor;
	}

}
