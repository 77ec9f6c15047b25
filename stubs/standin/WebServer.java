/*
 * A stand-in for the outside web hosts that the app fetches from at its own fixed URLs (the release
 * feed on api.github.com and its asset on github.com, geocoding-api.open-meteo.com, ipapi.co,
 * ipwho.is, api.open-meteo.com, discovery.meethue.com, www.youtube.com's feed, radio.omarchy.org
 * and music.example, cf.nascar.com, api.x.ai, auth.opensky-network.org), for runs on this machine:
 * HTTPS and HTTP on 127.0.0.1 for any host name, each request answered from the files of a
 * directory that the user writes: DIR/<host>/<path> (the query is not part of it; a path that names
 * a directory, such as "/", is answered by its file "index"), 404 where there is no such file. The
 * method does not matter (a POST gets the file too). It prints each request and the file that
 * answered it. Its certificate is made with keytool on each start for the names of DIR's
 * subdirectories (and 127.0.0.1) and kept in -Dkeystore=FILE (default standin-web.p12, password
 * "standin"); the app's JVM trusts it: -Djavax.net.ssl.trustStore=FILE
 * -Djavax.net.ssl.trustStorePassword=standin. The app's host names reach 127.0.0.1 through the
 * JVM's hosts file, which the start command sets (stubs/standin/hosts; -Dhosts=FILE for another).
 * Run: java -cp <classes>:<android-all> standin.WebServer DIR [https port, 443] [http port, 80]
 */
package standin;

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
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class WebServer {
    public final File dir;
    public final File keystore;
    public final HttpsServer https;
    public final HttpServer http;

    public WebServer(File dir, File keystore, int httpsPort, int httpPort) throws Exception {
        this.dir = dir;
        this.keystore = keystore;
        List<String> names = new ArrayList<>();
        File[] hosts = dir.listFiles(File::isDirectory);
        for (int i = 0; hosts != null && i < hosts.length; i++) {
            names.add((hosts[i].getName().matches("[0-9.]+") ? "ip:" : "dns:") + hosts[i].getName());
        }
        names.add("ip:127.0.0.1");
        keystore.delete();
        https = https(keystore, String.join(",", names), httpsPort);
        https.createContext("/", this::handle);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
    }

    /**
     * An HTTPS server on 127.0.0.1 with the key of a PKCS12 key store (password "standin"), which keytool makes first
     * when the file is missing, with a certificate for these subject alternative names (e.g. "dns:a.com,ip:127.0.0.1").
     */
    static HttpsServer https(File keystore, String names, int port) throws Exception {
        if (!keystore.isFile()) {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "standin", "-keyalg", "EC", "-dname", "CN=standin", "-ext", "san=" + names,
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", "standin", "-keypass", "standin").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(keystore), "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    static KeyStore load(File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "standin".toCharArray());
        }
        return store;
    }

    public static void main(String[] args) throws Exception {
        WebServer web = new WebServer(new File(args[0]), new File(System.getProperty("keystore", "standin-web.p12")),
                args.length > 1 ? Integer.parseInt(args[1]) : 443, args.length > 2 ? Integer.parseInt(args[2]) : 80).start();
        System.out.println("web stand-in for the hosts of " + args[0] + " on https://127.0.0.1:" + web.https.getAddress().getPort()
                + " and http://127.0.0.1:" + web.http.getAddress().getPort());
        Thread.currentThread().join();
    }

    public WebServer start() {
        https.start();
        http.start();
        return this;
    }

    public void close() {
        https.stop(0);
        http.stop(0);
    }

    /** A client context that trusts this server's certificate, for an app in this JVM. */
    public SSLContext trusted() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load(keystore));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls;
    }

    void handle(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().normalize().getPath();
        File file = new File(dir, host + path);
        if (file.isDirectory()) file = new File(file, "index");
        boolean found = !path.contains("..") && file.isFile();
        System.out.println("web: " + ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + (found ? file : "404"));
        if (!found) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
