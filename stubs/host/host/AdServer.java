/*
 * Stand-in for the ad server that AdSystem names (server1.adsystem.example), an ad service that
 * cannot be had here. It binds to 127.0.0.1; the app reaches it through the JVM's HTTP proxy
 * setting (http.proxyHost/http.proxyPort), and it routes the proxied requests by their path.
 * - POST /UDS/update_hd.php answers cm=ss (session), cm=useInvite and cm=DLC with
 *   JSON&sha1(salt+JSON), the salt being the client's own literal.
 * - GET serves the DLC files under the three mirrors' paths, and the feature image.
 * Its settings, DLC folder and image are in stubs/adserver.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {
    static final String SALT = "HASH_SALT_PLACEHOLDER";
    static final String[] SESSION_KEYS = {"Banner", "Offerwall", "Feature", "FeatureImage", "FeatureText",
            "FeatureLink", "Region", "Refresh", "OfferID", "OfferTime", "DLCV"};

    public final Properties settings = new Properties();
    /** Every form that was posted, oldest first. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final File folder;
    private final File dlc;
    private final HttpServer http;
    private final HashMap<String, Integer> sids = new HashMap<String, Integer>();
    private final HashMap<String, Integer> owed = new HashMap<String, Integer>();
    private long stamp = System.currentTimeMillis();

    public AdServer(File folder, int port) throws IOException {
        this.folder = folder;
        dlc = new File(folder, "dlc");
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
    }

    /** Runs the stand-in in this process on a free port, and points the JVM's HTTP proxy at it. */
    public static AdServer startForApp() throws IOException {
        AdServer server = new AdServer(new File("stubs/adserver"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        return server;
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(new File(args.length > 1 ? args[1] : "stubs/adserver"), Integer.parseInt(args[0]));
        System.out.println("ad server stand-in on 127.0.0.1:" + server.port());
    }

    /** Forgets the requests and reads the settings file again, as shipped. */
    public void reset() throws IOException {
        requests.clear();
        settings.clear();
        InputStream in = new FileInputStream(new File(folder, "adserver.properties"));
        settings.load(in);
        in.close();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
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
            if (inviter != null) owed.put(inviter, owed(inviter) + reward);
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
