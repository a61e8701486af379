/*
 * Provides helpers shared by the tests: a per-run Ed25519 key pair that signs data and publishes
 * its public key, hex SHA-256, a loopback HTTP server that logs every request, zip writing,
 * polling with a deadline, running work on the Swing event thread, and a component search. Tests
 * count the requests that Http records to tell fetched files from reused ones.
 */
package dev.talraren.launcher.desktop;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

/** Loopback HTTP server, test signing key, files and Swing look-ups shared by the tests. */
final class TestSupport {
    /**
     * A new key pair is generated in each JVM, so signatures verify only against publicKey() from
     * the same run.
     */
    static final KeyPair KEYS;

    static {
        try {
            KEYS = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception error) {
            // A static initialiser cannot throw checked exceptions, so a failure is wrapped and
            // the class then fails to load.
            throw new ExceptionInInitializerError(error);
        }
    }

    private TestSupport() {
    }

    static String publicKey() {
        // Standard Base64 of the public key's X.509 encoding, which is the form the tests pass to
        // ProfileManifestClient.
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    static byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KEYS.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    static String sha256(byte[] data) throws Exception {
        // Lowercase hex, 64 characters, which matches the hash form that manifest validation
        // accepts.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** A server on 127.0.0.1 that records each request line it gets. */
    static final class Http implements AutoCloseable {
        final HttpServer server;
        /**
         * The list is synchronized because handlers add to it on pool threads while tests read it
         * from the test thread.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());

        Http() throws IOException {
            // Port 0 lets the system pick a free port, and uri() reads that port back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A cached pool keeps a slow handler from blocking other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        Http on(String path, HttpHandler handler) {
            // The request is logged before the handler runs, so it is counted even if the handler
            // throws; try (exchange) closes the exchange afterwards.
            server.createContext(path, exchange -> {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                try (exchange) {
                    handler.handle(exchange);
                }
            });
            return this;
        }

        Http reply(String path, int status, String body) {
            return on(path, exchange -> send(exchange, status, body.getBytes(StandardCharsets.UTF_8)));
        }

        URI uri(String path) {
            return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
        }

        @Override
        public void close() {
            // A delay of zero stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For HttpExchange, -1 means no body, while 0 would mean chunked, so an empty body is sent
        // with no content and any other body with its exact length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /**
     * Entries are written in the map's iteration order.
     */
    static void zip(Path archive, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(archive))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue());
                output.closeEntry();
            }
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds; fail then throws, which ends the calling test.
        for (long deadline = System.nanoTime() + 20_000_000_000L; System.nanoTime() < deadline; ) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * invokeAndWait blocks until the task has run on the event thread. Any Exception the task
     * throws is carried back and rethrown on the caller's thread.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception failure) {
                error.set(failure);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** All components of a type under a window, in layout order. */
    static <T extends Component> List<T> find(Window window, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(window, type, found);
        return found;
    }

    /**
     * Walks depth-first, adding each parent before its children in getComponents order, starting
     * with the window itself.
     */
    private static <T extends Component> void collect(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, type, found);
            }
        }
    }
}
