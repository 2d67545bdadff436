/*
 * Stand-in for the ad server that AdSystem names (server1.adsystem.example), an ad service that
 * cannot be had here. It serves HTTPS on 127.0.0.1 with a key and certificate for that name that
 * the JDK's keytool makes at each start. The app reaches it through the JVM's HTTPS proxy setting
 * (https.proxyHost/https.proxyPort): the stand-in's own proxy port answers CONNECT and joins the
 * client to the HTTPS port. startForApp also makes the JVM trust the certificate.
 * - POST /UDS/update_hd.php answers cm=ss (session), cm=useInvite and cm=DLC with
 *   JSON&sha1(salt+JSON), the salt being the client's own literal.
 * - GET serves the DLC files under the three mirrors' paths, and the feature image.
 * Its settings, DLC folder and image are in stubs/adserver.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {
    static final String SALT = "HASH_SALT_PLACEHOLDER";
    static final String HOST = "server1.adsystem.example";
    static final String PASSWORD = "stand-in";
    static final String[] SESSION_KEYS = {"Banner", "Offerwall", "Feature", "FeatureImage", "FeatureText",
            "FeatureLink", "Region", "Refresh", "OfferID", "OfferUID", "OfferTime", "DLCV"};

    public final Properties settings = new Properties();
    /** Every form that was posted, oldest first. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final File folder;
    private final File dlc;
    private final HttpsServer http;
    private final ServerSocket proxy;
    /** Trusts the stand-in's certificate alone. */
    private final SSLContext clients;
    private final HashMap<String, Integer> sids = new HashMap<String, Integer>();
    private final HashMap<String, Integer> owed = new HashMap<String, Integer>();
    private long stamp = System.currentTimeMillis();

    public AdServer(File folder, int port) throws IOException, GeneralSecurityException, InterruptedException {
        this.folder = folder;
        dlc = new File(folder, "dlc");
        reset();
        KeyStore keys = makeKey();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("adserver", keys.getCertificate("adserver"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        clients = SSLContext.getInstance("TLS");
        clients.init(null, trustManagers.getTrustManagers(), null);

        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/UDS/update_hd.php"))
                        answer(exchange, 200, sign(reply(form(exchange))).getBytes(StandardCharsets.UTF_8));
                    else
                        serveFile(exchange);
                } catch (JSONException e) {
                    answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        http.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    /**
     * Runs the stand-in in this process on a free port, points the JVM's HTTPS proxy at it, and
     * makes HTTPS connections trust its certificate.
     */
    public static AdServer startForApp() throws Exception {
        AdServer server = new AdServer(new File("stubs/adserver"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clients.getSocketFactory());
        return server;
    }

    public static void main(String[] args) throws Exception {
        AdServer server = new AdServer(new File(args.length > 1 ? args[1] : "stubs/adserver"), Integer.parseInt(args[0]));
        System.out.println("ad server stand-in: HTTPS proxy (CONNECT) on 127.0.0.1:" + server.port());
    }

    /** A new RSA key with a certificate for HOST, made by the JDK's keytool. */
    private static KeyStore makeKey() throws IOException, GeneralSecurityException, InterruptedException {
        File file = File.createTempFile("adserver", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "adserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", PASSWORD)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        keys.load(in, PASSWORD.toCharArray());
        in.close();
        file.delete();
        return keys;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads a CONNECT request's head, answers it, then passes the bytes both ways. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // the head ends with an empty line
            for (int newlines = 0, b; newlines < 2 && (b = in.read()) >= 0;)
                newlines = b == '\n' ? newlines + 1 : b == '\r' ? newlines : 0;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                }
            });
            server.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
        }
    }

    /** Forgets the requests and reads the settings file again, as shipped. */
    public void reset() throws IOException {
        requests.clear();
        settings.clear();
        InputStream in = new FileInputStream(new File(folder, "adserver.properties"));
        settings.load(in);
        in.close();
    }

    /** The proxy port. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        http.stop(0);
    }

    /** The session id of a device, given at its first session. */
    public synchronized int sid(String did) {
        if (!sids.containsKey(did)) sids.put(did, 1000 + sids.size());
        return sids.get(did);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        HashMap<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private synchronized String reply(Map<String, String> form) throws JSONException, IOException {
        requests.add(form);
        String did = String.valueOf(form.get("did"));
        JSONObject json = new JSONObject();
        json.put("Stamp", ++stamp);
        String command = String.valueOf(form.get("cm"));
        if (command.equals("useInvite")) {
            String inviter = null;
            for (Map.Entry<String, Integer> device : sids.entrySet())
                if (device.getValue().toString().equals(form.get("code")) && !device.getKey().equals(did))
                    inviter = device.getKey();
            int reward = inviter == null ? 0 : Integer.parseInt(settings.getProperty("InviteReward", "0"));
            if (inviter != null) {
                owed.put(inviter, owed(inviter) + reward);
                owed.put(did, owed(did) + reward);
            }
            json.put("inviteResponce", 1);
            json.put("error", inviter == null ? 1 : 0);
            json.put("msg", inviter == null ? "Unknown invite code" : "Invite accepted");
            json.put("Points", reward);
        } else if (command.equals("DLC")) {
            json.put("dataResponce", 1);
            json.put("DLCV", settings.getProperty("DLCV", "0"));
            File[] subfolders = dlc.listFiles();
            for (int i = 0; subfolders != null && i < subfolders.length; i++)
                for (File file : subfolders[i].listFiles())
                    json.put(file.getName(), Long.toHexString(crc(file)) + "#" + subfolders[i].getName());
        } else {
            json.put("SID", sid(did));
            int spend = 0;
            try {
                spend = Integer.parseInt(form.get("spend"));
            } catch (NumberFormatException e) {
            }
            owed.put(did, Math.max(0, owed(did) - spend));
            json.put("Points", owed(did));
            for (String key : SESSION_KEYS)
                if (settings.getProperty(key, "").length() > 0) json.put(key, settings.getProperty(key));
            String mirror = Base64.getEncoder().encodeToString(settings.getProperty("DLC", "").getBytes(StandardCharsets.UTF_8));
            json.put("DLC1", mirror);
            json.put("DLC2", mirror);
        }
        return json.toString();
    }

    private int owed(String did) {
        Integer points = owed.get(did);
        return points == null ? 0 : points;
    }

    public static String sign(String json) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            StringBuilder hash = new StringBuilder();
            for (byte b : sha1.digest((SALT + json).getBytes(StandardCharsets.UTF_8)))
                hash.append(String.format("%02x", b & 0xff));
            return json + "&" + hash;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static long crc(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return crc.getValue();
    }

    /** The mirrors /UDS/dlc/ and /DLC/ hold the DLC folder; other names are files beside the settings. */
    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = null;
        if (path.startsWith("/UDS/dlc/")) file = new File(dlc, path.substring("/UDS/dlc/".length()));
        else if (path.startsWith("/DLC/")) file = new File(dlc, path.substring("/DLC/".length()));
        else if (path.startsWith("/UDS/")) file = new File(folder, path.substring("/UDS/".length()));
        if (file == null || path.contains("..") || !file.isFile() || file.getName().endsWith(".properties"))
            answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        else
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
