// Stand-in for the maker's update server (https://app.update-server.example:9801), which can't be had here.
// It answers /get/version with the version, description and APK file that it is started with, and serves
// that file's bytes at the apk_file URL. It also stands in for the customer web site's home page (home_url):
// / answers a small HTML page. It speaks HTTPS with the key and certificate of a PKCS12 key store
// (password "update-server"; stubs/servers makes it). Run:
// java stubs/UpdateServer.java <version> <description> <apk file> <key store>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static final int PORT = 9801;

    public static void main(String[] args) throws Exception {
        int version = Integer.parseInt(args[0]);
        String description = args[1];
        Path apk = Path.of(args[2]);
        String apkPath = "/apk/" + apk.getFileName();
        String answer = "{\"ret\":0,\"result\":{\"version\":" + version
                + ",\"apk_file\":" + quote("https://app.update-server.example:" + PORT + apkPath)
                + ",\"description\":" + quote(description) + "}}";

        char[] password = "update-server".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[3]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/get/version", exchange -> send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8)));
        server.createContext(apkPath, exchange -> send(exchange, 200, Files.readAllBytes(apk)));
        byte[] home = "<html><head><meta charset=\"utf-8\"></head><body><h1>客户首页</h1></body></html>"
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            boolean isHome = exchange.getRequestURI().getPath().equals("/");
            send(exchange, isHome ? 200 : 404, isHome ? home : new byte[0]);
        });
        server.start();
        System.out.println("update server on port " + PORT + ": " + answer);
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
