/*
 * Stand-in for the app's backend, which is gone: the PHP scripts under the placeholder hosts
 * (api.example, images.example, sms-host.example, upload-server.example, push-host.example, ...).
 * A small server on the JDK's com.sun.net.httpserver, HTTP on 127.0.0.1:80 and HTTPS on
 * 127.0.0.1:443 (certificate in stub.p12, password "stubpass", naming every host of the file
 * `hosts`). State lives in memory (Store), seeded from seed.txt; the scripts are answered by Api.
 * Tests call StubServer.ensureStarted(); `main` runs it on its own.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final String PASSWORD = "stubpass";
    // JVM-wide marks: Robolectric loads this class once per sandbox class loader, so a static
    // field is not enough; System properties are shared by all of them.
    private static final String STARTED = "stubserver.started";
    private static final String RESEED = "stubserver.reseed";
    private static final String STOP = "stubserver.stop";

    private StubServer() {
    }

    /**
     * Starts the server once per JVM with a fresh seed; later calls (any sandbox) do nothing.
     * While another process holds the ports (another test run), it waits for them, up to 10
     * minutes: a server of another process would not hold this run's state nor reset it.
     */
    public static synchronized void ensureStarted() {
        if (System.getProperty(STARTED) != null) return;
        for (long end = System.currentTimeMillis() + 600000L; ; ) {
            try {
                start(dir());
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("ports 80/443 stay taken", e);
                System.err.println("server stand-in: ports 80/443 taken by another process, waiting");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            } catch (Exception e) {
                throw new IllegalStateException("server stand-in did not start", e);
            }
        }
    }

    /** Puts the running server's state back to the seed. */
    public static void reset() {
        Object r = System.getProperties().get(RESEED);
        if (r instanceof Runnable) ((Runnable) r).run();
    }

    /** Stops the running server and frees the ports. */
    public static synchronized void stop() {
        Object r = System.getProperties().get(STOP);
        if (r instanceof Runnable) ((Runnable) r).run();
        System.getProperties().remove(STOP);
        System.getProperties().remove(RESEED);
        System.clearProperty(STARTED);
    }

    static File dir() {
        String d = System.getProperty("stubserver.dir");
        if (d != null) return new File(d);
        String ts = System.getProperty("javax.net.ssl.trustStore");
        if (ts != null && new File(ts).getName().equals("stub.p12")) return new File(ts).getParentFile();
        return new File("stubs/server");
    }

    static void start(File dir) throws Exception {
        Store store = new Store(new File(dir, "seed.txt"));
        Api api = new Api(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "stub.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException e) {
            http.stop(0);
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", api);
            s.createContext("/feedback/", new ForumEndpoints());
            s.setExecutor(pool);
            s.start();
        }
        System.setProperty(STARTED, "1");
        System.getProperties().put(RESEED, (Runnable) store::reseed);
        System.getProperties().put(STOP, (Runnable) () -> {
            http.stop(0);
            https.stop(0);
            pool.shutdownNow();
        });
    }

    /** Runs the server until the process ends (for curl checks and the start command). */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? new File(args[0]) : dir());
        System.out.println("server stand-in on 127.0.0.1:80 and :443");
    }
}
