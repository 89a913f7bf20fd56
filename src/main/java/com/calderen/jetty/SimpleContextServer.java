/*
 * Starts an embedded Jetty server that serves several WAR files over plain HTTP, each under its
 * own context path, configured from a jetty.properties file. main passes the root directory
 * argument to the constructor, which loads the file, and populateVariables turns its entries into
 * the port, host and a list of path-to-WAR pairs. startServer builds one HTTP connector, registers
 * a WebAppContext per pair in a ContextHandlerCollection, then starts the server and blocks until
 * it stops. The fields must be populated before startServer runs, because it reads them directly.
 */
package com.calderen.jetty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs Jetty as a stand alone Web Server
 */
public class SimpleContextServer {
	
    /**
     * Shared by all instances; every trace in the class goes through this logger.
     */
    private static final Logger logger = LogManager.getLogger();

	private static final int DEFAULT_PORT = 8080;
	private static final int DEFAULT_SECURE_PORT = 8443;
	private static final String DEFAULT_SERVER = "localhost";

    public static final String JETTY_PROPERTIES = "jetty.properties";
    
	private static final String PORT = "port";
	private static final String SERVER = "server";
	private static final String SECURE_PORT = "secure-port";
	private static final String KEYSTORE = "keystore";
	private static final String KEYSTORE_PASSWORD = "keystore-password";
	
	private String serverName = DEFAULT_SERVER;
	private int port = DEFAULT_PORT;
	private int securePort = -1;
	
	/**
	 * Two-element arrays of context path then WAR path; null until properties are loaded, and then
	 * startServer registers no web applications.
	 */
	private List<String[]> contextList;
	
    /**
     * Static, so all instances share it and each startServer call replaces it.
     */
    private static Server server; // server that runs all the applications
    private static String rootDir = null;
    
    private String keystoreName = null;
    private String keystorePassword = null;

	/**
	 * Builds the server from the command line and blocks in startServer until the server stops; a
	 * missing argument throws from the constructor first.
	 */
	public static void main(String[] args)
    {
    	logger.debug("main(args.length:"+args.length+")");
        SimpleContextServer contextServer = new SimpleContextServer(args);
        contextServer.startServer();
    }
	
