/*
 * Checks that MultipleContextServer and SimpleContextServer, each started in a child JVM from a
 * root directory holding jetty.properties, serve the test web application both as a war at /war
 * and as a directory at /dir, and that all three programs' main methods reject an empty argument
 * array with a usage message. Each server test builds its root directory with rootDir, starts the
 * process through ServerTestSupport and stops it in finally, so a failed assertion still ends the
 * child JVM.
 */
package com.calderen.jetty;

import static com.calderen.jetty.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MultipleContextServer and SimpleContextServer with jetty.properties, and the usage error of all
 * three programs.
 */
public class ContextServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes jetty.properties mapping /war and /dir to the test web application, plus extra lines. */
    private File rootDir(int port, String extra) throws Exception {
        // The folder names are fixed, so rootDir can run only once per test; the rule gives every
        // test a new temporary root.
        File rootDir = folder.newFolder("root");
        File webappDir = folder.newFolder("webapp");
        File war = new File(folder.getRoot(), "webapp.war");
        webapp(webappDir, war);
        // The extra text goes last and must end with its own newline; with port 50000 and extra
        // "", the file has four lines: server, port, /war and /dir.
        Files.writeString(new File(rootDir, MultipleContextServer.JETTY_PROPERTIES).toPath(), "server = 127.0.0.1\nport = " + port
                + "\n/war = " + war + "\n/dir = " + webappDir + "\n" + extra);
        return rootDir;
    }

    @Test
    public void multipleContextServerServesMappingsOverHttpAndHttps() throws Exception {
        int port = freePort();
        int securePort = freePort();
        // "keystore.p12" is the file name that keystore(rootDir) writes on the next line.
        File rootDir = rootDir(port, "secure-port = " + securePort + "\nkeystore = keystore.p12\nkeystore-password = " + KEYSTORE_PASSWORD + "\n");
        keystore(rootDir);
        Process process = start(MultipleContextServer.class, rootDir, folder.newFolder("tmp"), port);
        try {
            // Every get opens a new connection without a cookie, so each context starts a new
            // session and answers count=1.
            assertTrue(get(port, "127.0.0.1", "/war/count").contains("count=1"));
            assertTrue(get(port, "127.0.0.1", "/dir/count").contains("count=1"));
            assertTrue(get(tls(rootDir, securePort, "TLSv1.3"), "127.0.0.1", "/war/count", null).contains("count=1"));
        } finally {
            stop(process);
        }
    }

    @Test
    public void simpleContextServerServesMappingsOverHttp() throws Exception {
        int port = freePort();
        Process process = start(SimpleContextServer.class, rootDir(port, ""), folder.newFolder("tmp"), port);
        try {
            assertTrue(get(port, "127.0.0.1", "/war/count").contains("count=1"));
            assertTrue(get(port, "127.0.0.1", "/dir/count").contains("count=1"));
        } finally {
            stop(process);
        }
    }

    /**
     * Both constructors are expected to find a jetty.properties on the test classpath whose port
     * is 8181.
     */
    @Test
    public void noArgumentConstructorsReadJettyPropertiesFromTheClasspath() {
        assertEquals(8181, new MultipleContextServer().getPort());
        assertEquals(8181, new SimpleContextServer().getPort());
    }

    @Test
    public void mainWithoutRootDirectoryThrowsUsage() {
        assertUsage(JettyServer.class, JettyServer::main);
        assertUsage(MultipleContextServer.class, MultipleContextServer::main);
        assertUsage(SimpleContextServer.class, SimpleContextServer::main);
    }

    private static void assertUsage(Class<?> mainClass, Consumer<String[]> main) {
        try {
            // If main returns, fail throws an AssertionError, which is not a RuntimeException, so
            // it passes the catch below and reaches JUnit.
            main.accept(new String[0]);
            fail(mainClass.getName() + " started without a root directory");
        } catch (RuntimeException e) {
            assertEquals("Usage:  java " + mainClass.getName() + " <ROOT_DIR>", e.getMessage());
        }
    }
}
