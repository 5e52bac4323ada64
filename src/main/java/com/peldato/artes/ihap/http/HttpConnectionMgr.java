package com.peldato.artes.ihap.http;

import com.peldato.artes.ArtesSettings;
import com.peldato.artes.ihap.MonitorReflectionHelper;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

public class HttpConnectionMgr {

    // Log level trace = HTTP GET (String url), see implementation
    
    // Predefined Property name:
    private static final String PROP_MAX_CONN = "http.maxConnections";
    
    //Singleton:
    protected static HttpConnectionMgr instance = null;

    private int maxNrOfConnections;

    private int soTimeOut;


    private static Object objectProxy;

    static {
        try {
            // Looked up reflectively; if this fails, objectProxy stays null, createConnection
            // falls back to openConnection() without a proxy argument, and setHttpProxy has no
            // effect.
            Class clazzProxy = Class.forName("java.net.Proxy");

            Field fieldNoProxy = clazzProxy.getField("NO_PROXY");
            objectProxy = fieldNoProxy.get(null);
        } catch (Throwable th) {
        }
    }

    /**
     * Counts the Request to the Server
     */
    private volatile long httpRequestNr;

    
    HttpConnectionMgr(){
        init();
    }

    public static synchronized HttpConnectionMgr getInstance(){
    	if( instance == null) instance = new HttpConnectionMgr();
    	return instance;
    }
    
