/*
 * Tests UrlUtils's static download and post methods against an HTTP or HTTPS server on localhost.
 * serve binds one handler for every path, starts the server and returns its base URL; /form
 * records what arrived as a single string in received. stopServer runs after each test, stopping
 * the last server and clearing the session cookies, which UrlUtils keeps statically and would
 * otherwise carry into the next test. The HTTPS servers present one key entry chosen by alias.
 */
package escort.client.emulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The URL utilities against a server on localhost. The test trust store (certhost.p12) is the
 * platform's, set by the build before the JVM starts.
 */
public class UrlUtilsTest {
    /**
     * Non-ASCII letters make a charset mismatch visible: 20 characters, but 22 bytes in UTF-8, as
     * ü and ß take two each.
     */
    private static final String BODY = "Grüße aus dem Server";

    /**
     * Holds at most 10 recorded requests.
     */
    private final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
        UrlUtils.setSessionCookies(null);
    }

    @Test
    public void downloadTextGivesTheBodyAndNullWhenEmpty() throws Exception {
        String url = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0), "http");

        assertEquals(BODY, UrlUtils.downloadText(url + "/text"));
        // /empty answers 200 with no body, which downloadText turns into null.
        assertNull(UrlUtils.downloadText(url + "/empty"));
    }

    @Test
    public void downloadFileWritesTheBodyAndDeletesTheFileOnFailure() throws Exception {
        String url = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0), "http");
        File file = File.createTempFile("download", ".txt");
        file.deleteOnExit();

        byte[] body = BODY.getBytes("UTF-8");
        // The return value is the byte count, 22 here, not the character count.
        assertEquals(body.length, UrlUtils.downloadFile(url + "/text", file));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // A 404 fails the download and removes the partly written file.
        assertThrows(IOException.class, () -> UrlUtils.downloadFile(url + "/missing", file));
        assertFalse(file.exists());
    }

    @Test
    public void submitPostSendsTheFormWithTheSessionCookiesAndFailsOnAnErrorStatus() throws Exception {
        String url = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0), "http");
        // Tab-separated cookies come out as "a=1; b=2" in the Cookie header; the double tab yields
        // one separator.
        UrlUtils.setSessionCookies("a=1\t\tb=2");

        // Alternating names and values; the unpaired trailing "odd" is dropped, and every pair,
        // the last included, ends with '&'.
        UrlUtils.submitPost(url + "/form", new String[] {"name", "Jürgen & Co", "page", "1", "odd"});

        // Method, Content-Type, Cookie and body joined by "; "; ü becomes %C3%BC, spaces +, and &
        // %26.
        assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8; a=1; b=2; "
            + "name=J%C3%BCrgen+%26+Co&page=1&", received.poll(5, TimeUnit.SECONDS));

        assertThrows(IOException.class, () -> UrlUtils.submitPost(url + "/missing", new String[] {"name", "x"}));
    }

    @Test
    public void httpsTrustsOnlyKnownCertificateSubjects() throws Exception {
        String url = serve(httpsServer("trusted"), "https");
        assertEquals(BODY, UrlUtils.downloadText(url + "/text"));
        // Stopped here because serve replaces the field and stopServer stops only the newest
        // server.
        server.stop(0);

        String strangerUrl = serve(httpsServer("stranger"), "https");
        assertThrows(SSLHandshakeException.class, () -> UrlUtils.downloadText(strangerUrl + "/text"));
    }

    /**
     * Serves /text, /empty and /form (which records the request); anything else is 404.
     */
    private String serve(HttpServer httpServer, String scheme) {
        server = httpServer;
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            int status = 200;
            if (path.equals("/text"))
                body = BODY.getBytes("UTF-8");
            else if (path.equals("/form"))
                received.add(exchange.getRequestMethod() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "; "
                    + exchange.getRequestHeaders().getFirst("Cookie") + "; "
                    + new String(readAll(exchange.getRequestBody()), "UTF-8"));
            else if (!path.equals("/empty"))
                status = 404;
            // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Bound to port 0, so the real port is read back from the server.
        return scheme + "://localhost:" + server.getAddress().getPort();
    }

    /**
     * An HTTPS server with the one key of the test key store under the alias
     */
    private static HttpsServer httpsServer(String alias) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/resources/certhost.p12")) {
            keyStore.load(in, password);
        }
        // A fresh store holding only the alias's entry, so the server has just that key to
        // present.
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(null, password);
        serverKeys.setEntry(alias, keyStore.getEntry(alias, new KeyStore.PasswordProtection(password)),
            new KeyStore.PasswordProtection(password));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverKeys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave the platform defaults in place.
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        return httpsServer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
