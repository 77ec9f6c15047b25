package com.dorravio.home;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.WebServer;

/**
 * The web stand-in of a test: the app's fixed hosts (127.0.0.1 through the test JVM's hosts file) answered over HTTPS
 * from the given files, pairs of "host/path" and a String or File; this JVM trusts its certificate until close.
 */
final class WebStandIn implements AutoCloseable {
    final File dir;
    final WebServer server;
    final SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();

    WebStandIn(Object... files) throws Exception {
        dir = Files.createTempDirectory("web").toFile();
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(dir, (String) files[i]);
            file.getParentFile().mkdirs();
            if (files[i + 1] instanceof File) Files.copy(((File) files[i + 1]).toPath(), file.toPath());
            else Files.write(file.toPath(), ((String) files[i + 1]).getBytes(StandardCharsets.UTF_8));
        }
        server = new WebServer(dir, new File(dir, "web.p12"), 443, 0).start();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trusted().getSocketFactory());
    }

    @Override
    public void close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(before);
        server.close();
    }
}
