package com.peldato.artes.ihap;

import com.peldato.artes.ArtesException;
import com.peldato.artes.ArtesSettings;
import com.peldato.artes.ihap.http.HttpConnectionMgr;
import com.peldato.artes.ihap.nodes.ClusterNodesManager;
import com.peldato.artes.ihap.nodes.RemoteClusterList;
import com.peldato.artes.ihap.nodes.RemoteClusterNode;
import com.peldato.artes.ihas.ClusterService;
import com.peldato.artes.ihas.LookupException;
import com.peldato.artes.ihas.ServiceDescription;
import com.peldato.artes.ihas.ServiceState;
import com.peldato.artes.ihas.StartupVeto;
import com.peldato.artes.ihas.failover.FailoverProxy;
import com.peldato.artes.ihas.xml.ServiceListFormat;
import com.peldato.artes.ihas.xml.ServiceStateFormat;
import com.peldato.artes.ihas.xml.VetoListFormat;
import com.peldato.artes.imon.statistic.StatisticCallListener;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;
import com.peldato.util.system.SysParameter;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Common functionality of the IhapLocator interface.
 */
public abstract class AbstractLocator implements IhapLocator, AbstractLocatorMBean {

  private final static ServiceListFormat XML_SERVICELIST_FORMATTER = new ServiceListFormat();
  private final static ServiceStateFormat XML_SERVICESTATE_FORMATTER = new ServiceStateFormat();
  private final static VetoListFormat XML_VETOLIST_FORMATTER = new VetoListFormat();
  private SysParameter sysParameter;

  protected ClusterNodesManager _nodesManager;

  protected volatile boolean isInitialized;

  protected volatile boolean isShutdownInProgress;

  private final List<CallListener> callListeners = new ArrayList<CallListener>();

  private ManagementThread managementThread;

  private List<IManagementJob> managementJobs;

  private String lastLookupUrl;

  private String lastServiceProxyUrl;

  protected AbstractLocator() {
    sysParameter = new SysParameter();
  }

  void init(final ClusterNodesManager nodesManager) {

    if (isInitialized()) {
      return;
    }

    if (MonitorReflectionHelper.isMonitoringSupported()) {
      callListeners.add(new StatisticCallListener());
    }
    _nodesManager = nodesManager;

    // Must follow the assignment of _nodesManager, which logSettings() reads for the cluster name.
    logSettings();

    // Jobs run in this order on every pass: server settings are updated before the node manager
    // job runs.
    managementJobs = new ArrayList<IManagementJob>();
    managementJobs.add(ArtesSettings.UPDATE_SERVER_SETTINGS);
    managementJobs.add(nodesManager);

    synchronized (this) {
      managementThread = new ManagementThread(this);
      managementThread.start();
      isInitialized = true;

      try {
        // Blocks for up to 5 seconds while the already started management thread runs its first
        // pass of jobs. An InterruptedException here is caught below and logged as a registration
        // failure, and the beans are then not registered.
        wait(5000);
        if (ArtesSettings.isMonitoringOn() && MonitorReflectionHelper.isMonitoringSupported()) {
          MonitorReflectionHelper.registerHostMBean();
          MonitorReflectionHelper.registerProcessMBean();
          MonitorReflectionHelper.registerLocatorMBean(this);
          MonitorReflectionHelper.startAgent(this);
        } else {
          LogHandler.log("ARTES", LogLevel.INFO, "Monitoring JMX  features are not available in the JVM. Monitoring disabled!");
        }
      } catch (Exception ex) {
        LogHandler.log("ARTES", LogLevel.WARN, "Register of java management bean failed", ex);
      }
    }
  }

