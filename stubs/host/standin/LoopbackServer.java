/*
 * Host-side stand-in for the ad, stats, CDN and switch servers: one small loopback HTTP (or
 * HTTPS) server. It serves the files of a folder by request path (query ignored; a "Range:
 * bytes=N-" request gets the rest of the file) and records every request with its body. While a
 * run holds it, a file is sent in two halves with a wait between them, as a slow link would.
 * Runs point the code's host settings at url().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LoopbackServer {

    /** One request as received. */
    public static class Request {
        public final String method, path, query, body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    public final File root;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /** When set, each file's second half waits until this counts down. */
    public volatile CountDownLatch hold;
    private final HttpServer server;
    private SSLContext ssl;

    /** Plain HTTP on a free loopback port. */
    public LoopbackServer(File root) throws Exception {
        this(root, 0, false);
    }

    /** port 0 takes a free one; with https, a certificate for localhost is made by keytool. */
    public LoopbackServer(File root, int port, boolean https) throws Exception {
        this.root = root;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https) {
            ssl = makeSslContext();
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, ending with '/'. */
    public String url() {
        return (ssl != null ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The context that trusts this server's certificate (HTTPS only). */
    public SSLContext sslContext() {
        return ssl;
    }

    /** Writes a file to serve at that path. */
    public File put(String path, byte[] content) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    public List<Request> requestsTo(String path) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            String path = exchange.getRequestURI().getPath();
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body));
            File f = new File(root, path);
            if (!f.isFile()) {
                exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 200 : 404, -1);
                return;
            }
            byte[] content = Files.readAllBytes(f.toPath());
            int from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), content.length);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, content.length - from == 0 ? -1 : content.length - from);
            OutputStream out = exchange.getResponseBody();
            CountDownLatch h = hold;
            int half = h == null ? content.length : from + (content.length - from) / 2;
            out.write(content, from, half - from);
            out.flush();
            if (h != null) {
                h.await();
            }
            out.write(content, half, content.length - half);
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static SSLContext makeSslContext() throws Exception {
        File store = File.createTempFile("loopback", ".p12");
        store.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "loopback", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "loopback", "-keypass", "loopback")
                .redirectErrorStream(true).start();
        readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "loopback".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
}
