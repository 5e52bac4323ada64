package com.peldato.artes.ihap.nodes;

import com.peldato.artes.ArtesException;
import com.peldato.artes.ArtesSettings;
import com.peldato.artes.ihap.IManagementJob;
import com.peldato.artes.ihap.IhapLocator;
import com.peldato.artes.ihap.http.HttpConnectionMgr;
import com.peldato.artes.ihas.xml.NodeListFormat;
import com.peldato.artes.ihas.xml.RestfulFormatType;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;
import com.peldato.util.platform.ClusterNode;
import com.peldato.util.system.SysParameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the nodes list of a cluster.
 */
public class ClusterNodesManager implements IManagementJob {

    private final SysParameter sysParameter;

    /**
     * This nested class is responsible for refreshing the internal node list.
     *
     * This happens in 2 cases:
     *
     * <ul>
     * <li>The timer calls the job for refreshing the node list
     * <li>new nodes has been added to the cluster
     * </ul>
     *
     */
    private class UpdateNodesList extends Thread {

        private boolean isRunning;

        private UpdateNodesList() {
            super("UpdateNodesList");
        }

        /**
         * Overwrites the run method to refresh the list of service nodes.
         */
        @Override
        public void run() {
            // Set under the same lock that updateClusterNodes checks, so no second refresh thread
            // is started while this one runs.
            synchronized (UpdateNodesList.class) {
                isRunning = true;
            }
            try {
                // Stays null if no node yields a usable URL; an empty result is logged the same
                // way below.
                List<ClusterNode> newNodeList = null;
                synchronized (clusterListLock) {
                    // Tries the known nodes in list order. The first node that answers supplies
                    // the new list and ends the loop. A node that fails, has no URL, or answers
                    // without a node of this cluster, is skipped.
                    for (RemoteClusterNode remoteClusterNode : clusterList.getNodes()) {
                        URL currentUrl = null;
                        try {
                            refreshNode(remoteClusterNode);
                            currentUrl = remoteClusterNode.getCurrentUrl();
                            if (currentUrl == null) {
                                continue;
                            }
                            newNodeList = requestNodes(currentUrl);
                            if (newNodeList.isEmpty()) {
                                continue;
                            }
                            // Replacing the nodes while iterating is safe here only because of the
                            // break that follows.
                            clusterList.replaceNodes(newNodeList);
                            break;
                        } catch (Exception t) {
                            LogHandler.log("ARTES", LogLevel.WARN,
                                    "Problem with current url '" + currentUrl
                                            + "' to refresh the node list");
                            continue;
                        }
                    }
                }
                if (newNodeList == null || newNodeList.isEmpty()) {
                    LogHandler.log("ARTES", LogLevel.ERROR,
                            "Download of cluster node list fails on all possible nodes.");
                }
            } catch (Throwable t) {
                LogHandler.log("ARTES", LogLevel.WARN,
                        "Problem while refreshing the cluster node list");
            } finally {
                synchronized (UpdateNodesList.class) {
                    isRunning = false;
                }
            }
        }

        /**
         * Runs on the caller's thread and is never started as a thread, so isRunning stays false.
         * Nothing happens when requestedUrl is null.
         */
        private void refreshNodes(URL requestedUrl) {
            synchronized (clusterListLock) {
                for (RemoteClusterNode remoteClusterNode : clusterList.getNodes()) {
                    if (requestedUrl != null) {
                        // The node that owns requestedUrl has just answered, so only the other
                        // nodes get their URLs checked again.
                        RemoteClusterNode rcn = clusterList.getNodeForUrl(requestedUrl);
                        if ((rcn != null)
                                && (rcn.getClusterNode().getNodeId().equals(remoteClusterNode
                                        .getClusterNode().getNodeId()))) {
                            continue;
                        }
                        refreshNode(remoteClusterNode);
                    }
                }
            }
        }