	/**
     * No-args constructor; loads the settings from jetty.properties on the classpath.
     */
    public SimpleContextServer() {
    	logger.debug("()");
    	
        Properties properties = new Properties();
        try {
            // A missing classpath resource gives a null stream; load then throws, the catch prints
            // it, and the empty properties leave every default in place.
            try (InputStream in = getClass().getResourceAsStream("/"+JETTY_PROPERTIES)) {
                properties.load(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        debug(properties);
        
        if (properties != null) {
            // With empty properties the port still becomes 8080 and contextList an empty list,
            // since each setter falls back when its key is absent.
            populateVariables(properties);
        }
    }

    /**
     * Creates a server configured from jetty.properties in the root directory given as the first argument.
     *
     */
    public SimpleContextServer(String[] args)
    {
    	logger.debug("(args)");
    	logger.debug("args = " + args);
    	logger.debug("args.length = " + args.length);
    	
        if (args.length >= 1) {
        	
        	String rootDir = args[0];
        	logger.debug("rootDir = '" + rootDir + "'");
        	
        	File rootDirFile = new File(rootDir);
        	logger.debug("rootDirFile.exists() " + rootDirFile.exists());
        	
        	// Only logged; a missing root directory just means the config file below is not found.
        	if (rootDirFile.exists()) {
            	logger.debug("Using '" + rootDirFile.getAbsolutePath() + "'");
        	}
        	
            StringBuilder sb = new StringBuilder();
            // Example: a root of "/srv/jetty" on Unix gives "/srv/jetty/jetty.properties".
            sb.append(rootDir)
                .append(File.separator)
                .append(JETTY_PROPERTIES);
            
            File configFile = new File(sb.toString());
            
        	logger.debug("configFile.exists() " + configFile.exists());
            
            // Without the file the defaults remain and contextList stays null.
            if (configFile.exists()) {
                
                Properties properties = new Properties();
                try (FileInputStream in = new FileInputStream(configFile)) {
                    properties.load(in);
                    
                    debug(properties);
                    
                    populateVariables(properties);
                }
                catch (Exception e) {
                    // A file that exists but cannot be read stops construction.
                    throw new RuntimeException(e);
                }
            }
        }
        else {
        	logger.debug("Usage:  java com.calderen.jetty.SimpleContextServer <ROOT_DIR>");
            // Thrown after logging so main ends before any server is built.
            throw new RuntimeException("Usage:  java com.calderen.jetty.SimpleContextServer <ROOT_DIR>");
        }
    }

    /**
     * Logs the properties as one line and in list form, both through masked so the password is
     * hidden.
     */
    private void debug(Properties properties) {
    	logger.debug("debug("+masked(properties)+")");
    	
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	masked(properties).list(pw);
    	
    	logger.debug(sw.toString());
	}

    /**
     * Copy of the given properties with the keystore password hidden, for logging.
     */
    private static Properties masked(Properties properties) {
    	// Without a password key the original object is returned as is; callers here only read it.
    	if (properties == null || !properties.containsKey(KEYSTORE_PASSWORD)) {
    		return properties;
    	}
    	Properties copy = new Properties();
    	// The copy leaves the caller's properties intact for populateVariables.
    	copy.putAll(properties);
    	copy.setProperty(KEYSTORE_PASSWORD, "****");
    	return copy;
    }

	/**
	 * Creates the connector and web application contexts from the populated fields, then starts
	 * the server and blocks until it stops.
	 */
	private void startServer()
    {
    	logger.debug("startServer()");

		try {
			server = new Server();
			
			logger.debug("server = " + server);

	        HttpConfiguration httpConfiguration = new HttpConfiguration();
	        httpConfiguration.setOutputBufferSize(32768);
	        // Keeps the Jetty version out of the Server response header.
	        httpConfiguration.setSendServerVersion(false);

	        // The two numbers are the acceptor and selector thread counts, one of each.
	        ServerConnector httpConnector = new ServerConnector(server, 1, 1,
	                new ConnectionFactory[] { new HttpConnectionFactory(httpConfiguration) });

	        httpConnector.setPort(port);
			// With the default "localhost" only local clients can connect.
			httpConnector.setHost(serverName);
	        // Idle connections close after 30000 ms.
	        httpConnector.setIdleTimeout(30000);
	        
	        server.addConnector(httpConnector);
	        
	        
        	if (contextList != null) {
	        	
	        	String [] context = null;
	        	String contextPath = null;
	        	String warPath = null;
	        	
	            WebAppContext webapp = null;
	            
	            // Sized to the list so each pair fills exactly one slot through index.
	            Handler [] contextHandlers = new Handler[contextList.size()];
	            
	            Iterator<String []> it = contextList.iterator();
	            int index = 0;
	            while (it.hasNext()) {
	            	context = it.next();
	            	
	            	contextPath = context[0];
	            	warPath = context[1];
	            	
	            	logger.debug("contextPath = " + contextPath);
	            	logger.debug("warPath = " + warPath);
	            	
	            	
		            logger.debug(contextPath + " = " + warPath);

		            // Example: "/shop = wars/shop.war" serves that WAR at /shop; the WAR path is
		            // the first argument.
		            webapp = new WebAppContext(warPath, contextPath);
	            	
	                // Server classpath classes are preferred over the WAR's own copies.
	                webapp.setParentLoaderPriority(true);
	                webapp.setLogUrlOnStart(true);

	                contextHandlers[index++] = webapp;
	            }

	            ContextHandlerCollection handlers = new ContextHandlerCollection();

	            handlers.setHandlers(contextHandlers);

	            // The collection routes each request to the context whose path matches it.
	            server.setHandler(handlers);
        	}
        	
	        // Inserts AnnotationConfiguration ahead of JettyWebXmlConfiguration in the server
	        // default list so web applications get annotation scanning; this must precede
	        // server.start(), when contexts read the list.
	        Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(server);
	        classlist.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
	                "org.eclipse.jetty.annotations.AnnotationConfiguration");
	    
	    } catch (Exception e) {
			e.printStackTrace();
		}

        try {
        	logger.debug("this.server.start()");
            // Opens the connector and deploys each context; a port in use throws here.
            server.start();
            
        	logger.debug("this.server.dumpStdErr();");
            // Prints the started component tree to standard error.
            server.dumpStdErr();
            
        	logger.debug("this.server.join()");
            // Blocks the calling thread until the server stops.
            server.join();
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure while starting or running ends the JVM with status 1.
            System.exit(1);
        }
    }
    
    /**
     * Reads the server settings and the context mappings (keys starting with "/") from the properties.
     * @param properties
     */
    private void populateVariables(Properties properties) {
    	
    	// Logged through masked so the password stays out of the log.
    	logger.debug("populateVariables(" + masked(properties) + ")");
        if (properties != null) {
    		// A missing or non-numeric port falls back to 8080 inside setPort.
    		setPort(properties.getProperty(PORT));
        	setServerName(properties.getProperty(SERVER, DEFAULT_SERVER));
    		
        	setSecurePort(properties.getProperty(SECURE_PORT));
    		setKeystoreName(properties.getProperty(KEYSTORE));
    		setKeystorePassword(properties.getProperty(KEYSTORE_PASSWORD));
    		
    		// Keys come back in hash-table order, so contexts are registered in no fixed order.
    		Enumeration enumeration = properties.propertyNames();
    		// A fresh list on each call, so earlier entries do not carry over.
    		this.contextList = new ArrayList<>();
    		
        	String [] context = null;
    		String key = null;
    		String value = null;
    		while (enumeration.hasMoreElements()) {
    			//url-context-path = war-file-path
    			key = (String) enumeration.nextElement();
    			
    			value = properties.getProperty(key);
    			
    			logger.debug(key + " = " + (KEYSTORE_PASSWORD.equals(key) ? "****" : value));
    			
    			// Only keys beginning with "/" become context mappings; the server settings are
    			// skipped.
    			if (key.startsWith("/")) {
	    			context = new String[2];
	    			context[0] = key;
	    			context[1] = value;
	    			
	    			contextList.add(context);
    			}
    		}
    		
    		logger.debug("populateVariables(): this.contextList.size() = " + contextList.size());
    	}
	}

	/**
     * @param port the port used by the server to listen for requests
     */
    public void setPort(int port) {
        logger.debug("setPort("+port+")");
		
        this.port = port;
    }
    

	/**
     * @param portString the port used by the server to listen for requests as a string
     */
    public void setPort(String portString) {
    	logger.debug("setPort('"+portString+"')");
    	
    	try {
        // parseInt throws NumberFormatException for null too, so an absent property also yields
        // 8080.
        this.port = Integer.parseInt(portString);
    	} catch (NumberFormatException nfe) {
    		//ignore it and set it to the default 
    		this.port = DEFAULT_PORT;
    	}
    }
    

	/**
     * @return the port used by the server to listen for requests, or the default if not positive
     */
    public int getPort() {
    	// Example: a stored port of 0 reports 8080.
    	if (port > 0) {
    		return port;
    	}
    	return DEFAULT_PORT;
    }
    
    /**
     * @return the default port used by the server to listen for requests
     */
    public static final int getDefaultPort() {
    	return DEFAULT_PORT;
    }
    
	/**
     * @param serverName the host name the server binds to
     */
    public void setServerName(String serverName) {
    	logger.debug("setServerName('"+serverName+"')");
		
    	this.serverName = serverName;
    }

	/**
     * @return the host name of the server. Default is "localhost"
     */
	public String getServerName() {
		return this.serverName;
	}
    
	/**
     * @param securePortString secure port setting; a value that is not a number leaves it unchanged
     */
    private void setSecurePort(String securePortString) {
    	logger.debug("setSecurePort('" + securePortString + "')");

    	try {
    		// Example: "8443" gives 8443; null or "abc" is logged as an error and the earlier
    		// value, -1 by default, remains.
    		this.securePort = Integer.parseInt(securePortString);
    	} catch (NumberFormatException e) {
    		logger.error(e);
    	}
    }

    
	/**
     * @param keystoreName the classpath name of the keystore
     */
    public void setKeystoreName(String keystoreName) {
    	logger.debug("setKeystoreName('"+keystoreName+"')");

    	this.keystoreName = keystoreName;
    }

    
	/**
     * @param keystorePassword the password of the keystore
     */
    public void setKeystorePassword(String keystorePassword) {
    	// Only a placeholder is logged, never the value.
    	logger.debug("setKeystorePassword(****)");

    	this.keystorePassword = keystorePassword;
    }

	/**
	 * 
	 * @param fileName path of the properties file
	 * @return the properties loaded from the file, empty if it could not be read
	 */
	public static Properties getProperties(String fileName) {
		File file = new File(fileName);
		Properties properties = new Properties();
		
		// FileNotFoundException is caught before IOException because it is a subclass of it; the
		// stream is closed either way.
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// On any read failure the empty Properties object is returned, never null.
		return properties;
	}
}