  /**
   * Collects and logs some initial information about the system and the retrieved settings.
   */
  protected void logSettings() {

    // artes specific settings

    if (ArtesSettings.getMillisPerSecond() != 1000) {
      LogHandler.log("ARTES", LogLevel.DEBUG, "ARTES works with "+ ArtesSettings.getMillisPerSecond() + " millis per second.");
    }

    LogHandler.log("ARTES", LogLevel.INFO, "Connected to cluster: "+ _nodesManager.getActiveClusterName());
    LogHandler.log("ARTES", LogLevel.INFO,
                   "Configured clusterNodes: "+ArtesSettings.getProperty("itac.artes.clusternodes"));
    LogHandler.log("ARTES", LogLevel.INFO, "AppType: "+getAppType());
    LogHandler.log("ARTES", LogLevel.INFO, "AppId: "+getAppId());

    // system specific settings

    try {
      LogHandler.log("ARTES", LogLevel.INFO,
                     "Temp directory: " + ArtesSettings.getTempDir().getCanonicalPath());
      LogHandler.log("ARTES", LogLevel.INFO,
                     "Properties directory: " + ArtesSettings.getPropDir().getCanonicalPath());
    } catch (IOException ioex) {
      LogHandler.log("ARTES", LogLevel.WARN,
                     "Canonical path couldn't build use absolute path instead");
      LogHandler.log("ARTES", LogLevel.INFO, "Temp directory: " +
                     ArtesSettings.getTempDir().getAbsolutePath());
      LogHandler.log("ARTES", LogLevel.INFO,
                     "Properties directory: " + ArtesSettings.getPropDir().getAbsolutePath());
    }
    LogHandler.log("ARTES",
                   LogLevel.INFO,
                   "Working directory: " +sysParameter.getCurrentWorkingDirectory());
    LogHandler.log("ARTES", LogLevel.INFO, "Pid: "+sysParameter.getPid());
    LogHandler.log("ARTES", LogLevel.INFO, "Canonical hostname: "+sysParameter.getJavaCanonicalHostName());
    LogHandler.log("ARTES", LogLevel.INFO, "Physical system memory: "+sysParameter.getTotalPhysicalMemory());
    LogHandler.log("ARTES", LogLevel.INFO, "Java max memory: "+sysParameter.getJavaMaxMemory());
    LogHandler.log("ARTES", LogLevel.INFO, "Java total memory: "+sysParameter.getJavaTotalMemory());
    LogHandler.log("ARTES", LogLevel.INFO, "Java home: "+sysParameter.getJavaHome());
    LogHandler.log("ARTES", LogLevel.INFO, "Java locale: "+sysParameter.getJavaLocaleString());

    // certain artes settings again

    HttpConnectionMgr httpConnMgr = HttpConnectionMgr.getInstance();
    LogHandler.log("ARTES", LogLevel.INFO,
                   "HTTP(S) Proxy: " + (httpConnMgr.getHttpProxy() != null ? httpConnMgr.getHttpProxy() :
                                        "no proxy configured"));
    LogHandler.log("ARTES", LogLevel.INFO, "ConnectionTimeOut: "+ArtesSettings.getConnectionTimeOut());
    LogHandler.log("ARTES", LogLevel.INFO,
                   "Failover is " + (ArtesSettings.isFailoverOn() ? "ON" : "OFF"));
    LogHandler.log("ARTES", LogLevel.INFO,
                   "KeepAlive is " + (ArtesSettings.isAliveCheckOn() ? "ON" : "OFF"));
    LogHandler.log("ARTES", LogLevel.INFO,
                   "Load balancing is " + (ArtesSettings.isLoadBalancingOn() ? "ON" : "OFF"));
    if (ArtesSettings.isLoadBalancingOn()) {
      LogHandler.log("ARTES",
                     LogLevel.INFO,
                     "Load balancing interval: " +
                     ArtesSettings.getProperty("itac.artes.ihas.balancing.interval",
                                               String.valueOf(300)));
    }

    if(!ArtesSettings.isMonitoringOn()) {
        LogHandler.log("ARTES", LogLevel.INFO, "Monitoring agent is OFF");
    }
  }

