/*
 * The remote monitoring service contract. Every call identifies the calling client by a Header.
 * Through it, agents register and unregister bean metadata, push attribute deltas and poll for
 * commands.
 */
package com.peldato.artes.imon.domain;

import com.peldato.artes.ihas.ServiceDescription;
import com.peldato.artes.imon.domain.entity.AgentAttribute;
import com.peldato.artes.imon.domain.entity.AgentMBeanInfo;
import com.peldato.artes.imon.domain.entity.Command;
import com.peldato.artes.imon.domain.entity.Header;
import com.peldato.artes.imon.domain.entity.SendDeltaResult;

/**
 * Remote monitoring service used by the monitoring agents.
 */

@ServiceDescription(urlContext = "/artes", serviceName = "/imon/service")
public interface MonitorService {

	void releaseClient(Header clientInfo) throws AgentException;

	void registerMXBean(Header clientInfo, String domainName,
			AgentMBeanInfo mbeanInfo) throws AgentException;

	void unregisterMXBean(Header clientInfo, String objectName);

	/**
	 * Takes objectNames and values as parallel arrays, where values[i] goes with objectNames[i].
	 */
	SendDeltaResult[] sendDelta(Header clientInfo, String[] objectNames,
			AgentAttribute[][] values);

	Command getCommand(Header clientInfo) throws AgentException;
}
