/*
 * Stand-in for the ad service's ad server and log server (not rebuilt here): one small JDK-only
 * server, HTTPS on 8187 and plain HTTP on 80, that answers the requests MadClient sends from the
 * data in ads.properties, serves the images of img/ and records every request it receives. The
 * runs map the code's host names to this machine (stubs/hosts) and trust its certificate, which
 * keytool makes in the build (javax.net.ssl.keyStore and trustStore, see pom.xml).
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public final class AdServer {
    private static final String DIR = "stubs/adserver/";
    private static final String IMG_URL = "https://ad-dist.example:8187/img/";
    private static final String VIDEO_URL = "https://ad-dist.example:8187/video/";

    private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private static Properties data;
    private static HttpServer https;
    private static HttpServer http;

    private AdServer() {
    }

    /** Starts both ports, once; the data is read again at each start. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (https != null) {
            return;
        }
        data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(DIR + "ads.properties"))) {
            data.load(in);
        }
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(8187), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        http = HttpServer.create(new InetSocketAddress(80), 0);
        https = secure;
        for (HttpServer server : Arrays.asList(https, http)) {
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            server.start();
        }
    }

    /** Closes both ports, so that a connection is refused until the next start. */
    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            https = null;
        }
    }

    /** Each request received so far, as "METHOD /path body". */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));

        byte[] answer;
        if (path.startsWith("/img/")) {
            Path file = Paths.get(DIR + "img", path.substring("/img/".length()));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            answer = Files.readAllBytes(file);
        } else {
            // /ad_req_1 and /video_ad get their ads; every log POST gets a plain success.
            String text = "{\"ResCode\":\"0\"}";
            if (path.equals("/ad_req_1") || path.equals("/video_ad")) {
                text = ads(field(body, "AppID"), field(body, "ADType"), path.equals("/video_ad"));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            answer = text.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String ads(String appId, String adType, boolean isVideo) {
        List<String> apps = Arrays.asList(data.getProperty("apps", "").split("\\s*,\\s*"));
        if (!apps.contains(appId)) {
            return "{\"ResCode\":\"1001\"}";
        }
        String value = data.getProperty(appId + "." + adType);
        if (value == null) {
            return "{\"ResCode\":\"1002\"}";
        }
        if (value.startsWith("!")) {
            return value.substring(1);
        }
        if (isVideo) {
            String[] v = value.split("\\|");
            return "{\"ResCode\":\"0\",\"ADID\":" + quote(v[0]) + ",\"CURL\":" + quote(IMG_URL + v[1])
                    + ",\"TURL\":" + quote(v[2]) + ",\"VURL\":" + quote(VIDEO_URL + v[3]) + ",\"mvt\":" + quote(v[4]) + "}";
        }
        StringBuilder list = new StringBuilder();
        for (String ad : value.split(";")) {
            if (ad.trim().isEmpty()) {
                continue;
            }
            String[] a = ad.trim().split("\\|");
            list.append(list.length() == 0 ? "" : ",")
                    .append("{\"ADID\":").append(quote(a[0])).append(",\"CURL\":").append(quote(IMG_URL + a[1]))
                    .append(",\"TURL\":").append(quote(a[2])).append(",\"interval\":").append(quote(a[3])).append("}");
        }
        return "{\"ResCode\":\"0\",\"ADInfoList\":[" + list + "]}";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String quote(String value) {
        return "\"" + value.trim() + "\"";
    }
}
