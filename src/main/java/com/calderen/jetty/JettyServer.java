/*
 * Runs an embedded Jetty server configured from a jetty.json file inside a root directory named by
 * the first command-line argument. The constructor reads and parses that file, and
 * populateVariables copies each recognised key into fields, leaving the defaults for any key that
 * is missing or fails to parse. startServer then builds a thread pool, an HTTP connector and, when
 * a secure port was parsed, an HTTPS connector. It turns each JettyContext into one handler inside
 * a ContextHandlerCollection before starting the server and blocking on join.
 */
package com.calderen.jetty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.MovedContextHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.FileSessionDataStore;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JettyServer {

    private static final Logger logger = LogManager.getLogger();

    private static final int    DEFAULT_PORT                  = 8080;
    private static final int    DEFAULT_SECURE_PORT           = 8443;
    private static final String DEFAULT_SERVER                = "localhost";
    public static final String  JETTY_PROPERTIES              = "jetty.properties";
    /**
     * Looked up directly inside the root directory given as the first argument.
     */
    public static final String  JETTY_JSON                    = "jetty.json";

    /**
     * JSON keys read by populateVariables; a missing key leaves the matching field at its default.
     */
    private static final String PORT                          = "port";
    private static final String SERVER                        = "server";
    private static final String SECURE_PORT                   = "secure-port";

    private static final String SSL_INCLUDE_PROTOCOLS         = "ssl-include-protocols";
    private static final String SSL_EXCLUDE_PROTOCOLS         = "ssl-exclude-protocols";
    private static final String SSL_EXCLUDE_CIPHER_SUITES     = "ssl-exclude-cipher-suites";

    private static final String KEYSTORE                      = "keystore";
    private static final String KEYSTORE_PASSWORD             = "keystore-password";

    private static final String CONTEXTS                      = "contexts";
    private static final String CONTEXT_PATH                  = "context-path";
    private static final String WEBAPP_PATH                   = "webapp-path";
    private static final String VIRTUAL_HOSTS                 = "virtual-hosts";

    private static final String HANDLER_TYPE                  = "handler-type";

    private static final String NEW_CONTEXT_URL               = "new-context-url";
    private static final String PERMANENT                     = "permanent";
    private static final String DISCARD_PATH_INFO             = "discard-path-info";
    private static final String DISCARD_QUERY                 = "discard-query";

    /**
     * Used as the HTTP connector's bind host, so the default "localhost" binds that connector to
     * the loopback interface only.
     */
    private String              serverName                    = DEFAULT_SERVER;
    private int                 port                          = DEFAULT_PORT;
    /**
     * -1 means no HTTPS connector is built; it changes only when "secure-port" parses as an
     * integer.
     */
    private int                 securePort                    = -1;
    /**
     * Null when "contexts" is absent, in which case startServer sets no handler on the server.
     */
    private List<JettyContext>  contextList;

    private static Server       server;
    private static String       rootDir                       = null;

    private String              keystoreName                  = null;
    private String              keystorePassword              = null;

    /**
     * Null leaves the SslContextFactory's own defaults in place; a value replaces them wholesale.
     */
    private String[]              sslIncludeProtocols         = null;
    private String[]              sslExcludeProtocols         = null;
    private String[]              sslExcludeCipherSuites      = null;
    
    /**
     * Configuration happens entirely in the constructor, and startServer does not return while the
     * server runs because it ends in join.
     */
    public static void main(String[] args) {
        logger.debug("main(args.length:"+args.length+")");
        JettyServer jettyServer = new JettyServer(args);
        jettyServer.startServer();
    }

    public JettyServer(String[] args) {
        logger.debug("(args)");

        logger.debug("args = "+args);
        logger.debug("args.length = "+args.length);
        // Only args[0] is used and extra arguments are ignored; with no arguments the usage line
        // is logged and construction fails with a RuntimeException.
        if (args.length >= 1) {
            String rootDir = args[0];
            logger.debug("rootDir = '"+rootDir+"'");

            File rootDirFile = new File(rootDir);
            logger.debug("rootDirFile.exists() " + rootDirFile.exists());
            // Existence is only logged; a missing directory surfaces as the read failure caught
            // below.
            if (rootDirFile.exists()) {
                logger.debug("Using '" + rootDirFile.getAbsolutePath() + "'");
            }
            // For example, args[0] "/srv/site" on a system with "/" as separator gives
            // "/srv/site/jetty.json".
            String configFilePath = rootDir+File.separator+JETTY_JSON;
            String jsonString = null;
            // A read failure is printed to stderr and construction still completes with every
            // default: localhost, port 8080, no HTTPS and a null contextList. Any non-JSON
            // exception escaping populateVariables also lands in this catch, leaving the fields
            // already assigned in place.
            try {
                jsonString = new String(Files.readAllBytes(Paths.get(configFilePath)), StandardCharsets.UTF_8);
                // The configuration holds the keystore password, so only its size is logged
                logger.debug("jsonString.length() = "+jsonString.length());
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    populateVariables(jsonObject);
                } catch(JSONException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    logger.debug(sw.toString());
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

        } else {
            logger.debug("Usage:  java com.calderen.jetty.JettyServer <ROOT_DIR>");
            throw new RuntimeException("Usage:  java com.calderen.jetty.JettyServer <ROOT_DIR>");
        }
    }
    
    /**
     * Properties.list writes to the PrintWriter, so buffering it in a StringWriter puts the whole
     * listing into a single debug entry.
     */
    @SuppressWarnings("unused")
    private void debug(Properties properties) {
        logger.debug("debug("+properties+")");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        properties.list(pw);
        logger.debug(sw.toString());
    }
    
    /**
     * Captures the stack trace as text so it goes to the logger rather than to stderr.
     */
    @SuppressWarnings("unused")
    private void debug(JSONException e) {
        logger.debug("debug("+e+")");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        logger.debug(sw.toString());
    }

    /**
     * Each key has its own try block, so a missing or wrongly typed key skips only that one
     * setting. A null object changes nothing.
     */
    private void populateVariables(JSONObject jsonObject) {
        logger.debug("populateVariables(jsonObject)");
        if (jsonObject != null) {
            try {
                this.setServerName(jsonObject.getString(SERVER));
            } catch (JSONException e) {
                logger.debug(e);
            }
            
            try {
                this.setPort(jsonObject.getInt(PORT));
            } catch (JSONException e) {
                logger.debug(e);
            }
            
            try {
                // Read as a string and parsed by setSecurePort; text that is not an integer keeps
                // the current value, initially -1.
                this.setSecurePort(jsonObject.getString(SECURE_PORT));
            } catch (JSONException e) {
                logger.debug(e);
            }

            try {
                this.setKeystoreName(jsonObject.getString(KEYSTORE));
            } catch (JSONException e) {
                logger.debug(e);
            }

            try {
                this.setKeystorePassword(jsonObject.getString(KEYSTORE_PASSWORD));
            } catch (JSONException e) {
                logger.debug(e);
            }

            try {
                this.setSslIncludeProtocols(jsonObject.getJSONArray(SSL_INCLUDE_PROTOCOLS));
            } catch (JSONException e) {
                logger.debug(e);
            }
            
            try {
                this.setSslExcludeProtocols(jsonObject.getJSONArray(SSL_EXCLUDE_PROTOCOLS));
            } catch (JSONException e) {
                logger.debug(e);
            }
            
            try {
                this.setSslExcludeCipherSuites(jsonObject.getJSONArray(SSL_EXCLUDE_CIPHER_SUITES));
            } catch (JSONException e) {
                logger.debug(e);
            }
            
            try {
                // The whole contexts block shares this try. A missing "contexts" key leaves
                // contextList null, and an exception inside the loop ends it, keeping the entries
                // added so far.
                JSONArray contextsJSONArray = jsonObject.getJSONArray(CONTEXTS);
                logger.debug("contextsJSONArray = "+contextsJSONArray);
                contextList = new ArrayList<JettyContext>();
                JettyContext jettyContext = null;
                JSONObject contextJSONObject = null;
                String handlerType = null;
                // Each array entry produces a fresh JettyContext, appended in array order; that
                // order carries through to the handler array in startServer.
                for (int i=0 ; i < contextsJSONArray.length() ; i++) {
                    // The cast assumes every entry is an object; anything else throws
                    // ClassCastException, which is not caught here and reaches the constructor's
                    // general catch.
                    contextJSONObject = (JSONObject)contextsJSONArray.get(i);
                    logger.debug("contextJSONObject = "+contextJSONObject);
                    jettyContext = new JettyContext();
                    try {
                        jettyContext.setContextPath(contextJSONObject.getString(CONTEXT_PATH));
                    } catch(JSONException e) {
                        logger.debug(e);
                    }
                    
                    try {
                        jettyContext.setWebappPath(contextJSONObject.getString(WEBAPP_PATH));
                    } catch(JSONException e) {
                        logger.debug(e);
                    }
                    
                    try {
                        // Used only by the "ResourceHandler" and "ContextHandler" types in
                        // startServer.
                        jettyContext.setResourceBase(contextJSONObject.getString("resource-base"));
                    } catch(JSONException e) {
                        logger.debug(e);
                    }
                    
                    try {
                        // A missing "handler-type" throws here, so the type stays null and the
                        // redirect keys are skipped; startServer then treats the context as a web
                        // application.
                        handlerType = contextJSONObject.getString(HANDLER_TYPE);
                        logger.debug("handlerType = "+handlerType);
                        if (handlerType != null) {
                            jettyContext.setHandlerType(handlerType);
                            if ("MovedContextHandler".equals(handlerType)) {
                                try {
                                    jettyContext.setNewContextUrl(contextJSONObject.getString(NEW_CONTEXT_URL));
                                } catch(JSONException e) {
                                    logger.debug(e);
                                }

                                try {
                                    jettyContext.setPermanent(contextJSONObject.getBoolean(PERMANENT));
                                } catch(JSONException e) {
                                    logger.debug(e);
                                }

                                try {
                                    jettyContext.setDiscardPathInfo(contextJSONObject.getBoolean(DISCARD_PATH_INFO));
                                } catch(JSONException e) {
                                    logger.debug(e);
                                }

                                try {
                                    jettyContext.setDiscardQuery(contextJSONObject.getBoolean(DISCARD_QUERY));
                                } catch(JSONException e) {
                                    logger.debug(e);
                                }
                            }
                        }

                    } catch(JSONException e) {
                        logger.debug(e);
                    }

                    // Unlike the other per-entry keys this read is not guarded on its own. An
                    // entry without "virtual-hosts" throws to the catch below, so that entry and
                    // all later ones are left out of contextList. An empty array adds nothing and
                    // leaves the context's list null.
                    JSONArray virtualHostJSONArray = contextJSONObject.getJSONArray(VIRTUAL_HOSTS);
                    String virtualHost = null;
                    for (int j=0 ; j < virtualHostJSONArray.length() ; j++) {
                        // Elements must be JSON strings; any other type fails the cast with
                        // ClassCastException.
                        virtualHost = (String)virtualHostJSONArray.get(j);
                        jettyContext.addVirtualHost(virtualHost);
                    }

                    contextList.add(jettyContext);
                }
                logger.debug("populateVariables(): this.contextList.size() = "+contextList.size());
            } catch (JSONException e) {
                logger.debug(e);
            }
        }
    }
    
    /**
     * Builds a new SessionHandler and cache on each call, so every web application gets its own,
     * while all of them share the one file store directory.
     */
    private SessionHandler getFileSessionHandler() {
        logger.debug("getFileSessionHandler()");
        SessionHandler sessionHandler = new SessionHandler();
        SessionCache sessionCache = new DefaultSessionCache(sessionHandler);
        sessionCache.setSessionDataStore(getFileSessionDataStore());
        sessionHandler.setSessionCache(sessionCache);
        return sessionHandler;
    }
    
    /**
     * Use File based persistence for Session data
     */
    private FileSessionDataStore getFileSessionDataStore() {
        logger.debug("getFileSessionDataStore()");
        
        FileSessionDataStore fileSessionDataStore = new FileSessionDataStore();
        // For example, with java.io.tmpdir "/tmp" sessions are written under
        // "/tmp/jetty-session-store".
        File baseDir = new File(System.getProperty("java.io.tmpdir"));
        File storeDir = new File(baseDir, "jetty-session-store");
        logger.debug("storeDir = "+storeDir);
        // The mkdir result is ignored: it returns false when the directory already exists, and
        // creates only the last level, so the temp directory must exist.
        storeDir.mkdir();
        fileSessionDataStore.setStoreDir(storeDir);
        return fileSessionDataStore;
    }
    
    /**
     * Two phases: the first try builds all configuration and exits the JVM with status 1 on any
     * failure before anything starts; the second starts, dumps and joins the server.
     */
    private void startServer() {
        logger.debug("startServer()");
        try {
            int maxThreads = 100;
            int minThreads = 10;
            int idleTimeout = 120;

            // Arguments are positional: maximum threads, minimum threads, then the idle timeout.
            QueuedThreadPool queuedThreadPool = new QueuedThreadPool(maxThreads, minThreads, idleTimeout);

            server = new Server(queuedThreadPool);
            logger.debug("server = "+server);

            // HTTP Configuration
            HttpConfiguration httpConfiguration = new HttpConfiguration();
            httpConfiguration.setSecureScheme("https");
            // The plain HTTP configuration advertises the HTTPS scheme and port for secure
            // redirects; the value is -1 when no secure port was configured.
            httpConfiguration.setSecurePort(securePort);
            httpConfiguration.setOutputBufferSize(32768);
            httpConfiguration.setSendServerVersion(false);
            httpConfiguration.addCustomizer(new SecureRequestCustomizer());

            // HTTP connector
            ServerConnector serverConnector = new ServerConnector(server, 1, 1, new HttpConnectionFactory(httpConfiguration));
            serverConnector.setPort(port);
            serverConnector.setHost(serverName);
            // 30000 ms, so a plain HTTP connection idle for 30 seconds is closed.
            serverConnector.setIdleTimeout(30000);
            
            if (securePort != -1) {

                // HTTPS Configuration
                HttpConfiguration httpsConfiguration = new HttpConfiguration();
                httpsConfiguration.addCustomizer(new SecureRequestCustomizer());
                
                // The keystore is resolved on the classpath, not in the root directory. When it is
                // not found the result is null and the HTTPS connector is skipped, leaving plain
                // HTTP only.
                Resource keystoreResource = Resource.newClassPathResource(keystoreName);
                logger.debug("keystoreResource = "+keystoreResource);
                if (keystoreResource != null) {
                    logger.debug("keystoreResource.exists() = "+keystoreResource.exists());
                   
                    // HTTPS connector
                    SslContextFactory sslContextFactory = new SslContextFactory();
                    sslContextFactory.setKeyStoreResource(keystoreResource);
                    sslContextFactory.setKeyStorePassword(keystorePassword);
                    // The same password unlocks both the keystore and the private key inside it.
                    sslContextFactory.setKeyManagerPassword(keystorePassword);
                    
                    if (sslIncludeProtocols != null) {
                        sslContextFactory.setIncludeProtocols(sslIncludeProtocols);
                    }
                    
                    if (sslExcludeProtocols != null) {
                        sslContextFactory.setExcludeProtocols(sslExcludeProtocols);
                    }
                    
                    if (sslExcludeCipherSuites != null) {
                        sslContextFactory.setExcludeCipherSuites(sslExcludeCipherSuites);
                    }
                    
                    // Logs the effective exclusion lists after any overrides, which are Jetty's
                    // defaults when none were configured.
                    String[] excludedProtocols = sslContextFactory.getExcludeProtocols();
                    for (String excludedProtocol : excludedProtocols) {
                        logger.debug("excludedProtocol = "+excludedProtocol);
                    }
                    
                    String[] excludeCipherSuites = sslContextFactory.getExcludeCipherSuites();
                    for (String excludeCipherSuite : excludeCipherSuites) {
                        logger.debug("excludeCipherSuite = "+excludeCipherSuite);
                    }

                    // The "http/1.1" argument names the protocol that follows TLS, so the
                    // SslConnectionFactory hands decrypted traffic to the HttpConnectionFactory
                    // built on httpsConfiguration.
                    ServerConnector sslServerConnector =new ServerConnector(server, new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(httpsConfiguration));
                    sslServerConnector.setPort(securePort);
                    server.addConnector(sslServerConnector);
                }
            }

            // The HTTP connector is always added, whether or not HTTPS was set up.
            server.addConnector(serverConnector);
            
            if (contextList != null) {

                // Here we combine the handlers that we want for the server's handler list - this is using
                // ContextHandlerCollection since we have various contexts in charge of a specific handler
                // configuration. 
    
                JettyContext          jettyContext    = null;
                String                contextPath     = null;
                String                webappPath      = null;
                String                handlerType     = null;
                List<String>          virtualHostList = null;
                
                Handler            handler            = null;
                // Sized to contextList so that each iteration fills exactly one slot through i.
                Handler[]          handlers           = new Handler[contextList.size()];
                
                int i=0;
                Iterator<JettyContext> contextIterator = contextList.iterator();
                while(contextIterator.hasNext()) {
                    jettyContext = contextIterator.next();
                    contextPath = jettyContext.getContextPath();
                    webappPath  = jettyContext.getWebappPath();
                    virtualHostList  = jettyContext.getVirtualHostList();
                    handlerType = jettyContext.getHandlerType();
                    logger.debug("contextPath = "+contextPath);
                    logger.debug("webappPath = "+webappPath);
                    logger.debug("handlerType = "+handlerType);
                    logger.debug("virtualHostList = "+virtualHostList);

                    if (handlerType != null) {
                        if ("MovedContextHandler".equals(handlerType)) {
                            // Redirects requests under contextPath to newContextUrl, following the
                            // permanent and discard flags read from the JSON.
                            handler = new MovedContextHandler();
                            ((MovedContextHandler)handler).setNewContextURL(jettyContext.getNewContextUrl());
                            ((MovedContextHandler)handler).setPermanent(jettyContext.getPermanent());
                            ((MovedContextHandler)handler).setDiscardPathInfo(jettyContext.getDiscardPathInfo());
                            ((MovedContextHandler)handler).setDiscardQuery(jettyContext.getDiscardQuery());
                            ((MovedContextHandler)handler).setContextPath(contextPath);
                            if (virtualHostList != null) {
                                ((MovedContextHandler)handler).setVirtualHosts(jettyContext.getVirtualHosts());
                            }
                        } else if ("ResourceHandler".equals(handlerType)) {
                            // The ResourceHandler has no path of its own, so it is wrapped in a
                            // ContextHandler that supplies the context path and virtual hosts.
                            // Directory listing is turned on, with index.html as the welcome file.
                            handler = new ResourceHandler();
                            ((ResourceHandler)handler).setResourceBase(jettyContext.getResourceBase());
                            logger.debug("((ResourceHandler)handler).getResourceBase() = "+((ResourceHandler)handler).getResourceBase());
                            ((ResourceHandler)handler).setDirectoriesListed(true);
                            ((ResourceHandler)handler).setWelcomeFiles(new String[]{"index.html"});
                            ContextHandler resourceContextHandler = new ContextHandler(contextPath);
                            resourceContextHandler.setHandler(handler);
                            if (virtualHostList != null) {
                                resourceContextHandler.setVirtualHosts(jettyContext.getVirtualHosts());
                            }
                            handler = resourceContextHandler;
                        } else if ("ContextHandler".equals(handlerType)) {
                            // The resource base and welcome files go on the ContextHandler itself,
                            // and its child ResourceHandler is given no base of its own.
                            handler = new ContextHandler();
                            ((ContextHandler)handler).setContextPath(contextPath);
                            ((ContextHandler)handler).setResourceBase(jettyContext.getResourceBase());
                            logger.debug("((ContextHandler)handler).getResourceBase() = "+((ContextHandler)handler).getResourceBase());
                            ((ContextHandler)handler).setWelcomeFiles(new String[]{"index.html"});
                            ((ContextHandler)handler).setHandler(new ResourceHandler());
                            if (virtualHostList != null) {
                                ((ContextHandler)handler).setVirtualHosts(jettyContext.getVirtualHosts());
                            }
                        } else if ("ConstraintSecurityHandler".equals(handlerType)) {
                            
                        }
                    } else {
                        // Without a handler type the context is served as a web application,
                        // either from a .war file or from an unpacked directory.
                        WebAppContext webapp = new WebAppContext();
                        handler = webapp;
                        webapp.setContextPath(contextPath);
                        // For example, "apps/site.war" is deployed as a war archive, while
                        // "apps/site" or a null path is used as the resource base of an unpacked
                        // application.
                        if (webappPath != null && webappPath.endsWith(".war")) {
                            webapp.setWar(webappPath);
                        } else {
                            webapp.setResourceBase(webappPath);
                        }
    
                        // Parent-first loading: classes on the server's classpath take precedence
                        // over those bundled in the web application.
                        webapp.setParentLoaderPriority(true);
                        webapp.setLogUrlOnStart(true);
                        
                        // Enable Session
                        webapp.setSessionHandler(getFileSessionHandler());
                        
                        if (virtualHostList != null) {
                            webapp.setVirtualHosts(jettyContext.getVirtualHosts());
                        }
                    }
                    
                    // Slots fill in contextList order, so the collection receives the handlers in
                    // the same order as the JSON array.
                    handlers[i++] = handler;
                }
                
                ContextHandlerCollection contextHandlerCollection = new ContextHandlerCollection();
                contextHandlerCollection.setHandlers(handlers);
    
                server.setHandler(contextHandlerCollection);
            }
            
            // Inserts annotation scanning ahead of the jetty-web.xml step in the server-wide
            // configuration list; it must run before server.start() to affect the web
            // applications.
            Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(server);
            classlist.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration","org.eclipse.jetty.annotations.AnnotationConfiguration");
 
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        try {
            logger.debug("this.server.start()");
            server.start();
            logger.debug("this.server.dumpStdErr();");
            // Prints Jetty's component tree to stderr once startup succeeds.
            server.dumpStdErr();
            logger.debug("this.server.join()");
            // Blocks the calling thread until the server stops, which keeps main from returning.
            server.join();
        } catch(Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    public void setPort(int port) {
        logger.debug("setPort("+port+")");
        this.port = port;
    }

    /**
     * Text that is not an integer falls back to 8080; for example, "80a" gives 8080 and "9090"
     * gives 9090.
     */
    public void setPort(String port) {
        logger.debug("setPort('"+port+"')");
        try {
            this.port = Integer.parseInt(port);
        } catch(NumberFormatException nfe) {
            this.port = DEFAULT_PORT;
        }
    }

    /**
     * Zero or negative values report 8080; startServer reads the field directly rather than this
     * getter.
     */
    public int getPort() {
        if (this.port > 0) {
            return this.port;
        } 
        return DEFAULT_PORT;
    }

    public static final int getDefaultPort() {
        return DEFAULT_PORT;
    }

    public void setServerName(String serverName) {
        logger.debug("setServerName('"+serverName+"')");
        this.serverName = serverName;
    }

    public String getServerName() {
        return this.serverName;
    }
    
    private void setSecurePort(String securePortString) {
        logger.debug("setSecurePort('"+securePortString+"')");
        try {
            // On a parse failure the error is logged and securePort keeps its previous value,
            // initially -1, which disables HTTPS.
            this.securePort = Integer.parseInt(securePortString);
        } catch(NumberFormatException e) {
            logger.error(e);
        }
    }
    
    public void setKeystoreName(String keystoreName) {
        logger.debug("setKeystoreName('"+keystoreName+"')");
        this.keystoreName = keystoreName;
    }
    
    public void setKeystorePassword(String keystorePassword) {
        // The password itself is never written to the log.
        logger.debug("setKeystorePassword(****)");
        this.keystorePassword = keystorePassword;
    }
    
    public void setSslIncludeProtocols(JSONArray sslIncludeProtocolsJSONArray) {
        logger.debug("setSslIncludeProtocols('"+sslIncludeProtocolsJSONArray+"')");
        // Each call replaces the previous array with a new one sized to the JSON array; the same
        // pattern is used by the two setters below.
        this.sslIncludeProtocols = new String[sslIncludeProtocolsJSONArray.length()];
        for (int i=0 ; i < sslIncludeProtocolsJSONArray.length() ; i++) {
            this.sslIncludeProtocols[i] = sslIncludeProtocolsJSONArray.getString(i); 
        }
    }
    
    public void setSslExcludeProtocols(JSONArray sslExcludeProtocolsJSONArray) {
        logger.debug("setSslExcludeProtocols('"+sslExcludeProtocolsJSONArray+"')");
        this.sslExcludeProtocols = new String[sslExcludeProtocolsJSONArray.length()];
        for (int i=0 ; i < sslExcludeProtocolsJSONArray.length() ; i++) {
            this.sslExcludeProtocols[i] = sslExcludeProtocolsJSONArray.getString(i); 
        }
    }
    
    public void setSslExcludeCipherSuites(JSONArray sslExcludeCipherSuitesJSONArray) {
        logger.debug("setSslExcludeCipherSuites('"+sslExcludeCipherSuitesJSONArray+"')");
        this.sslExcludeCipherSuites = new String[sslExcludeCipherSuitesJSONArray.length()];
        for (int i=0 ; i < sslExcludeCipherSuitesJSONArray.length() ; i++) {
            this.sslExcludeCipherSuites[i] = sslExcludeCipherSuitesJSONArray.getString(i); 
        }
    }

    /**
     * A missing or unreadable file yields empty Properties after the stack trace is printed.
     */
    public static Properties getProperties(String fileName) {
        File file = new File(fileName);
        Properties properties = new Properties();
        // try-with-resources closes the stream even when load fails.
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }

}