        /**
         * Updates the given remote cluster node by refreshing its url.
         *
         * @param remoteClusterNode
         *            The RemoteNode to refresh.
         */
        private void refreshNode(RemoteClusterNode remoteClusterNode) {
            // Keeps the current URL only if it is a hostname URL that still answers the ping.
            // Otherwise it tries other hostname URLs first, then IP URLs.
            if (remoteClusterNode.isCurrentUrlIsAHostnameUrl()
                    && isURLReachable(remoteClusterNode.getCurrentUrl())) {
                remoteClusterNode.setLastAccess(System.currentTimeMillis());
            } else {
                URL newUrl = getNextReachableURL(remoteClusterNode, true);

                if (newUrl != null) {
                    remoteClusterNode.setCurrentUrl(newUrl);
                    remoteClusterNode.setLastAccess(System.currentTimeMillis());
                    remoteClusterNode.setCurrentUrlIsAHostnameUrl(true);
                } else {
                    newUrl = getNextReachableURL(remoteClusterNode, false);
                    if (newUrl != null) {
                        remoteClusterNode.setCurrentUrl(newUrl);
                        remoteClusterNode.setLastAccess(System.currentTimeMillis());
                        remoteClusterNode.setCurrentUrlIsAHostnameUrl(false);
                    }
                }
            }
        }

        /**
         * Checks if a url is reachable.
         *
         * @param checkUrl
         *            The url to reach.
         *
         * @return true = reachable, false = not reachable.
         */
        private boolean isURLReachable(final URL checkUrl) {
            if (checkUrl == null) {
                return false;
            }

            String checkUrlString = checkUrl.toString();
            boolean result = true;
            try {
                // The check counts as failed on an exception, a null response or an empty
                // response. It waits at most the configured read timeout.
                String pingUrl = checkUrlString + "/artes/nodes?type=ping";
                String response = HttpConnectionMgr.getInstance().doGetRequest(pingUrl,
                        ArtesSettings.getConnectionReadTimeOut());
                if ((response == null) || (response.length() == 0)) {
                    throw new Exception();
                }
            } catch (Exception ex) {
                LogHandler.log("ARTES", LogLevel.WARN,
                        "'url=" + checkUrlString + "' not reachable");
                result = false;
            }
            return result;
        }

        /**
         * Retrieves the next reachable url.
         *
         * @param remoteClusterNode
         *            The RemoteNode to refresh.
         * @param lookForHostnameUrl
         *            true = look for the http hostname url's, other wise look for http ip url's
         */
        private URL getNextReachableURL(final RemoteClusterNode remoteClusterNode,
                final boolean lookForHostnameUrl) {
            URL result = null;

            // The protocol follows the node's secure flag. The IP variant also honours the ipv6
            // setting.
            List<URL> testUrls;
            if (lookForHostnameUrl) {
                if (remoteClusterNode.isSecure()) {
                    testUrls = remoteClusterNode.getClusterNode().getHttpsHostnameUrls();
                } else {
                    testUrls = remoteClusterNode.getClusterNode().getHttpHostnameUrls();
                }
            } else {
                if (remoteClusterNode.isSecure()) {
                    testUrls = remoteClusterNode.getIPUrls(true, ipv6);
                } else {
                    testUrls = remoteClusterNode.getIPUrls(false, ipv6);
                }
            }

            for (URL urlToTest : reorder(testUrls)) {
                // The current URL is skipped because it is the one that just failed, or was just
                // checked.
                if (!urlToTest.toString().equals(String.valueOf(remoteClusterNode.getCurrentUrl()))
                        && isURLReachable(urlToTest)) {
                    result = urlToTest;
                    break;
                }
            }
            return result;
        }

        /**
         * Pre-sorts a list of url's that always the same request goes to the same URL.
         *
         * @param urls
         *            The urls to sort.
         *
         * @return The sorted ArrayList.
         */
        private List<URL> reorder(final List<URL> urls) {
            // Rotates the list by a hash of this host's canonical name. Each host then always
            // probes in the same order, while different hosts start at different entries. For
            // example, with 3 URLs and hostHash 7, the start index is 7 % 3 = 1, giving [u1, u2,
            // u0]. An empty list gives an empty result.
            int hostHash = Math.abs(sysParameter.getJavaCanonicalHostName().hashCode());

            URL[] reorderedList = new URL[urls.size()];

            for (int i = 0; i < urls.size(); i++) {
                int index = (hostHash + i) % urls.size();
                reorderedList[i] = urls.get(index);
            }

            return Arrays.asList(reorderedList);
        }
    }

