/*
 * Resolves lookups for interfaces added with addMultiplexingService into a single
 * MultiplexingProxy that wraps one remote proxy per cluster node offering the service; other
 * interfaces go to the parent lookup. multiplexingLookup asks the known node URLs in turn for the
 * service list and stops at the first non-empty answer. It maps each listed service to its node,
 * looks for a URL whose service state checks out, and builds a proxy for each URL it finds.
 */
package com.peldato.artes.ihap;

import com.peldato.artes.ihap.nodes.RemoteClusterList;
import com.peldato.artes.ihap.nodes.RemoteClusterNode;
import com.peldato.artes.ihas.ClusterService;
import com.peldato.artes.ihas.LookupException;
import com.peldato.artes.ihas.multiplex.MultiplexingProxy;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiplexingLocator extends IhapLocatorImpl {

	/**
	 * Static, so a service added through any instance switches multiplexing on for every instance.
	 */
	private static Set<Class> multiplexingServices = new HashSet<Class>();
		
	public void addMultiplexingService(Class interfaceClass) {
		multiplexingServices.add(interfaceClass);
	}
	
	@Override
	public <T> T lookup(final Class<T> interfaceClass, final String serviceName) throws LookupException {		
		T result = null;
		if (multiplexingServices.contains(interfaceClass)) {
			List<Object> delegates = multiplexingLookup(interfaceClass, serviceName);
			try {
				result = MultiplexingProxy.createMultiplexingProxy(this, delegates, interfaceClass, serviceName);
			} catch (Exception e) {
				// Any failure while building the multiplexing proxy is rethrown as LookupException
				// with the original as its cause.
				throw new LookupException("Unable to create FailoverProxy", e);
			}
		} else {
			result = super.lookup(interfaceClass, serviceName);
		}
		return result;
	}

	private <T> List<Object> multiplexingLookup(final Class<T> interfaceClass,
			final String serviceName) throws LookupException {

		if (interfaceClass == null)
			throw new LookupException("Invalid interfaceClass argument");
		if (serviceName == null || serviceName.length() == 0)
			throw new LookupException("Invalid serviceName argument");

		RemoteClusterList remoteClusterList = _nodesManager.getClusterList();
		if (remoteClusterList.size() == 0)
			throw new LookupException("No cluster node(s) available!");

		List<URL> urls = remoteClusterList.getAllUrls();
		LogHandler.log("ARTES", LogLevel.TRACE, remoteClusterList.size()
				+ " node(s) available for lookup with " + urls.size()
				+ " possible url(s).");

		List<ClusterService> services = null;
		Exception lastException = null;
		List<String> notFoundOnNodes = new ArrayList<String>();
		// A request that throws is recorded and skipped; a null list is skipped without updating
		// last access; an empty list marks the URL as not knowing the service; the first non-empty
		// list ends the loop.
		for (URL url : urls) {
			try {
				services = requestServiceList(url, serviceName);
				LogHandler.log("ARTES", LogLevel.TRACE,
						"Lookup request done at url '" + url.toString() + "'");
			} catch (Exception e) {
				lastException = e;
				LogHandler.log("ARTES", LogLevel.WARN,
						"Lookup request failed at url ' " + url.toString()
								+ "': " + e.getMessage());
				continue;
			}
			if (services == null)
				continue;

			remoteClusterList.getNodeForUrl(url).setLastAccess(
					System.currentTimeMillis());
			if (services.isEmpty())
				notFoundOnNodes.add(url.toString());
			else
				break;
		}

		// lastException can be null when every URL answered without error, so the thrown exception
		// may have no cause.
		if (services == null || services.isEmpty()) {
			throw new LookupException("Service '" + serviceName
					+ "' not found.", lastException);
		}

		LogHandler.log("ARTES", LogLevel.TRACE, "Service '" + serviceName
				+ "' available on " + services.size() + " nodes.");

		for (final String badUrl : notFoundOnNodes) {
			LogHandler.log("ARTES", LogLevel.WARN, "ClusterNodeUrl '" + badUrl
					+ "' did not know the service '" + serviceName + "'");
		}

		List<String> serviceUrls = new ArrayList<String>();
		for (final ClusterService clusterService : services) {
			String nodeId = clusterService.getNodeId();
			RemoteClusterNode remoteClusterNode = remoteClusterList
					.getById(nodeId);

			if (remoteClusterNode == null) {
				LogHandler.log("ARTES", LogLevel.WARN,
						"No node found for nodeId '" + nodeId + "'.");
				continue;
			}

			URL checkingUrl = remoteClusterNode.getCurrentUrl();
			// The node's current URL is tried first; if it is missing or its service state is not
			// OK, each URL for the node is tried and only the first OK one is used, so each node
			// adds at most one URL and is skipped if none pass.
			if (checkingUrl == null
					|| !isServiceStateOk(checkingUrl, serviceName)) {
				for (URL alternativeCheckingUrl : remoteClusterList.getAllUrlsForNodeId(nodeId)) {
					if (alternativeCheckingUrl != null
							&& isServiceStateOk(alternativeCheckingUrl,
									serviceName)) {
						checkingUrl = alternativeCheckingUrl;
						// The service URL is the node URL string with the service name appended
						// directly, with no separator added.
						serviceUrls.add(checkingUrl.toString() + serviceName);
						break;
					}
				}
				continue;
			}

			// checkingUrl is non-null here because the null case went through the alternative
			// branch above.
			if (checkingUrl != null && checkingUrl.toString() != null) {
				serviceUrls.add(checkingUrl.toString() + serviceName);
			}
		}

		if (serviceUrls.isEmpty())
			throw new LookupException("Service '" + serviceName
					+ "' not reachable.");
		
		List<Object> result = new ArrayList<Object>();
		for (final String serviceUrl : serviceUrls) {
			// One proxy is created for each reachable URL, in the order of the service list.
			AbstractProxy handler = getAbstractProxy(serviceUrl, false);
			result.add(handler.createProxy(interfaceClass));
		}
		
		return result;
	}
}