   protected String getLastLookupUrl() {
        return lastLookupUrl;
    }

    protected String getLastServiceProxyUrl() {
        return lastServiceProxyUrl;
    }

  /**
   * Returns true if the locator has been fully initialized.
   * Some functionality is limited as long as the initialization has not been completed.
   *
   * @see #init(ClusterNodesManager)
   *
   * @return true if the locator has been fully initialized.
   */
  @Override
  public boolean isInitialized() {
    return isInitialized;
  }

  @Override
  public boolean isShutdownInProgress() {
    return isShutdownInProgress;
  }

  /**
   * Returns throttling limit.
   *
   * @return throttling limit
   */
  @Override
  public int getThrottleLimit() {
    int result = 0;

    try {
      // A missing or non-numeric setting yields 0.
      result = Integer.parseInt(ArtesSettings.getProperty("itac.artes.throttle.limit", "0"));
    } catch (NumberFormatException e) {
    }

    return result;
  }

  /**
   * Returns name of cluster, locator is connected to.
   *
   * @return Name of connected cluster.
   */
  @Override
  public String getClusterName() {
    return _nodesManager.getActiveClusterName();
  }

  /**
   * Returns the application type of the application.
   *
   * @return the application type of the application
   */
  @Override
  public String getAppType() {
    return ArtesSettings.getAppType();
  }

  /**
   * Returns the application id of the application.
   *
   * @return the application id of the application
   */
  @Override
  public String getAppId() {
    return ArtesSettings.getAppId();
  }

  /**
   * Return number of currently used ClusterNodeUrls.
   * With every call of resetNodes() the number of currently used can change, don't forget to
   * retrieve the urls again or use getCurrentClusterNodeUrls() to receive an actual list of nodes.
   *
   * @return number of ClusterNodeUrls
   *
   * @see #resetClusterNodes()
   * @see #getCurrentClusterNodeUrls()
   */
  @Override
  public int getNrOfNodes() {
    return _nodesManager.getClusterList().size();
  }

  /**
   * Reset current cluster node list.
   *
   * After this method is called, the original cluster node list retrieved on startup will be
   * used as current list. This may change the number of list entries.
   */
  @Override
  public void resetClusterNodes() {
    _nodesManager.initialize();
  }

  /**
   * Promotes the termination of started threads on startups and all unused resources to be released
   * on shutdown.
   */
  @Override
  public void shutdown() {
    isShutdownInProgress = true;

    synchronized (callListeners) {
      callListeners.clear();
    }

    MonitorReflectionHelper.unregisterAllProxyMBeans();
    MonitorReflectionHelper.unregisterHostMBean();
    MonitorReflectionHelper.unregisterProcessMBean();
    MonitorReflectionHelper.unregisterLocatorMBean();
    MonitorReflectionHelper.shutdown();

    if (managementThread != null) {
      // Polls every 100 ms until the management thread has left run(). stopThread() is repeated
      // each round because the thread may clear its stop flag after a pass, and interrupt() cuts
      // short a pending sleep. A job that is executing is not aborted, so shutdown blocks until
      // that job returns.
      while (true) {
        synchronized (this) {
          managementThread.stopThread();
          if (managementThread.isRunning()) {
            try {
              wait(100);
            } catch (InterruptedException e) {
            }
          } else {
            break;
          }
        }
      }

      if (!managementThread.isRunning()) {
        managementThread = null;
      }
    }

    // Both flags are reset so that init() can run again after shutdown. managementThread is only
    // cleared once the thread has stopped.
    isInitialized = false;
    isShutdownInProgress = false;
  }