    // use the pre-defined machine format to request service
    private static final NodeListFormat XML_NODELIST_FORMATTER = new NodeListFormat();

    /**
     * The list of remote cluster nodes
     */
    private RemoteClusterList clusterList;
    private final Object clusterListLock = new Object();

    private final ILocalNodesFile localNodesFile;

    /**
     * Constructor. Initializes the object with a valid cluster node list.
     */
    public ClusterNodesManager(final ILocalNodesFile localNodesFile) {
        sysParameter = new SysParameter();

        this.localNodesFile = localNodesFile;
        initialize();
    }

    /**
     * Request for the cluster node list requested URLs in parallel
     *
     * In this case we try parallel requests for all configured url list elements.
     *
     * <ul>
     * <li>We have at least one working URL
     * <li>It doesn't matter which one first respond.
     * <li>Remaining Treads will be interrupted.
     * </ul>
     *
     * @param urls
     *            URLs to proof.
     *
     * @throws com.peldato.artes.ArtesException
     *             If unable to connect to cluster nodes of the given URL.
     */
    private void updateNodeListParallel(List<URL> urls) throws ArtesException {
        if (urls.isEmpty()) {
            return;
        }
        // One thread per URL so that all URLs are asked at the same time.
        ExecutorService executorService = Executors.newFixedThreadPool(urls.size());

        // A count of 1 means the latch opens on the first successful response only.
        CountDownLatch cdlGetOK = new CountDownLatch(1);

        // we need a map to get URL for proofed 1st round trip elements
        // therefore we use a map where we can get the URL string by list as key
        Map<String, List<ClusterNode>> nodeListByUrlString = new HashMap<>(1);
        Map<String, URL> urlByUrlString = new HashMap<>();

        // we need a map to be able to interrupt other Thread's when we get 1st answer
        Map<String, Future<List<ClusterNode>>> futureMapByUrl = new HashMap<>();

        try {

            /*
             * We create threads for requested URL's to get new Node lists and
             * register received nodes on 1st come 1st serve
             */
            urls.forEach((url) -> {

                /**
                 * Internal Callable class <- this is our magic pice...
                 *
                 * To enshure together work when we get 1st response from one listed url stop other pending requests.
                 *
                 * @param <T>
                 *            node list.
                 *
                 */
                class NodeListRequest<T> implements Callable<T> {

                    private final URL url;

                    public NodeListRequest(URL url) {
                        this.url = url;
                    }

                    @Override
                    public T call() throws Exception {
                        try {
                            List<ClusterNode> clusterNodes = requestNodes(url);
                            synchronized (nodeListByUrlString) {
                                // Checked under the monitor so that only one task can record its
                                // result. Later finishers, and tasks running after shutdown,
                                // return null.
                                if (cdlGetOK.getCount() == 1 && !executorService.isShutdown()) {

                                    if (nodeListByUrlString.isEmpty() && !clusterNodes.isEmpty()) {
                                        //first filled element wins follower will exit with null;
                                        //a list without a node of this cluster is no result
                                        nodeListByUrlString.put(url.toString(), clusterNodes);

                                        // Associate the URL with the clusterNode list to get the right URL after 1st
                                        // trip
                                        urlByUrlString.put(url.toString(), url);
                                        cdlGetOK.countDown();
                                        return (T) clusterNodes;
                                    }
                                    return null;
                                }
                                return null;
                            }
                        } catch (Exception ex) {
                            LogHandler.log("ARTES", LogLevel.WARN,
                                    "URL '" + url.toString() + "' doesn't work: " + ex.toString());
                            // A failed URL only ends its own task; the other requests keep
                            // running.
                            throw ex;
                        }
                    }

                }

                // The future is kept so the polling loop can tell when every request has finished.
                futureMapByUrl.put(url.toString(), executorService.submit(new NodeListRequest(url)));
            });

        } catch (Throwable ex) {
        }

        // poll for any ok result
        while (true) {
            try {
                boolean allFinished;
                do {
                    // Polls every 50 ms. It stops on the first success, or once every request has
                    // ended without one.
                    cdlGetOK.await(50L, TimeUnit.MILLISECONDS);
                    if (cdlGetOK.getCount() == 0 && !nodeListByUrlString.isEmpty()) {
                        synchronized (clusterListLock) {
                            // when we get here we have at least one working URL
                            executorService.shutdownNow();
                            // we take first result list but if it fail's later
                            // because of missed targetURL anyway nodes back ground
                            // connector will take over the responsibility for
                            // right target URl
                            List<ClusterNode> clusterNodes = nodeListByUrlString.values().iterator().next();
                            String urlString = nodeListByUrlString.keySet().iterator().next();
                            // The URL object of the winning request is looked up so its node can
                            // be marked as accessed.
                            URL url = urlByUrlString.get(urlString);
                            clusterList.replaceNodes(clusterNodes);
                            RemoteClusterNode remoteClusterNode = clusterList.getNodeForUrl(url);
                            if (remoteClusterNode != null) {
                                remoteClusterNode.setLastAccess(System.currentTimeMillis());
                            }
                            // Rechecks the URLs of all nodes except the one that answered.
                            updateClusterNodes(true, url);
                            break;
                        }
                    }

                    // Check to ensure all the futures are done which means that the tasks have been done.
                    allFinished = true;
                    for (Future<List<ClusterNode>> future : futureMapByUrl.values()) {
                        if (!future.isDone()) {
                            allFinished = false;
                            break;
                        }
                    }
                    // A success that came after the latch check is taken in one more round.
                } while (!allFinished || cdlGetOK.getCount() == 0);
            } catch (InterruptedException ex) {
                // An interrupt restarts the polling instead of ending it.
                continue;
            }
            // Reached on success and also when every request failed. In the failure case
            // clusterList keeps its previous content.
            executorService.shutdownNow();
            return;
        }
    }

