/*
 * Tests the static HTTP helpers of HttpClientHelper against a local echo server that answers with
 * JSON describing each request it got, so each test checks method, query, content type, body,
 * headers or Basic credentials by reading fields of that reply. startServer runs once before every
 * test, and its shared url is the base for all of them except the HTTPS test, which starts its own
 * server with a freshly generated self-signed key. The /text context gives a reply that is not
 * JSON, for the text and failure cases.
 */
package org.jalvelio.commons.httpclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.HttpPost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.EchoServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class HttpClientHelperTest {

    /**
     * The 'ü' makes this 23 characters but 24 bytes in UTF-8, so getAsString passes only if it
     * decodes the reply as UTF-8; being non-JSON, it also makes get() return null.
     */
    private static final String TEXT = "plain text, not JSON: ü";

    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url reads the bound port back afterwards.
        server = EchoServer.start(0);
        // HttpServer sends a request to the context with the longest matching path prefix, so
        // /text wins over the echo handler's "/".
        server.createContext("/text", exchange -> {
            byte[] reply = TEXT.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            // The length must be the byte count, 24, not TEXT.length(), 23, or the body would be
            // cut short.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        url = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void getSendsParametersInTheQuery() {
        // The echo server decodes query values as UTF-8, so "café" returns intact only if the
        // helper percent-encodes it in UTF-8.
        JsonNode reply = HttpClientHelper.get(url + "/items", Map.of("q", "café", "page", "2"));
        assertEquals("GET", reply.get("method").asText());
        assertEquals("café", reply.at("/query/q").asText());
        assertEquals("2", reply.at("/query/page").asText());
    }

    @Test
    void getAsStringReturnsTheTextAsSent() {
        assertEquals(TEXT, HttpClientHelper.getAsString(url + "/text"));
    }

    @Test
    void postSendsParametersInTheQueryAsJson() {
        // Without a body the expected Content-Type carries no charset, unlike the body variant
        // below.
        JsonNode reply = HttpClientHelper.post(url + "/items", Map.of("id", "7"));
        assertEquals("POST", reply.get("method").asText());
        assertEquals("7", reply.at("/query/id").asText());
        assertEquals("application/json", reply.get("contentType").asText());
    }

    @Test
    void postSendsTheJsonBodyInUtf8() {
        String body = "{\"name\":\"Zoë\"}";
        JsonNode reply = HttpClientHelper.post(url + "/items", Map.of(), body);
        assertEquals(body, reply.get("body").asText());
        assertEquals("application/json;charset=UTF-8", reply.get("contentType").asText());
    }

    @Test
    void post2SendsAUtf8Form() {
        JsonNode reply = HttpClientHelper.post2(url + "/form", Map.of("name", "José Ñ"));
        // é is UTF-8 C3 A9 and Ñ is C3 91, each escaped as %XX, while the space becomes "+".
        assertEquals("name=Jos%C3%A9+%C3%91", reply.get("body").asText());
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", reply.get("contentType").asText());
    }

    /**
     * The echo server answers /secure paths with 401 and a Basic challenge until an Authorization
     * header arrives, so user and password appear in the reply only when the helper sends the
     * given credentials.
     */
    @Test
    void userPasswordCallsSendCredentialsAfterTheChallenge() throws Exception {
        assertCredentials(HttpClientHelper.get(url + "/secure/a", Map.of("q", "1"), "ann", "s3cret"));
        // The parameter map is null here, so this post variant must accept null.
        assertCredentials(HttpClientHelper.post(url + "/secure/b", null, "{}", "ann", "s3cret"));
        // getAsString returns the raw reply text, so it is parsed before checking.
        assertCredentials(new ObjectMapper().readTree(HttpClientHelper.getAsString(url + "/secure/c", "ann", "s3cret")));
    }

    @Test
    void callerBuiltRequestKeepsItsOwnHeader() throws Exception {
        HttpPost httpPost = HttpClientHelper.createPost(HttpClientHelper.createUriBuilder(url + "/built", Map.of("k", "v")),
                HttpClientHelper.createStringEntity("<ping/>"));
        httpPost.setHeader("X-Caller", "test");
        JsonNode reply = new ObjectMapper().readTree(HttpClientHelper.executeRequestAsString(httpPost));
        // The server's Headers store names with only the first letter upper-case, so "X-Caller" is
        // echoed as "X-caller".
        assertEquals("test", reply.at("/headers/X-caller").asText());
        assertEquals("v", reply.at("/query/k").asText());
        assertEquals("<ping/>", reply.get("body").asText());
    }

    @Test
    void failuresGiveNull() throws Exception {
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // these calls fail to connect and must give null.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(HttpClientHelper.get("http://localhost:" + closedPort + "/"));
        assertNull(HttpClientHelper.getAsString("http://localhost:" + closedPort + "/", "ann", "s3cret"));
        // The server answers, but the text cannot be parsed as JSON, so get must still give null.
        assertNull(HttpClientHelper.get(url + "/text"));
    }

    @Test
    void userPasswordCallsAcceptASelfSignedHttpsServer() throws Exception {
        File keyStore = new File("target/self-signed.p12");
        // keytool refuses to add an alias that already exists, so any earlier store is removed
        // first.
        keyStore.delete();
        // The keytool of the running JDK makes a one-day RSA key whose CN matches the host name in
        // the URL.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; the server only needs its key.
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // The same echo handler is used, so /secure/tls also demands Basic credentials.
        httpsServer.createContext("/", new EchoServer());
        httpsServer.start();
        try {
            String httpsUrl = "https://localhost:" + httpsServer.getAddress().getPort() + "/secure/tls";
            assertCredentials(new ObjectMapper().readTree(HttpClientHelper.getAsString(httpsUrl, "ann", "s3cret")));
            // The plain getAsString must return null against this server.
            assertNull(HttpClientHelper.getAsString(httpsUrl));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            httpsServer.stop(0);
        }
    }

    /**
     * The echo server puts these two fields into the reply only when it decoded a Basic
     * Authorization header.
     */
    private static void assertCredentials(JsonNode reply) {
        assertEquals("ann", reply.get("user").asText());
        assertEquals("s3cret", reply.get("password").asText());
    }
}