  /**
   * Request lookup from admin server for the service described by the ServiceDescription
   * annotation of the given interface.
   *
   * @param <T>            interface of the service to be requested
   * @param interfaceClass corresponding interface for service which is requested
   *
   * @return interface (local proxy) to requested service
   *
   * @throws LookupException    Exception possibly containing an anticipation on what may cause the ex
   *                            on this method
   * @see #resetClusterNodes()
   */
  @Override
  public <T> T lookup(final Class<T> interfaceClass) throws LookupException {
    lastLookupUrl = null;
    lastServiceProxyUrl = null;

    final ServiceDescription serviceDesc = interfaceClass.getAnnotation(ServiceDescription.class);
    if (serviceDesc == null) {
      throw new LookupException("Interface " + interfaceClass.getName() +
                                " is not annotated with service description.");
    }

    // urlContext and serviceName are joined as they stand, with no separator.
    String serviceName = serviceDesc.urlContext()+ serviceDesc.serviceName();

    return lookup(interfaceClass, serviceName);
  }

  /**
   * Request lookup from admin server with given serviceName. If failover or loadbalancing is
   * enabled, the returned proxy will wrap all call needing failover checks. If failover is not
   * enabled, no overhead will be generated due to returning of the simple proxy immediatly.
   *
   * @param <T>            type of the service to be requested
   * @param interfaceClass corresponding interface for service which is requested
   *
   * @return interface (local proxy) to requested service
   *
   * @throws LookupException    if the service can not be found
   * @see #resetClusterNodes()
   */
  @Override
  public <T> T lookup(final Class<T> interfaceClass, String serviceName) throws LookupException {
    lastLookupUrl = null;
    lastServiceProxyUrl = null;

    T result = null;
    T delegate = internalLookup(interfaceClass, serviceName);
    // With both failover and load balancing off, the plain protocol proxy is returned. Otherwise
    // it is wrapped, and a wrapping failure becomes a LookupException.
    if (!ArtesSettings.isFailoverOn() && !ArtesSettings.isLoadBalancingOn()) {
      result = delegate;
    } else {
      try {
        result = FailoverProxy.createFailoverProxy(this, delegate, interfaceClass, serviceName);
      } catch (Exception e) {
        throw new LookupException("Unable to create FailoverProxy", e);
      }
    }

    return result;
  }

