// Stand-in for the paired desktop computer's receiver: the HTTP endpoints that the app calls, on the
// JDK's HTTP server, storing what it receives in a folder (see README.md). Run it alone with
//   java stubs/host/java/com/brivanix/zapyasyncai/stubs/DesktopReceiver.java
// and the settings -Ddesktop.port (7700), -Ddesktop.folder (received), -Ddesktop.token (token),
// -Ddesktop.computerId (desktop-1).
package com.brivanix.zapyasyncai.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DesktopReceiver {
    private final File folder;
    private final String token;
    private final String computerId;
    private final HttpServer server;
    /** Chunked uploads by fileId: the chunks in so far, and the first chunk's fields. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Background transfers by transferId, once registered. */
    private final Map<String, Map<String, String>> transfers = new ConcurrentHashMap<>();
    /** The files held, by the clientId that they came with. */
    private final Map<String, File> clients = new ConcurrentHashMap<>();
    /** Run once, if set, before the next register request is answered, so a test can hold the answer. */
    public volatile Runnable beforeRegisterAnswer;

    private static final class Session {
        final Map<Integer, byte[]> chunks = new TreeMap<>();
        final Map<String, String> fields = new HashMap<>();
        int totalChunks;
    }

    public DesktopReceiver(int port, File folder, String token, String computerId) throws IOException {
        this.folder = folder;
        this.token = token;
        this.computerId = computerId;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/status", exchange -> answer(exchange, 200,
                "{\"status\":\"ok\",\"computerId\":\"" + computerId + "\"}"));
        server.createContext("/api/sync/upload-chunk", this::uploadChunk);
        server.createContext("/api/sync/upload-chunk/finalize", this::finalizeUpload);
        server.createContext("/api/sync/background/v1/register", this::register);
        server.createContext("/api/sync/background/v1/upload/", this::upload);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        DesktopReceiver receiver = new DesktopReceiver(
                Integer.getInteger("desktop.port", 7700),
                new File(System.getProperty("desktop.folder", "received")),
                System.getProperty("desktop.token", "token"),
                System.getProperty("desktop.computerId", "desktop-1"));
        receiver.start();
        System.out.println("Desktop receiver on " + receiver.address());
    }

    public DesktopReceiver start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base address, such as http://127.0.0.1:7700. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void uploadChunk(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            answer(exchange, 400, "{\"error\":\"Expected a multipart form\"}");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        byte[] chunk = parseForm(body, boundary.group(1), fields);
        String fileId = fields.get("fileId");
        if (fileId == null || chunk == null || fields.get("chunkIndex") == null) {
            answer(exchange, 400, "{\"error\":\"Missing fileId, chunkIndex or chunk\"}");
            return;
        }
        String clientId = fields.get("clientId");
        if (clientId != null && clients.containsKey(clientId)) {
            answer(exchange, 200, "{\"complete\":true,\"alreadyExists\":true}");
            return;
        }
        Session session = sessions.computeIfAbsent(fileId, id -> new Session());
        String result;
        synchronized (session) {
            session.fields.putAll(fields);
            session.totalChunks = Integer.parseInt(fields.get("totalChunks"));
            session.chunks.put(Integer.parseInt(fields.get("chunkIndex")), chunk);
            result = session.chunks.size() < session.totalChunks
                    ? "{\"complete\":false,\"received\":" + session.chunks.size() + "}"
                    : complete(fileId, session);
        }
        answer(exchange, 200, result);
    }

    private void finalizeUpload(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String fileId = field(body, "fileId");
        Session session = fileId == null ? null : sessions.get(fileId);
        if (session == null) {
            answer(exchange, 404, "{\"error\":\"Unknown upload\"}");
            return;
        }
        synchronized (session) {
            StringBuilder missing = new StringBuilder();
            int total = Integer.parseInt(field(body, "totalChunks"));
            for (int index = 0; index < total; index++) {
                if (session.chunks.containsKey(index)) continue;
                missing.append(missing.length() == 0 ? "" : ",").append(index);
            }
            if (missing.length() > 0) {
                answer(exchange, 409, "{\"error\":{\"code\":\"UPLOAD_INCOMPLETE\",\"retryable\":true,"
                        + "\"sessionPreserved\":true,\"missingChunkIndexes\":[" + missing + "]}}");
                return;
            }
            answer(exchange, 200, complete(fileId, session));
        }
    }

    /** Joins the chunks into the folder, unless a file with the same bytes is held already. */
    private String complete(String fileId, Session session) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] chunk : session.chunks.values()) bytes.write(chunk);
        sessions.remove(fileId);
        File held = holding(bytes.toByteArray());
        boolean exists = held != null;
        if (!exists) held = store(session.fields.get("filename"), bytes.toByteArray());
        String clientId = session.fields.get("clientId");
        if (clientId != null) clients.put(clientId, held);
        return "{\"complete\":true,\"alreadyExists\":" + exists + ",\"filename\":\""
                + held.getName().replace("\"", "\\\"") + "\"}";
    }

    private void register(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String clientId = field(body, "clientId");
        String filename = field(body, "filename");
        String size = field(body, "sizeBytes");
        Runnable hold = beforeRegisterAnswer;
        beforeRegisterAnswer = null;
        if (hold != null) hold.run();
        if (clientId == null || filename == null || size == null) {
            answer(exchange, 400, "{\"error\":\"Missing clientId, filename or sizeBytes\"}");
            return;
        }
        if (clients.containsKey(clientId)) {
            answer(exchange, 200, "{\"complete\":true,\"alreadyExists\":true}");
            return;
        }
        String transferId = UUID.randomUUID().toString();
        transfers.put(transferId, Map.of("clientId", clientId, "filename", filename, "sizeBytes", size));
        answer(exchange, 200, "{\"complete\":false,\"transferId\":\"" + transferId + "\"}");
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        String path = exchange.getRequestURI().getPath();
        Map<String, String> transfer = transfers.get(path.substring(path.lastIndexOf('/') + 1));
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (transfer == null) {
            answer(exchange, 404, "{\"error\":\"Unknown transfer\"}");
            return;
        }
        if (bytes.length != Long.parseLong(transfer.get("sizeBytes"))) {
            answer(exchange, 400, "{\"error\":\"Size mismatch\"}");
            return;
        }
        File held = holding(bytes);
        boolean exists = held != null;
        if (!exists) held = store(transfer.get("filename"), bytes);
        clients.put(transfer.get("clientId"), held);
        transfers.remove(path.substring(path.lastIndexOf('/') + 1));
        answer(exchange, 200, "{\"complete\":true,\"alreadyExists\":" + exists + "}");
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (token.equals(exchange.getRequestHeaders().getFirst("x-zapya-token"))) return true;
        exchange.getRequestBody().readAllBytes();
        answer(exchange, 401, "{\"error\":\"Invalid pairing token\"}");
        return false;
    }

    private File holding(byte[] bytes) throws IOException {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) return null;
        String hash = sha256(bytes);
        for (File file : files) {
            if (file.length() == bytes.length && hash.equals(sha256(Files.readAllBytes(file.toPath())))) {
                return file;
            }
        }
        return null;
    }

    private File store(String filename, byte[] bytes) throws IOException {
        String name = new File(filename == null || filename.isEmpty() ? "file" : filename).getName();
        File file = new File(folder, name);
        for (int copy = 2; file.exists(); copy++) {
            int dot = name.lastIndexOf('.');
            file = new File(folder, dot > 0
                    ? name.substring(0, dot) + " (" + copy + ")" + name.substring(dot)
                    : name + " (" + copy + ")");
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder text = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                text.append(String.format("%02x", value & 0xff));
            }
            return text.toString();
        } catch (java.security.NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** A string or number field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name)
                + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+))").matcher(json);
        if (!matcher.find()) return null;
        return matcher.group(1) != null
                ? matcher.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\")
                : matcher.group(2);
    }

    /** Reads a multipart form: its text fields go into fields; gives the "chunk" file's bytes. */
    private static byte[] parseForm(byte[] body, String boundary, Map<String, String> fields) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        byte[] chunk = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) {
                    if (name.group(1).equals("chunk")) chunk = content;
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
        return chunk;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