    /**
     * Builds a new cluster node list from the given url.
     *
     * @param urls
     *            Url to build the list from.
     */
    private synchronized void buildClusterListFromUrlList(Collection<URL> urls) {
        try {
            // Copied to a list because the parallel request needs one entry per thread.
            updateNodeListParallel(new ArrayList<>(urls));
        } catch (ArtesException aex) {
            URL[] urlsArray = urls.toArray(new URL[urls.size()]);
            String[] urlsStringArray = new String[urls.size()];
            for (int i = 0; i < urls.size(); i++) {
                urlsStringArray[i] = urlsArray[i].toString();
            }
            String urlsString = String.join(" ", urlsStringArray);

            LogHandler.log("ARTES", LogLevel.WARN,
                    "URL '" + urlsString + "' doesn't work: " + aex.toString());
        }
    }

    /**
     * Accessor to the url mode.
     *
     * @return true = https, false = http.
     */
    public boolean isSecure() {
        return secure;
    }

    private String activeClusterName;
    private boolean secure;
    private boolean ipv6;

    /**
     * Initializes the object from the configured cluster node url's. If none of them delivers a node list, the list
     * is restored from the local nodes file.
     */
    public final synchronized void initialize() {
        // Settings are read again on every call, so a later initialize picks up changed URLs,
        // security or IP settings.
        List<URL> configuredUrls = ArtesSettings.getDefaultClusterNodeURLs();
        ipv6 = ArtesSettings.isIpv6();
        secure = ArtesSettings.isSecure();
        synchronized (clusterListLock) {
            // The list is replaced by an empty one before the request, so the size check below
            // sees only the new result.
            clusterList = new RemoteClusterList(secure, ipv6);
        }
        buildClusterListFromUrlList(configuredUrls);
        // A list of zero nodes falls back to the local file. A non-empty list overwrites that
        // file, so the next fallback matches the last good list.
        if (clusterList.size() == 0) {
            LogHandler.log("ARTES", LogLevel.WARN,
                    "None of the configured url's are able to request a cluster node list - try a fallback to temp file.");
            readNodesFromFile();
        } else {
            writeNodesToFile();
            LogHandler.log("ARTES", LogLevel.INFO,
                    clusterList.size() + " cluster node(s) found for configured url(s).");
        }
    }