  private <T> T internalLookup(final Class<T> interfaceClass, String serviceName)
      throws LookupException {

    if (interfaceClass == null) {
      throw new LookupException("Invalid interfaceClass argument");
    }

    final ServiceDescription serviceDesc = interfaceClass.getAnnotation(ServiceDescription.class);
    // Strict compatibility is assumed when the interface has no annotation, as when lookup is
    // called with an explicit service name.
    final boolean strictCompatibility = serviceDesc == null ? true : serviceDesc.strictCompatibility();

    if (serviceName == null || serviceName.length() == 0) {
      throw new LookupException("Invalid serviceName argument");
    }

    final RemoteClusterList remoteClusterList = _nodesManager.getClusterList();
    if (remoteClusterList.size() == 0) {
      throw new LookupException("No cluster node(s) available!");
    }
    final List<URL> urls = remoteClusterList.getAllUrls();

    LogHandler.log("ARTES", LogLevel.TRACE, remoteClusterList.size() +
                   " node(s) available for lookup with " + urls.size() + " possible url(s).");

    List<ClusterService> services = null;
    Exception lastException = null;

    List<URL> notFoundOnNodes = new ArrayList<URL>();
    // Tries each URL in list order until one returns a non-empty service list. A failed request
    // keeps its exception for the final error and moves on. A null list is skipped without
    // touching the node. An empty list records the URL so that its vetos can be reported.
    for (URL url : urls) {
      try {
        services = requestServiceList(url, serviceName);
        // Set for any URL that answered, including one that returned an empty list.
        lastLookupUrl = url.toString();
        LogHandler.log("ARTES", LogLevel.TRACE, "Lookup request done at url '" + url.toString() + "'");
      } catch (Exception e) {
        lastException = e;
        LogHandler.log("ARTES",
                       LogLevel.WARN,
                       "Lookup request failed at url ' " + url.toString() + "': " + e.getMessage());
        continue;
      }

      if (services == null) {
        continue;
      }

      // store last access time and URL
      RemoteClusterNode remoteClusterNode = remoteClusterList.getNodeForUrl(url);
      // null when a node list refresh has dropped the node since the URLs were taken.
      if (remoteClusterNode != null) {
        remoteClusterNode.setLastAccess(System.currentTimeMillis());
        remoteClusterNode.setCurrentUrl(url);
      }

      if (services.isEmpty()) {
        notFoundOnNodes.add(url);
      } else {
        break;
      }
    }

    // services still holds the result of the last URL that answered, so this also covers the case
    // where every node answered with an empty list. lastException may come from any earlier URL.
    if (services == null || services.isEmpty()) {
      throw new LookupException("Service '" + serviceName + "' not found." + checkVetos(notFoundOnNodes),
                                lastException);
    }

    LogHandler.log("ARTES", LogLevel.TRACE,
                   "Service '" + serviceName + "' available on " + services.size() + " nodes.");
    for (URL badUrl : notFoundOnNodes) {
      LogHandler.log("ARTES",
                     LogLevel.WARN,
                     "ClusterNodeUrl '" + badUrl.toString() + "' did not know the service '" +
                     serviceName + "'");
    }

    String serviceUrl = null;
    // Takes the first service entry whose node has a URL reporting the service as REGISTERED,
    // trying the node's current URL before all of its other URLs. Entries whose node id is unknown
    // to the cluster list are skipped.
    for (ClusterService clusterService : services) {
      String nodeId = clusterService.getNodeId();
      RemoteClusterNode remoteClusterNode = remoteClusterList.getById(nodeId);
      if (remoteClusterNode == null)  {
        LogHandler.log("ARTES", LogLevel.WARN, "No node found for nodeId '" + nodeId + "'.");
        continue;
      }

      // detect service URL by asking current URL "alive"
      // if we have no connection to the target, search for the URL another way

      URL checkingUrl = remoteClusterNode.getCurrentUrl();
      if (checkingUrl != null && isServiceStateOk(checkingUrl, serviceName)) {
        // The service name is appended to the node URL with no separator, so the name must carry
        // any needed leading path.
        serviceUrl = checkingUrl.toString() + serviceName;
        break;
      }

      List<URL> otherUrls = remoteClusterList.getAllUrlsForNodeId(nodeId);
      for (URL otherUrl : otherUrls) {
        if (otherUrl != null && isServiceStateOk(otherUrl, serviceName)) {
          serviceUrl = otherUrl.toString() + serviceName;
          break;
        }
      }

      if (serviceUrl != null) {
        break;
      }
    }

    if (serviceUrl == null) {
      throw new LookupException("Service '" + serviceName + "' not reachable." + checkVetos(notFoundOnNodes));
    }

    T result;
    try {
      AbstractProxy handler = getAbstractProxy(serviceUrl, strictCompatibility);
      result = handler.createProxy(interfaceClass);
      lastServiceProxyUrl = serviceUrl;
    } catch (Exception e) {
      throw new LookupException("Unable to create protocol proxy for " + serviceUrl, e);
    }

    return result;
  }

  /**
   * Builds the suffix for lookup error messages. Returns an empty string when no node reported a
   * veto. Failed veto requests are ignored, and a veto reported by several nodes appears once, in
   * no defined order.
   */
  private String checkVetos(List<URL> notFoundOnNodes) {
    Set<StartupVeto> vetos = new HashSet<StartupVeto>();

    for (URL badUrl : notFoundOnNodes) {
      try {
        List<StartupVeto> vetosOnUrl = requestVetoList(badUrl);
        if (vetosOnUrl != null) {
          for (StartupVeto veto : vetosOnUrl) {
            vetos.add(veto);
          }
        }
      } catch (Exception e) {
      
      }
    }

    StringBuilder sb = new StringBuilder();
    if (vetos.size() > 0) {
      sb.append(" Lookup failure possibly caused by following vetos:");
      for (StartupVeto veto : vetos) {
        sb.append("\n  ");
        sb.append(veto.getName());
        sb.append(": ");
        sb.append(veto.getDescription());
      }
    }

    return sb.toString();
  }

