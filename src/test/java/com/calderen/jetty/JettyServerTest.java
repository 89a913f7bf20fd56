/*
 * Runs one JettyServer child JVM for the whole class, configured by a jetty.json with two web
 * applications, two redirect contexts, a ResourceHandler, a ContextHandler and an HTTPS port, and
 * checks each of them over raw sockets. startServer fills the static fields, and every test reads
 * them and sends its requests to that shared process. No test depends on another's state, because
 * each request without a cookie starts a new session.
 */
package com.calderen.jetty;

import static com.calderen.jetty.ServerTestSupport.*;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import javax.net.ssl.SSLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts JettyServer once with a jetty.json that holds a context of each kind and HTTPS.
 */
public class JettyServerTest {

    /**
     * A class rule, so the files, the web application and tmpDir last until stopServer has ended
     * the process.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File    rootDir;
    private static File    tmpDir;
    private static int     port;
    private static int     securePort;
    /**
     * It stays null if startServer fails before start returns, and stop skips null.
     */
    private static Process process;

    @BeforeClass
    public static void startServer() throws Exception {
        rootDir = folder.newFolder("root");
        tmpDir = folder.newFolder("tmp");
        File files = folder.newFolder("files");
        Files.writeString(new File(files, "a.txt").toPath(), "text of a");
        Files.writeString(new File(files, "index.html").toPath(), "welcome page");
        // sub has no index.html, so a request for /files/sub/ has to produce a directory listing.
        new File(files, "sub").mkdir();
        Files.writeString(new File(files, "sub/listed.txt").toPath(), "listed");
        File webappDir = folder.newFolder("webapp");
        File war = new File(folder.getRoot(), "webapp.war");
        webapp(webappDir, war);
        keystore(rootDir);
        port = freePort();
        securePort = freePort();
        // The JSON is written with single quotes and turned into double quotes on write. The port
        // is a number and the secure port is a string.
        String json = "{'server': '127.0.0.1', 'port': " + port + ", 'secure-port': '" + securePort + "',"
                + " 'keystore': 'keystore.p12', 'keystore-password': '" + KEYSTORE_PASSWORD + "',"
                + " 'ssl-include-protocols': ['TLSv1.2'], 'contexts': ["
                + "{'context-path': '/war', 'webapp-path': '" + war + "', 'virtual-hosts': []},"
                + "{'context-path': '/dir', 'webapp-path': '" + webappDir + "', 'virtual-hosts': ['127.0.0.1']},"
                + "{'context-path': '/old', 'handler-type': 'MovedContextHandler', 'new-context-url': '/war',"
                + " 'permanent': true, 'discard-query': true, 'virtual-hosts': []},"
                + "{'context-path': '/temp', 'handler-type': 'MovedContextHandler', 'new-context-url': '/war',"
                + " 'permanent': false, 'virtual-hosts': []},"
                + "{'context-path': '/files', 'handler-type': 'ResourceHandler', 'resource-base': '" + files + "', 'virtual-hosts': []},"
                + "{'context-path': '/ctx', 'handler-type': 'ContextHandler', 'resource-base': '" + files + "', 'virtual-hosts': ['127.0.0.1']}]}";
        // replace changes every apostrophe, so no inserted path or value may contain one.
        Files.writeString(new File(rootDir, JettyServer.JETTY_JSON).toPath(), json.replace('\'', '"'));
        // start waits only for the plain port; the secure port gets no check until the HTTPS test
        // connects.
        process = start(JettyServer.class, rootDir, tmpDir, port);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        stop(process);
    }

    @Test
    public void webApplicationsServeAnnotatedServletWithSessionsInFiles() throws Exception {
        for (String path : new String[] { "/war/count", "/dir/count" }) {
            String first = get(port, "127.0.0.1", path);
            assertTrue(first, first.startsWith("HTTP/1.1 200") && first.contains("count=1"));
            // The second request goes over a new socket and carries only the JSESSIONID cookie
            // from the first response, so count=2 shows that the session lives on the server.
            String second = get(new Socket("127.0.0.1", port), "127.0.0.1", path, cookie(first));
            assertTrue(second, second.contains("count=2"));
        }
        // java.io.tmpdir of the child JVM is tmpDir, and the test expects session files in this
        // subdirectory.
        File storeDir = new File(tmpDir, "jetty-session-store");
        // list() returns null while the directory does not exist, so the loop polls for up to 50 ×
        // 100 ms = 5 s until a file appears.
        for (int i = 0; i < 50 && !(storeDir.list() != null && storeDir.list().length > 0); i++) {
            Thread.sleep(100);
        }
        assertTrue("no session file in " + storeDir, storeDir.list().length > 0);
    }

    @Test
    public void virtualHostsLimitAWebApplication() throws Exception {
        assertTrue(get(port, "127.0.0.1", "/dir/count").startsWith("HTTP/1.1 200"));
        assertTrue(get(port, "localhost", "/dir/count").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void movedContextHandlerRedirectsOnlyItsPath() throws Exception {
        // /old is permanent with discard-query, so /old/x?y=1 is expected to become 301 to /war/x
        // with the query dropped, built on the Host header localhost.
        String moved = get(port, "localhost", "/old/x?y=1");
        assertTrue(moved, moved.startsWith("HTTP/1.1 301"));
        assertTrue(moved, moved.contains("Location: http://localhost/war/x\r\n"));
        // /temp has permanent false, so a 302 is expected, and a path outside every context gets
        // 404.
        assertTrue(get(port, "localhost", "/temp/x").startsWith("HTTP/1.1 302"));
        assertTrue(get(port, "localhost", "/anything").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void resourceHandlerServesFilesWelcomeFileAndListing() throws Exception {
        // The response holds status line and headers, and the request's Connection: close makes
        // the body its last part, so endsWith checks the body.
        assertTrue(get(port, "localhost", "/files/a.txt").endsWith("text of a"));
        // The directory path /files/ is expected to answer with index.html as its welcome page.
        assertTrue(get(port, "localhost", "/files/").endsWith("welcome page"));
        String listing = get(port, "localhost", "/files/sub/");
        assertTrue(listing, listing.startsWith("HTTP/1.1 200") && listing.contains("listed.txt"));
    }

    @Test
    public void contextHandlerServesItsResourceBaseToItsHostsOnly() throws Exception {
        assertTrue(get(port, "127.0.0.1", "/ctx/a.txt").endsWith("text of a"));
        assertTrue(get(port, "127.0.0.1", "/ctx/").endsWith("welcome page"));
        assertTrue(get(port, "localhost", "/ctx/a.txt").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void httpsAnswersOnSecurePortWithIncludedProtocolsOnly() throws Exception {
        String response = get(tls(rootDir, securePort, "TLSv1.2"), "127.0.0.1", "/war/count", null);
        assertTrue(response, response.contains("count=1"));
        try {
            // tls performs the handshake itself, so a refused TLSv1.3 handshake throws
            // SSLException before close; close runs only if the handshake succeeds.
            tls(rootDir, securePort, "TLSv1.3").close();
            fail("a TLSv1.3 handshake was accepted");
        } catch (SSLException expected) {
        }
    }
}