    /**
     * Requests the cluster node list from the given url.
     *
     * @param nodesUrl
     *            The URL to request nodes.
     *
     * @throws com.peldato.artes.ArtesException
     *             If unable to connect to cluster nodes of the given url
     */
    List<ClusterNode> requestNodes(URL nodesUrl) throws ArtesException {
        List<ClusterNode> result = new ArrayList<>();
        try {
            // The machine type asks for the format that XML_NODELIST_FORMATTER parses.
            String urlString = nodesUrl.toString() + "/artes/nodes?type=machine";
            if (ArtesSettings.isNoGroupAndNat()) {
                urlString += "&" + "nogroupnat" + "=" + "true";
            }
            // get XML node list string
            String response = HttpConnectionMgr.getInstance().doGetRequest(urlString,
                    ArtesSettings.getConnectionReadTimeOut());
            // parse list format
            result = XML_NODELIST_FORMATTER.parse(response);
            // remove nodes that belong to another cluster
            Iterator<ClusterNode> it = result.iterator();
            while (it.hasNext()) {
                ClusterNode clusterNode = it.next();
                // While no cluster name is known, the first node fixes it. Later nodes, in this
                // and all following responses, must carry the same name or they are dropped.
                if (activeClusterName != null) {
                    String checkingClusterName = clusterNode.getClusterName();
                    if (!checkingClusterName.equals(activeClusterName)) {
                        LogHandler.log("ARTES", LogLevel.ERROR,
                                "Returned list of ClusterNode form 'url=" + nodesUrl.toString()
                                        + "' contains a wrong cluster name='" + checkingClusterName
                                        + "'");
                        it.remove();
                    }
                } else {
                    activeClusterName = clusterNode.getClusterName();
                }
            }
        } catch (IOException ex) {
            // Only IO failures are wrapped here. Parse errors reach the caller as the parser
            // throws them.
            throw new ArtesException("Node URL '" + nodesUrl.toString() + "' is not reachable.",
                    ex);
        }

        return result;
    }