  /**
   * Return number of currently used ClusterNodeUrls.
   * With every call of resetNodes() the number of currently used can change, don't forget to
   * retrieve the urls again or use getCurrentClusterNodeUrls() to receive an actual list of nodes.
   *
   * @return number of ClusterNodeUrls
   *
   * @see #resetClusterNodes()
   * @see #getCurrentClusterNodeUrls()
   */
  @Override
  public int getNrOfClusterNodes() {
    return _nodesManager.getClusterList().size();
  }

  /**
   * Returns currently used ClusterNodeUrls.
   *
   * @return List of ClusterNodeUrls
   *
   * @see #resetClusterNodes()
   */
  public List<URL> getCurrentClusterNodeUrls() {
    return _nodesManager.getClusterList().getCurrentUrls();
  }

  /**
   * Returns a list of call listener, configured for this locator.
   *
   * @return List of CallListener instances (never null)
   */
  public List<CallListener> getCallListeners() {
    List<CallListener> list;

    synchronized (callListeners) {
      // A copy is returned so callers can iterate without holding the lock while listeners are
      // added or cleared.
      list = new ArrayList<CallListener>(callListeners);
    }

    return list;
  }

  /**
   * Add a new call listener, unless it is already registered.
   *
   * @param callListener the listener to add
   */
  @Override
  public void registerCallListener(final CallListener callListener) {
    synchronized (callListeners) {
      // Uses the listener's equals(), so registering the same listener twice has no effect.
      if (!callListeners.contains(callListener)) {
        callListeners.add(callListener);
      }
    }
  }

  protected abstract <T> AbstractProxy getAbstractProxy(final String serviceUrl,
                                                        final boolean strictCompatibility);

  /**
   * Request service at web server identified by serviceName from Ihas of the node identified by nodeUrl.
   * @param nodeUrl node url
   * @param serviceName service context name
   */
  protected List<ClusterService> requestServiceList(URL nodeUrl, String serviceName) throws IOException,
                                                                                       ArtesException {
    StringBuilder url = new StringBuilder();

    url.append(nodeUrl.toString());
    url.append("/artes/lookup");
    url.append("?");
    url.append("service");
    url.append("=");
    url.append(serviceName);
    url.append("&");
    url.append("appid");
    url.append("=");
    url.append(getAppId());

    // apptype is sent only when set and non-empty; appid, host and pid are always sent.
    if (ArtesSettings.getAppType() != null && ArtesSettings.getAppType().length() > 0) {
      url.append("&");
      url.append("apptype");
      url.append("=");
      url.append(ArtesSettings.getAppType());
    }

    url.append("&");
    url.append("host");
    url.append("=");
    url.append(sysParameter.getJavaCanonicalHostName());

    url.append("&");
    url.append("pid");
    url.append("=");
    url.append(ArtesSettings.getPid());

    if (ArtesSettings.isNoGroupAndNat()) {
      url.append("&");
      url.append("nogroupnat");
      url.append("=true");
    }

    String response = HttpConnectionMgr.getInstance().doGetRequest(url.toString(),
                                                                   ArtesSettings.getConnectionReadTimeOut());
    return XML_SERVICELIST_FORMATTER.parse(serviceName, response);
  }

  private List<StartupVeto> requestVetoList(URL nodeUrl) throws IOException, ArtesException {
    StringBuilder url = new StringBuilder();

    url.append(nodeUrl.toString());
    url.append("/artes/vetos");

    String response = HttpConnectionMgr.getInstance().doGetRequest(url.toString(),
                                                                   ArtesSettings.getConnectionReadTimeOut());

    return XML_VETOLIST_FORMATTER.parse(response);
  }

