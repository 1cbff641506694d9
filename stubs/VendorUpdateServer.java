// Stand-in for the vendor's update server (vendor.example), which cannot be had here. JDK only.
// Serves a folder of melbenix-android-<version>.apk files over HTTPS on 127.0.0.1:443:
// /apps_update.php answers the JSON manifest of the newest version, computed from its file, and
// /apps_download.php or /apps_download with file=<name> sends that file; anything else is 404.
// Usage: java stubs/VendorUpdateServer.java FOLDER KEYSTORE.p12 PASSWORD (stubs/run-app does this).

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorUpdateServer {

    private static final Pattern APK_NAME =
            Pattern.compile("melbenix-android-([0-9]+(?:\\.[0-9]+)*)\\.apk");

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(args[1]))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String file = query != null && query.startsWith("file=") ? query.substring(5) : "";
            byte[] body = null;
            if ("/apps_update.php".equals(path)) {
                body = manifest(folder);
            } else if (("/apps_download.php".equals(path) || "/apps_download".equals(path))
                    && APK_NAME.matcher(file).matches()
                    && Files.isRegularFile(folder.resolve(file))) {
                body = Files.readAllBytes(folder.resolve(file));
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Vendor update server stand-in serving " + folder);
    }

    /** The manifest of the newest APK in the folder, or null when it holds none. */
    private static byte[] manifest(Path folder) throws java.io.IOException {
        Optional<Matcher> newest;
        try (Stream<Path> files = Files.list(folder)) {
            newest = files.map(file -> APK_NAME.matcher(file.getFileName().toString()))
                    .filter(Matcher::matches)
                    .max((left, right) -> compareVersions(left.group(1), right.group(1)));
        }
        if (newest.isEmpty()) {
            return null;
        }
        byte[] apk = Files.readAllBytes(folder.resolve(newest.get().group()));
        String sha256;
        try {
            sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        } catch (java.security.NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        return ("{\"version\":\"" + newest.get().group(1) + "\",\"download_url\":\""
                + "https://vendor.example/apps_download.php?file=" + newest.get().group()
                + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + apk.length + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int index = 0; index < Math.max(leftParts.length, rightParts.length); index++) {
            int compared = Long.compare(
                    index < leftParts.length ? Long.parseLong(leftParts[index]) : 0L,
                    index < rightParts.length ? Long.parseLong(rightParts[index]) : 0L);
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }
}