    /**
     * Writes the in memory node list to a temp file.
     */
    private void writeNodesToFile() {
        // Holding localNodesFile keeps a write from overlapping a read of the same file.
        synchronized (localNodesFile) {
            PrintWriter pw = null;
            try {
                pw = localNodesFile.getNodeWriter();

                NodeListFormat nodeListFormat = new NodeListFormat();
                final Collection<ClusterNode> clusterNodes;

                final int listSize;
                // The nodes are copied under clusterListLock so the file holds one consistent
                // state of the list.
                synchronized (clusterListLock) {
                    listSize = clusterList.size();
                    clusterNodes = new ArrayList<>(listSize);
                    for (RemoteClusterNode remoteClusterNode : clusterList.getNodes()) {
                        clusterNodes.add(remoteClusterNode.getClusterNode());
                    }
                }

                pw.print(nodeListFormat.format(clusterNodes, activeClusterName,
                        RestfulFormatType.machine));
                LogHandler.log("ARTES", LogLevel.DEBUG,
                        listSize + " cluster nodes written to file "
                                + localNodesFile.getPath());
            } catch (IOException ioex) {
                LogHandler.log("ARTES", LogLevel.WARN,
                        "Unable to write node list to file " + localNodesFile.getPath(), ioex);
            } finally {
                try {
                    // pw is null if opening the writer failed; close errors are ignored so the
                    // monitor is still released.
                    if (pw != null) {
                        pw.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads the stored cluster nodes from the local nodes file line by line and uses this xml to fill the cluster
     * list.
     *
     * The received XML is parsed and the corresponding node list is used to update this local list.
     */
    private void readNodesFromFile() {
        synchronized (localNodesFile) {

            if (!localNodesFile.exists()) {
                LogHandler.log("ARTES", LogLevel.WARN,
                        "Local node list file '" + localNodesFile.getPath()
                                + "' is not available to restore the node list.");
                return;
            }
            BufferedReader br;
            try {
                br = localNodesFile.getNodesReader();
            } catch (IOException ex) {
                LogHandler.log("ARTES", LogLevel.WARN,
                        "Unable to read node list from file '" + localNodesFile.getPath()
                                + "': " + ex.getMessage());
                return;
            }

            // build one large string because the xml parser needs this
            StringBuilder sb = new StringBuilder();

            try {
                String line;
                // Empty lines are dropped and the others are joined without separators.
                while ((line = br.readLine()) != null) {
                    if (line.length() > 0) {
                        sb.append(line);
                    }
                }
                List<ClusterNode> clusterNodes = null;
                if (sb.length() > 0) {
                    NodeListFormat nodeListFormat = new NodeListFormat();
                    clusterNodes = nodeListFormat.parse(sb.toString());
                }
                // A file with no content, or no nodes, leaves the current list unchanged.
                if (clusterNodes == null || clusterNodes.isEmpty()) {
                    LogHandler.log("ARTES", LogLevel.WARN,
                            "Local node list file '" + localNodesFile.getPath() + "' empty.");
                    return;
                }
                // The cluster name is taken from the first stored node, so later responses are
                // filtered against it.
                activeClusterName = clusterNodes.get(0).getClusterName();
                synchronized (clusterListLock) {
                    clusterList.replaceNodes(clusterNodes);
                }
            } catch (IOException ioex) {
                LogHandler.log("ARTES", LogLevel.WARN,
                        "Error while reading node list from file '" + localNodesFile.getPath()
                                + "'");
            } catch (ArtesException aex) {
                LogHandler.log("ARTES", LogLevel.WARN,
                        "Error while parsing node list from file '" + localNodesFile.getPath()
                                + "'");
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    LogHandler.log("ARTES", LogLevel.WARN,
                            "Error while closing temp node list file '" + localNodesFile.getPath()
                                    + "'");
                }
            }
        }
    }

    /**
     * Gets the name of the active cluster.
     *
     * @return The active cluster name.
     */
    public String getActiveClusterName() {
        return activeClusterName;
    }

    /**
     * Supplier of the remote cluster node list.
     *
     * @return The actual cluster node list.
     */
    public synchronized RemoteClusterList getClusterList() {
        synchronized (clusterListLock) {
            // Runs initialize while holding clusterListLock, which initialize itself takes again.
            // Both methods hold this manager's lock first, so the two locks are always taken in
            // the same order. An empty list therefore triggers a full reload on each access.
            if (clusterList.size() == 0) { // if no list available - check and reload from cluster
                initialize();
            }
            return clusterList;
        }
    }

    private UpdateNodesList updateThread;

    /**
     * Timer call back method to execute.
     *
     * Invokes the cluster list refresh.
     *
     * @param locator
     *            Who called.
     */
    @Override
    public void execute(IhapLocator locator) {
        updateClusterNodes(false, null);
    }

    /**
     * Updates the cluster node list.
     *
     * Invokes the refresh.
     *
     * @param refreshNodes
     *            true = only refresh ip's in the cluster list, false = request a new node list.
     *
     * @param requestedUrl
     *            The url is needed if refresNodes = true
     */
    public void updateClusterNodes(boolean refreshNodes, URL requestedUrl) {
        // Only one refresh at a time. A request that arrives while the refresh thread runs is
        // dropped, not queued.
        synchronized (UpdateNodesList.class) {
            if (updateThread == null || !updateThread.isRunning) {
                updateThread = new UpdateNodesList();
                // A node refresh runs at once on the calling thread. A list refresh runs in a new
                // thread.
                if (refreshNodes) {
                    updateThread.refreshNodes(requestedUrl);
                } else {
                    // Marked running before the start, so a request before run() begins starts
                    // no second thread.
                    updateThread.isRunning = true;
                    updateThread.start();
                }
            }
        }
    }

    /**
     * Sets a new cluster node list.
     *
     * @param newList
     *            The new node list.
     *
     * @param save
     *            save the list to a temp file.
     */
    protected synchronized void replaceList(List<ClusterNode> newList, boolean save) {
        synchronized (clusterListLock) {
            // The file is written while the lock is still held, so the saved list is exactly the
            // list set here.
            clusterList.replaceNodes(newList);
            if (save) {
                writeNodesToFile();
            }
        }
    }

}
