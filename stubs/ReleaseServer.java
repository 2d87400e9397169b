/*
 * Stand-in for the release server release-server.example, which can't be had here. It serves the
 * files of one folder under https://release-server.example/downloads/ on this machine's port 443,
 * so whatever manifest and APK are put in that folder are what the app gets. A setting points the
 * name at this machine: a hosts file (-Djdk.net.hosts.file) and a trust store holding its
 * certificate (both made by prepare.sh). It runs in its own JVM, with no build:
 *     java stubs/ReleaseServer.java FOLDER KEYSTORE PASSWORD
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReleaseServer {

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/downloads/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/downloads/".length())).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The length is sent as Content-Length.
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
            }
            exchange.close();
        });
        server.start();
        System.out.println("release-server.example stand-in serves " + folder);
    }
}
