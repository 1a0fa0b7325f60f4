/*
 * Stand-in for the update host and the model host (point saku.updateUrl and saku.modelUrl at
 * url()). It serves the files of one folder from this machine, over HTTP or over HTTPS with a
 * self-signed certificate for 127.0.0.1 made by the JDK's keytool; sslContext() trusts it.
 * pauseMillis delays the response and then slows the body down, 64 KiB at a time, the way a slow
 * network would.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Binds to port 0 so the system picks a free port, which url() reports, and runs serve for each
 * request on a cached thread pool. A path that is not a file, or whose canonical form does not
 * start with the folder's canonical path, gets a 404 with no body. An interrupted pause or a
 * dropped client ends the exchange without an error, and close stops the server at once without
 * waiting for open exchanges.
 */
public final class StaticFileServer implements AutoCloseable {
    private final File folder;
    private final HttpServer server;
    private final SSLContext sslContext;
    public volatile long pauseMillis;

    public StaticFileServer(File folder, boolean https) throws Exception {
        this.folder = folder;
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            sslContext = selfSignedContext();
            HttpsServer secure = HttpsServer.create(address, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = secure;
        } else {
            sslContext = null;
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return (sslContext == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves the server's certificate and trusts it, for clients on this machine. */
    public SSLContext sslContext() {
        return sslContext;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        try {
            Thread.sleep(pauseMillis);
        } catch (InterruptedException e) {
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                out.flush();
                if (pauseMillis > 0) Thread.sleep(pauseMillis);
            }
        } catch (InterruptedException | IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("static-file-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "host",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
            .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }
}
