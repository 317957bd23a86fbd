/*
 * Stand-in for the app's own download server (https://downloads.example/), which can't be had
 * here: a small HTTPS server on port 443 that serves the files under a folder, by path, so that
 * /workspace/m/index.html is the home page and /workspace/android/latest.json the update check's
 * answer. The app keeps its addresses; the JVM's jdk.net.hosts.file (stubs/hosts) points
 * downloads.example at this machine and a trust store holds this server's certificate, which the
 * build makes with keytool at run time.
 *
 * Run: java stubs/DownloadServer.java FOLDER KEYSTORE.p12   (store password changeit)
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadServer {
  public static void main(String[] args) throws Exception {
    Path root = Path.of(args[0]).toAbsolutePath().normalize();
    char[] pass = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args[1])) { ks.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", ex -> {
      Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
      boolean found = file.startsWith(root) && Files.isRegularFile(file);
      byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
      String name = file.toString();
      ex.getResponseHeaders().set("Content-Type", !found ? "text/plain"
          : name.endsWith(".json") ? "application/json" : "text/html; charset=utf-8");
      ex.sendResponseHeaders(found ? 200 : 404, body.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    });
    server.start();
    System.out.println("ready");
  }
}