  protected boolean isServiceStateOk(URL nodeUrl, String serviceName) {
    boolean result = false;

    String serviceUrl = nodeUrl.toString() + serviceName;

    try {
      String response = HttpConnectionMgr.getInstance().doGetRequest(serviceUrl + "?type=machine",
                                                                     ArtesSettings.getConnectionReadTimeOut());
      ServiceState state = XML_SERVICESTATE_FORMATTER.parse(response);
      // Any state other than REGISTERED counts as not available. IO and ARTES errors are logged
      // and also yield false.
      if (state.equals(ServiceState.REGISTERED)) {
        LogHandler.log("ARTES", LogLevel.INFO, "Service lookup successful. Url=" + serviceUrl + ", state=" + state.name());
        result = true;
      } else {
        LogHandler.log("ARTES", LogLevel.TRACE, "Service " + serviceUrl + " not registered (" + state.name() + ").");
      }
    } catch (IOException e) {
      LogHandler.log("ARTES",
                     LogLevel.WARN,
                     "Unable to request service state from " + serviceUrl + ": " + e.getMessage());
    } catch (ArtesException e) {
      LogHandler.log("ARTES",
                     LogLevel.WARN,
                     "Invalid service state received from " + serviceUrl + ": " + e.getMessage());
    }

    return result;
  }

  private class ManagementThread extends Thread {

    private IhapLocator locator = null;
    private boolean isRunning = false;
    private boolean isStopped = false;

    private ManagementThread(final IhapLocator locator) {
      super("LocatorManagmentThread");
      this.locator = locator;
    }

    private synchronized void stopThread() {
      isStopped = true;
      interrupt();
    }

    private synchronized boolean isRunning() {
      return isRunning;
    }

    private synchronized boolean isStopped() {
      return isStopped;
    }

    public void run() {

      // isRunning is only set once run() begins. A shutdown() before that point sees a stopped
      // thread, and the stop flag it sets keeps the loop below from running at all.
      synchronized (this) {
        isRunning = true;
      }

      LogHandler.log("ARTES", LogLevel.INFO, "Artes Management Thread started.");

      while (!isStopped()) {
        // A job that throws is logged, and the remaining jobs still run in this pass.
        for (IManagementJob job: managementJobs) {
          if (!isStopped()) {
            try {
              LogHandler.log("ARTES", LogLevel.DEBUG, "execute "+job.getClass().getName());
              job.execute(locator);
            } catch (Throwable th) {
              LogHandler.log("ARTES", LogLevel.WARN, "Error during artes management job executing.", th);
            }
          }
        }

        // Wakes init(), which waits for the first pass before it registers the beans.
        synchronized (AbstractLocator.this) {
          AbstractLocator.this.notifyAll();
        }

        // Read again on every pass, so a changed setting takes effect from the next wait; a value
        // that is no number is logged and the default used.
        int intervalBase = (int) ArtesSettings.getLong("itac.artes.interval.base", 60);
        long millisPerSecond = ArtesSettings.getMillisPerSecond();

        // a negative value stops the management thread
        isStopped = millisPerSecond < 0;

        // Sleeps intervalBase "seconds" of millisPerSecond ms each, checking for a stop request
        // between them. With the defaults, 60 × 1000 ms gives one minute between passes; a value
        // of 0 makes the passes run back to back.
        for (int i = 0; !isStopped() && i < intervalBase; i++) {
          try {
            Thread.sleep(millisPerSecond);
          } catch (InterruptedException ex) {
            // if interrupted we don't handle or reset the interrupted status
          }
        }
      }

      synchronized(this) {
        isRunning = false;
        notify();
      }

      LogHandler.log("ARTES", LogLevel.INFO, "Artes Management Thread stopped.");
    }
  }
}
