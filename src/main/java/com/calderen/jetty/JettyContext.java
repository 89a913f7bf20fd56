/*
 * Holds the settings for one served context as plain mutable fields. JettyServer.populateVariables
 * fills one instance from each entry of the JSON "contexts" array, and startServer reads it back
 * to build the matching Jetty handler. Setters log at debug level and store their argument
 * unchanged, with no validation. The virtual host list starts null and is created lazily by
 * addVirtualHost, so callers must check getVirtualHostList for null before calling
 * getVirtualHosts.
 */
package com.calderen.jetty;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JettyContext {

    private static final Logger logger = LogManager.getLogger();

    /**
     * All three stay null until set; a null handlerType makes startServer build a web application
     * from webappPath.
     */
    private String          contextPath           = null;
    private String          webappPath            = null;
    private String          handlerType           = null;

    /**
     * These four settings matter only for the "MovedContextHandler" type, the only case in which
     * populateVariables reads them and startServer applies them. The booleans default to false
     * when their keys are absent.
     */
    private String          newContextUrl         = null;
    private String          resourceBase          = null;
    private boolean         permanent             = false;
    private boolean         discardPathInfo       = false;
    private boolean         discardQuery          = false;

    /**
     * Stays null until a host is added or a list is set, including when a context's
     * "virtual-hosts" array is empty.
     */
    private List<String>    virtualHostList;

    /**
     * Constructor
     */
    public JettyContext() {
        logger.debug("()");
    }

    /**
     * Constructor
     * 
     * @param contextPath
     * @param webappPath
     */
    public JettyContext(String contextPath, String webappPath) {
        // Every other field keeps its default, so handler type, resource base and virtual hosts
        // still need their setters.
        logger.debug("("+contextPath+", "+webappPath+")");
        this.contextPath = contextPath;
        this.webappPath  = webappPath;
    }
    
    public void setContextPath(String contextPath) {
        logger.debug("setContextPath("+contextPath+")");
        this.contextPath = contextPath;
    }
    
    public String getContextPath() {
        return this.contextPath;
    }
    
    public void setWebappPath(String webappPath) {
        logger.debug("setWebappPath("+webappPath+")");
        this.webappPath = webappPath;
    }
    
    public String getWebappPath() {
        return this.webappPath;
    }

    public void setHandlerType(String handlerType) {
        logger.debug("setHandlerType("+handlerType+")");
        this.handlerType = handlerType;
    }

    public String getHandlerType() {
        return this.handlerType;
    }

    public void setNewContextUrl(String newContextUrl) {
        logger.debug("setNewContextUrl("+newContextUrl+")");
        this.newContextUrl = newContextUrl;
    }

    public String getNewContextUrl() {
        return this.newContextUrl;
    }

    public void setResourceBase(String resourceBase) {
        logger.debug("setResourceBase("+resourceBase+")");
        this.resourceBase = resourceBase;
    }

    public String getResourceBase() {
        return this.resourceBase;
    }

    public void setPermanent(boolean permanent) {
        logger.debug("setPermanent('"+permanent+"')");
        this.permanent = permanent;
    }

    public boolean getPermanent() {
        return this.permanent;
    }

    public void setDiscardPathInfo(boolean discardPathInfo) {
        logger.debug("setDiscardPathInfo('"+discardPathInfo+"')");
        this.discardPathInfo = discardPathInfo;
    }

    public boolean getDiscardPathInfo() {
        return this.discardPathInfo;
    }

    public void setDiscardQuery(boolean discardQuery) {
        logger.debug("setDiscardQuery('"+discardQuery+"')");
        this.discardQuery = discardQuery;
    }

    public boolean getDiscardQuery() {
        return this.discardQuery;
    }

    /**
     * Stores the given list itself rather than a copy, so later addVirtualHost calls append to the
     * caller's list.
     */
    public void setVirtualHostList(List<String> virtualHostList) {
        logger.debug("setVirtualHostList('"+virtualHostList+"')");
        this.virtualHostList = virtualHostList;
    }

    public List<String> getVirtualHostList() {
        return this.virtualHostList;
    }

    /**
     * Requires a non-null list: with no host ever added this throws NullPointerException, which is
     * why startServer checks getVirtualHostList first.
     */
    public String[] getVirtualHosts() {
        return this.virtualHostList.toArray(new String[this.virtualHostList.size()]);
    }

    /**
     * Creates the list on the first call and then appends, keeping insertion order and any
     * duplicates.
     */
    public void addVirtualHost(String virtualHost) {
        logger.debug("addVirtualHost('"+virtualHost+"')");
        if (this.virtualHostList == null) {
            this.virtualHostList = new ArrayList<String>();
        }
        this.virtualHostList.add(virtualHost);
    }

}
