/*
 * AdServerStub: a stand-in for the SytaLia ad server, for the tests and the README example. It is no part
 * of the SDK. The real server (BusinessConstants.HOST_AD()) can't be had, so this small HTTP server on
 * 127.0.0.1 plays its part; the system property sytalia.host points the SDK at baseUrl().
 *
 *   GET /v1/ad?app_id=..&ad_unit_id=..&ad_type=..  400 when app_id or ad_unit_id is missing; 204 when there
 *       is no stubs/data/<ad_unit_id>.json; else that JSON with every "{host}" replaced by baseUrl(),
 *       encrypted as CipherUtil decrypts it (AES/ECB/PKCS5Padding, key "RESPONSE_KEY_PLACEHOLDER");
 *       the body is the raw ciphertext.
 *   GET /www/<file>          stubs/www/<file> (the materials the payloads name), 404 when missing
 *   GET /v1/tracking...      200, empty body (the trackers)
 *   GET /redirect?to=<url>   302 to the url-decoded "to"
 *   GET /fail                500
 * Every request is recorded ("path?query", raw) with its User-Agent. Files are read relative to the
 * working directory (the project root), or to the folder that the system property sytalia.stub.dir names.
 */
package com.sytalia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AdServerStub {

    public static final String RESPONSE_KEY = "RESPONSE_KEY_PLACEHOLDER";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_.-]+");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final File wwwDir;
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private volatile String lastUserAgent;

    private AdServerStub(HttpServer server, ExecutorService executor, File root) {
        this.server = server;
        this.executor = executor;
        this.dataDir = new File(root, "data");
        this.wwwDir = new File(root, "www");
    }

    /** Starts a stand-in on 127.0.0.1 at a free port. */
    public static AdServerStub start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ad-server-stub");
                t.setDaemon(true);
                return t;
            }
        });
        final AdServerStub stub = new AdServerStub(server, executor,
                new File(System.getProperty("sytalia.stub.dir", "stubs")));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stub.handle(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    /** "http://127.0.0.1:PORT" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request so far, in order, each "path?query" (or "path" without a query). */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public void clearRequests() {
        requests.clear();
    }

    /** The User-Agent header of the last request (null when it had none). */
    public String lastUserAgent() {
        return lastUserAgent;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        requests.add(query == null ? path : path + "?" + query);
        try {
            Map<String, String> params = parseQuery(query);
            if (path.equals("/v1/ad")) {
                serveAd(exchange, params);
            } else if (path.startsWith("/v1/tracking")) {
                send(exchange, 200, null, new byte[0]);
            } else if (path.startsWith("/www/")) {
                serveFile(exchange, path.substring("/www/".length()));
            } else if (path.equals("/redirect") && params.containsKey("to")) {
                exchange.getResponseHeaders().set("Location", params.get("to"));
                send(exchange, 302, null, new byte[0]);
            } else if (path.equals("/fail")) {
                send(exchange, 500, "text/plain", "stub failure".getBytes(UTF8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        } finally {
            exchange.close();
        }
    }

    private void serveAd(HttpExchange exchange, Map<String, String> params) throws Exception {
        String appId = params.get("app_id");
        String unitId = params.get("ad_unit_id");
        if (appId == null || appId.isEmpty() || unitId == null || unitId.isEmpty()) {
            send(exchange, 400, "text/plain", "app_id and ad_unit_id are required".getBytes(UTF8));
            return;
        }
        String adType = params.get("ad_type");
        exchange.getResponseHeaders().set("X-Stub-Ad-Type", adType == null ? "" : adType);
        File file = new File(dataDir, unitId + ".json");
        if (!SAFE_NAME.matcher(unitId).matches() || !file.isFile()) {
            send(exchange, 204, null, null);
            return;
        }
        String json = new String(Files.readAllBytes(file.toPath()), UTF8).replace("{host}", baseUrl());
        send(exchange, 200, "application/octet-stream", encrypt(json));
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(wwwDir, name);
        if (!SAFE_NAME.matcher(name).matches() || name.startsWith(".") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    /** The payload as the SDK's CipherUtil.decrypt(data, RESPONSE_KEY) reads it. */
    public static byte[] encrypt(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(RESPONSE_KEY.getBytes(UTF8), "AES"));
        return cipher.doFinal(json.getBytes(UTF8));
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!params.containsKey(key)) {
                params.put(key, value);
            }
        }
        return params;
    }

    /** Runs a stand-in by hand (from the project root) until it is killed; prints its base URL. */
    public static void main(String[] args) throws Exception {
        AdServerStub stub = start();
        System.out.println(stub.baseUrl());
        Thread.sleep(Long.MAX_VALUE);
    }
}
