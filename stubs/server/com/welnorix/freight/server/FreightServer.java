package com.welnorix.freight.server;

/*
 * Stand-in for the app's servers (api/advert/websocket hosts under *.example), which cannot be had.
 * Test side only: a MockWebServer whose dispatcher keeps per-driver state (keyed by X-Access-Token)
 * and answers the endpoints of ../shared/CONTRACTS.md from it. Point the app at it with
 * System.setProperty("freight.server", server.url()).
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class FreightServer implements AutoCloseable {

    // MockWebServer logs every request at INFO; kept quiet so the start's output stays readable.
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        LOG.setLevel(Level.WARNING);
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Boolean> inTransit = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> points = new ConcurrentHashMap<>();   // saveTrajectory
    private final Map<String, JSONArray> tcPoints = new ConcurrentHashMap<>(); // saveAppTrack
    private final Map<String, JSONObject> tiredVoice = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger fileCount = new AtomicInteger();
    private volatile String advert;
    private volatile long bodyDelay;
    private volatile String uploadRefusal;

    public FreightServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request).setBodyDelay(bodyDelay, TimeUnit.MILLISECONDS);
            }
        });
    }

    /** Starts on 127.0.0.1 on a free port. */
    public FreightServer start() throws IOException {
        return start(0);
    }

    public FreightServer start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    /** The base address, e.g. http://127.0.0.1:18080 (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public int port() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        for (WebSocket socket : sockets.values()) socket.close(1001, "server closing");
        server.shutdown();
    }

    public void shutdown() throws IOException {
        close();
    }

    // ---- state that tests and the start set or read ----

    public void setInTransit(String token, boolean value) {
        inTransit.put(token, value);
    }

    /** Points stored by saveTrajectory for that driver (a copy, in arrival order). */
    public JSONArray points(String token) {
        return copy(points.get(token));
    }

    /** Points stored by saveAppTrack for that driver. */
    public JSONArray tcPoints(String token) {
        return copy(tcPoints.get(token));
    }

    public void setTiredVoice(String token, String announcementsSwitch, String message,
                              String silentBroadcastingSwitch) {
        JSONObject bean = new JSONObject(true);
        bean.put("announcementsSwitch", announcementsSwitch);
        bean.put("message", message);
        bean.put("silentBroadcastingSwitch", silentBroadcastingSwitch);
        tiredVoice.put(token, bean);
    }

    /** The AdvertResponse JSON getAdvertising answers; null clears it. */
    public void setAdvert(String advertResponseJson) {
        advert = advertResponseJson;
    }

    /** Holds each answer's body back this long after its headers, as a slow network does. */
    public void setBodyDelay(long millis) {
        bodyDelay = millis;
    }

    /** The message uploads are refused with (success false); null accepts them. */
    public void setUploadRefusal(String message) {
        uploadRefusal = message;
    }

    /** Stores media and returns the address it is served at. */
    public String putFile(String name, byte[] bytes) {
        files.put(name, bytes);
        return url() + "/files/" + name;
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    /** "METHOD /path?query" of every request, in arrival order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Sends text to the user's open websocket; false when that user is not connected. */
    public boolean push(String userId, String text) {
        WebSocket socket = sockets.get(userId);
        return socket != null && socket.send(text);
    }

    public boolean awaitConnected(String userId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!sockets.containsKey(userId)) {
            if (System.currentTimeMillis() >= end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /** Texts other than "ping" that the user's websocket sent. */
    public List<String> received(String userId) {
        List<String> list = received.get(userId);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    // ---- answers ----

    private MockResponse answer(RecordedRequest request) {
        requests.add(request.getMethod() + " " + request.getPath());
        String path = request.getRequestUrl().encodedPath();
        String token = request.getHeader("X-Access-Token");
        token = token == null ? "" : token;
        String type = request.getHeader("Content-Type");
        if ("POST".equals(request.getMethod()) && type != null && type.startsWith("multipart/")) {
            return upload(type, request.getBody().clone().readByteArray());
        }
        switch (path) {
            case "/api-platform/api/driverOrder/collectCheck":
            case "/api-platform/api/driverDispatch/checkGetAppTrack":
                if (token.isEmpty()) return json(false, "no token", "false");
                return json(true, "", String.valueOf(inTransit.getOrDefault(token, false)));
            case "/api-platform/api/driverOrder/saveTrajectory":
                return store(points, token, request.getBody().clone().readUtf8());
            case "/api-platform/api/driverDispatch/saveAppTrack":
                return store(tcPoints, token, request.getBody().clone().readUtf8());
            case "/api-platform/api/driverOrder/tiredVoice":
                JSONObject bean = tiredVoice.get(token);
                return bean == null ? json(false, "no tired voice setting for this driver", null)
                        : json(true, "", bean);
            case "/api-platform/openapi/api/advertising/getAdvertising":
                String body = advert != null ? advert
                        : "{\"code\":200,\"msg\":\"\",\"success\":true,\"data\":null}";
                return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                        .setBody(body);
            case "/vapi/websocket":
                String id = request.getRequestUrl().queryParameter("id");
                return new MockResponse().withWebSocketUpgrade(new Socket(id == null ? "" : id));
            default:
                if (path.startsWith("/files/") && "GET".equals(request.getMethod())) {
                    String name = request.getRequestUrl().pathSegments().get(1);
                    byte[] bytes = files.get(name);
                    if (bytes == null) return json(false, "no such file", null).setResponseCode(404);
                    String mime = URLConnection.guessContentTypeFromName(name);
                    return new MockResponse().setHeader("Content-Type",
                            mime == null ? "application/octet-stream" : mime).setBody(new Buffer().write(bytes));
                }
                return json(false, "no such endpoint: " + path, null).setResponseCode(404);
        }
    }

    private MockResponse store(Map<String, JSONArray> store, String token, String body) {
        if (token.isEmpty()) return json(false, "no token", null);
        JSONArray array;
        try {
            array = JSON.parseArray(body);
        } catch (RuntimeException e) {
            return json(false, "body is not a JSON array", null);
        }
        if (array == null || array.isEmpty()) return json(false, "no points", null);
        JSONArray list = store.computeIfAbsent(token, k -> new JSONArray());
        synchronized (list) {
            list.addAll(array);
        }
        return json(true, "saved " + array.size() + " points", null);
    }

    private MockResponse upload(String contentType, byte[] body) {
        if (uploadRefusal != null) return json(false, uploadRefusal, null);
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return json(false, "no multipart boundary", null);
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + m.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            Matcher disposition = Pattern.compile("(?i)content-disposition:[^\r\n]*").matcher(headers);
            if (!disposition.find() || !disposition.group().contains("name=\"file\"")) continue;
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition.group());
            String name = fileName.find() && !fileName.group(1).isEmpty() ? fileName.group(1) : "upload";
            name = name.replaceAll("[^A-Za-z0-9._-]", "_");
            if (files.containsKey(name)) name = fileCount.incrementAndGet() + "-" + name;
            int end = part.endsWith("\r\n") ? part.length() - 2 : part.length();
            files.put(name, part.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1));
            return json(true, "", url() + "/files/" + name);
        }
        return json(false, "no multipart part named file", null);
    }

    private static MockResponse json(boolean success, String message, Object data) {
        JSONObject object = new JSONObject(true);
        object.put("success", success);
        object.put("message", message);
        object.put("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(JSON.toJSONString(object, SerializerFeature.WriteMapNullValue));
    }

    private static JSONArray copy(JSONArray array) {
        if (array == null) return new JSONArray();
        synchronized (array) {
            return new JSONArray(new ArrayList<>(array));
        }
    }

    private class Socket extends WebSocketListener {
        private final String userId;

        Socket(String userId) {
            this.userId = userId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.put(userId, webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // The socket the user last spoke on is theirs: an abandoned earlier one may open after it.
            sockets.put(userId, webSocket);
            if ("ping".equals(text)) {
                webSocket.send("pong");
                return;
            }
            received.computeIfAbsent(userId, k -> Collections.synchronizedList(new ArrayList<>())).add(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(userId, webSocket);
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(userId, webSocket);
        }
    }
}
