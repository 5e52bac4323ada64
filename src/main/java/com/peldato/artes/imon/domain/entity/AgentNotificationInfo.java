/*
 * Serializable metadata for one notification, listed in AgentMBeanInfo.notifications. It holds the
 * type strings, a name and a descriptor.
 */
package com.peldato.artes.imon.domain.entity;

import java.io.Serializable;

public final class AgentNotificationInfo implements Serializable {
	
	public String[] notifTypes ;
	public String name;
	public AgentDescriptor descriptor;
	
	public AgentNotificationInfo() {}

	public AgentNotificationInfo(final String[] _notifTypes, final String _name, final AgentDescriptor _descriptor) {		
		notifTypes = _notifTypes;
		name = _name;
		descriptor = _descriptor;
	}
	
}