    /**
     * Initialize the instance
     */
    private void init() {
        String maxConnString = System.getProperty(PROP_MAX_CONN);
        // Used when the property is missing, empty or not an integer.
        int maxConn = 1000;
        if (maxConnString != null && maxConnString.length() > 0){
            try {
                maxConn = Integer.parseInt(maxConnString);
            } catch (NumberFormatException nfex){
                LogHandler.log("ARTES", LogLevel.WARN, "MaxHttpConnections property '"+PROP_MAX_CONN+"' has wrong integer value '" + maxConnString + "'");
            }
        }
        setMaxNrOfConnections(maxConn);
        //no timeout by default:
        setTimeOut(0);
        
        final String httpProxyHost = ArtesSettings.getProperty("itac.artes.ihap.locator.httpProxyHost", "");
        String httpProxyPort = ArtesSettings.getProperty("itac.artes.ihap.locator.httpProxyPort", "");
        
        final List<Proxy> noProxyList = Arrays.asList(new Proxy[]{Proxy.NO_PROXY});
        // Installed JVM-wide: every URI gets NO_PROXY, so lookups through the default selector
        // never go through a proxy. Connections opened with an explicit Proxy do not consult it.
        ProxySelector proxySelector = new ProxySelector(){
        	public List<Proxy> select(URI uri){
        		return noProxyList;
        	}
        	public void connectFailed(URI uri, SocketAddress sa, IOException ioe){
        		
        	}
        };
        //the default proxy selector always selects no proxy;
        //an http proxy can be set by the properties httpProxyHost & httpProxyPort
        ProxySelector.setDefault(proxySelector);

        try {
        	if (httpProxyHost != null && httpProxyHost.length() > 0 &&
                httpProxyPort != null && httpProxyPort.length() > 0) {
        		//this throws an UnknownHostException if the address is not valid
                InetAddress.getByName(httpProxyHost);
                // A non-numeric port throws NumberFormatException and a port outside 0..65535
                // makes InetSocketAddress throw. The catch below logs both, and the proxy stays
                // NO_PROXY.
                final int port = Integer.parseInt(httpProxyPort);
                setHttpProxy(httpProxyHost, port);
        	}
        } catch (Exception ex){
            LogHandler.log("ARTES", LogLevel.ERROR, "Error while using httpProxy settings - check properties");
            LogHandler.log("ARTES", LogLevel.ERROR, "    itac.artes.ihap.locator.httpProxyHost="+httpProxyHost);
            LogHandler.log("ARTES", LogLevel.ERROR, "    itac.artes.ihap.locator.httpProxyPort="+httpProxyPort);
    	}
    } //init()

    
    /**
     * For HTTP-based communication. This method is thread safe
     * @return The next number of the request
     */
    private synchronized long getNextRequestNr() {
        // synchronized because ++ on a volatile is not atomic; the first number returned is 1.
        return ++this.httpRequestNr;
    }

    
    /**
     * Do a HTTP GET request.
     *
     * @param url The URL to request
     * @return The response body
     */
    public String doGetRequest(String url) throws IOException {
        // -1 skips the read-timeout override, so only the connection timeout from createMethod
        // applies.
        return doGetRequest(url, -1);
    }

    
    public String doGetRequest(String url, int timeOut) throws IOException {

        // the actual result
        final StringBuilder result = new StringBuilder();

        // No trace output in monitoring threads unless monitoring debug is on
        boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread();

        if (doTraceLog){
            LogHandler.log("ARTES", LogLevel.TRACE, "HTTP GET (request): " + url);
        }

        HttpMethod httpGet = null;
        BufferedReader br = null;
        try {
            
            //note: we throw IOExceptions here
            httpGet = createMethod("GET", url);
            // timeOut is in seconds; with 1000 millis per second, 5 becomes a read timeout of 5000
            // ms.
            if (timeOut >= 0){
                //only set timeout if value is >= 0
                httpGet.setReadTimeOut((int)(timeOut * ArtesSettings.getMillisPerSecond()));
            }
            
            HttpStatusCode code = httpGet.execute();
            if (!code.equals(HttpStatusCode.SC_OK)) {
                throw new IOException("Unable to get result from url " + url + ". HTTP status code: " + code.getDescription());
            }

            // Read the response
            br = new BufferedReader( 
                        new InputStreamReader( httpGet.getInputStream() ), 
                        500);

            String line = null;
            // readLine drops line terminators, so "a\nb" is returned as "ab".
            while ((line = br.readLine()) != null) {
                result.append(line);
            }

            if (doTraceLog){
                LogHandler.log("ARTES", LogLevel.TRACE, "HTTP GET (response): " + result.toString());
            }

        } catch (IOException ioe) {
            // Logged even in monitoring threads, then rethrown to the caller.
            LogHandler.log("ARTES", LogLevel.TRACE, "HTTP GET failed with IOException: " + ioe.toString());
            throw ioe;
        } finally {
            if (httpGet != null){
                httpGet.releaseConnection();
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable ignore) {
                }
            }
        }
        return result.toString();
    } // doGetRequest(String url, int timeOut)

    
    /**
     * Create a new HTTP method for transmitting data
     * @param httpMethod The HTTP Method to use (POST, GET)
     * @param urlString The URL for the request
     * @throws IOException
     */
    public HttpMethod createMethod(String httpMethod, String urlString) throws IOException {
        HttpMethod result = null;
        // Names are matched case-sensitively; any other method name yields null, and the caller
        // must check for it.
        if (httpMethod.equals("POST")) {
            //returned PostMethod
            result = new PostMethod(createConnection(urlString), getNextRequestNr());
        } else if (httpMethod.equals("GET")) {
            //returned GetMethod
            result = new GetMethod(createConnection(urlString));
        }
        if (result != null){
            // Every created method gets the configured connection timeout, scaled from seconds to
            // milliseconds.
            result.setTimeOut((int)(ArtesSettings.getConnectionTimeOut() * ArtesSettings.getMillisPerSecond()));
        }
        return result;
    }

    /**
     * Creates a connection to the target
     */
    private HttpURLConnection createConnection(String urlString) throws IOException {
        // Stays null when the scheme does not produce an HttpURLConnection; a malformed URL or a
        // failure while opening is thrown.
        HttpURLConnection result = null;
        final URL url = new URL(urlString);
        URLConnection connection = null;

        //Entry for Proxy not yet set? -> no proxy usage
        if (objectProxy == null){
            connection = url.openConnection();
        } else {
            connection = url.openConnection((java.net.Proxy)objectProxy);
        }
        if (connection instanceof HttpURLConnection) {
            result = (HttpURLConnection) connection;
        }
        return result;
    }

    public int getMaxNrOfConnections() {
        return maxNrOfConnections;
    }

    public void setMaxNrOfConnections(int value) {
        // The value is mirrored into the http.maxConnections system property whenever it changes.
        if (value != this.maxNrOfConnections){
            System.setProperty(PROP_MAX_CONN, String.valueOf(value));
        }
        this.maxNrOfConnections = value;
    }

    public int getTimeOut() {
        return soTimeOut;
    }

    public void setTimeOut(int timeOut) {
        soTimeOut = timeOut;
    }

    /**
     * get the http proxy as String ( could be null, if no proxy)
     * @return The http proxy, or null, if no proxy is used.
     */
    public String getHttpProxy() {
        String result = null;
        if (objectProxy != null
                && ((Proxy)objectProxy).type().equals(Proxy.Type.HTTP)
                && ((Proxy)objectProxy).address() != null
                && ((Proxy)objectProxy).address() instanceof InetSocketAddress){
            final InetSocketAddress proxyAddress = (InetSocketAddress) ((Proxy)objectProxy).address();
            final StringBuilder host = new StringBuilder();
            // The result has the form "host:port", for example "host:3128".
            host.append(proxyAddress.getHostName());
            host.append(":");
            host.append(proxyAddress.getPort());
            result = host.toString();
        }
        return result;
    }

    public void setHttpProxy(String host, int port) {
        // The proxy is only replaced when the static NO_PROXY lookup succeeded; otherwise host and
        // port are ignored.
        if (objectProxy != null) {
            objectProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        }
    }
    
}
