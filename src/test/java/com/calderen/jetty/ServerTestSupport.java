package com.calderen.jetty;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts a program as its users do, in a child JVM with the root directory on its classpath, and
 * talks to it over plain sockets on 127.0.0.1.
 */
public class ServerTestSupport {

    static final String KEYSTORE_PASSWORD = "changeit";
    private static final String SERVLET_CLASS = "com/calderen/jetty/CountServlet.class";

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed on return so the child can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs mainClass with rootDir as its argument and java.io.tmpdir pointed at tmpDir, and waits
     * until port accepts connections.
     */
    static Process start(Class<?> mainClass, File rootDir, File tmpDir, int port) throws Exception {
        // Uses the test's own JVM and classpath with rootDir appended, so files in rootDir are
        // also classpath resources of the child.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.io.tmpdir=" + tmpDir, "-cp", System.getProperty("java.class.path") + File.pathSeparator + rootDir,
                mainClass.getName(), rootDir.getPath());
        // Stdout and stderr both go to server.log, which is quoted if startup fails.
        builder.redirectErrorStream(true).redirectOutput(new File(tmpDir, "server.log"));
        Process process = builder.start();
        // Waits at most 600 × 100 ms = 60 s, and stops early if the child exits.
        for (int i = 0; i < 600 && process.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // Kills the child before failing so it cannot hold the port afterwards.
        process.destroyForcibly();
        fail(mainClass.getSimpleName() + " did not start: " + Files.readString(new File(tmpDir, "server.log").toPath()));
        // fail always throws, so this return is never reached.
        return null;
    }

    static void stop(Process process) throws Exception {
        if (process != null) {
            // Waits for the exit so the port and the temporary files are released before the next
            // test.
            process.destroyForcibly().waitFor();
        }
    }

    /** Sends one GET with the given Host header (and cookie, if not null) and returns the whole response. */
    static String get(Socket socket, String host, String path, String cookie) throws Exception {
        // Takes ownership of the given socket and always closes it.
        try (Socket s = socket) {
            OutputStream out = s.getOutputStream();
            // Connection: close makes the server end the stream after one response. Without it,
            // readAllBytes would not return.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n"
                    + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Returns status line, headers and body together, which is what callers match on.
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(int port, String host, String path) throws Exception {
        return get(new Socket("127.0.0.1", port), host, path, null);
    }

    /** Opens a TLS connection that trusts the keystore in rootDir and speaks only the given protocol. */
    static SSLSocket tls(File rootDir, int port, String protocol) throws Exception {
        // The generated keystore serves as the trust store, so its self-signed certificate is
        // trusted directly. No key managers are passed, so the client presents no certificate.
        KeyStore keyStore = KeyStore.getInstance(new File(rootDir, "keystore.p12"), KEYSTORE_PASSWORD.toCharArray());
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        // No endpoint identification is set, so CN=localhost need not match 127.0.0.1.
        SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket("127.0.0.1", port);
        socket.setEnabledProtocols(new String[] { protocol });
        // Handshakes here so a refused protocol surfaces as an SSLException from this method.
        socket.startHandshake();
        return socket;
    }

    static String cookie(String response) {
        // Keeps only JSESSIONID=value, stopping at the first ';' or CR so cookie attributes are
        // dropped.
        Matcher matcher = Pattern.compile("Set-Cookie: (JSESSIONID=[^;\r]+)").matcher(response);
        assertTrue(response, matcher.find());
        return matcher.group(1);
    }

    /** Writes keystore.p12 into rootDir with keytool. */
    static void keystore(File rootDir) throws Exception {
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "jetty", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-keystore", new File(rootDir, "keystore.p12").getPath(), "-storepass", KEYSTORE_PASSWORD,
                "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
        // A nonzero keytool exit fails the test; inheritIO shows its output.
        assertTrue(keytool.waitFor() == 0);
    }

    /** Makes the test web application as a directory and as a war file of the same content. */
    static void webapp(File directory, File war) throws Exception {
        // Reads the compiled CountServlet from the test classpath. Its @WebServlet annotation is
        // the only mapping, since no web.xml is written.
        byte[] servlet = ServerTestSupport.class.getClassLoader().getResourceAsStream(SERVLET_CLASS).readAllBytes();
        File classFile = new File(directory, "WEB-INF/classes/" + SERVLET_CLASS);
        classFile.getParentFile().mkdirs();
        Files.write(classFile.toPath(), servlet);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
            zip.putNextEntry(new ZipEntry("WEB-INF/classes/" + SERVLET_CLASS));
            zip.write(servlet);
            zip.closeEntry();
        }
    }
}
