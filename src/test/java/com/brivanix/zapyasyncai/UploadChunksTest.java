/*
 * Runs the MediaStore plugin's uploadChunks against a DesktopReceiver on a free local port, or
 * against a small HttpServer whose first answer the test scripts. Media files are written before
 * launch. upload builds the options: a content URI whose id is picked from the file name, the
 * chunk URL and the filename, on top of extra JSON. The tests cover a chunked upload with progress
 * events and a repeat that is skipped, HEIC passthrough, and a wrong token. They also cover a
 * cancel mid-upload, a 503 with Retry-After, a 409 listing missing chunks, and an unreachable
 * host.
 */
package com.brivanix.zapyasyncai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivanix.zapyasyncai.start.AppDriver;
import com.brivanix.zapyasyncai.stubs.DesktopReceiver;
import com.brivanix.zapyasyncai.stubs.MediaStoreStandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadChunksTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] photo = new byte[10_000];
    private DesktopReceiver desktop;
    private File received;
    private AppDriver app;

    @Before
    public void launch() throws Exception {
        // The fixed seed 7 gives the photo the same 10 000 bytes on every run.
        new Random(7).nextBytes(photo);
        File camera = folder.newFolder("media", "Camera");
        Files.write(new File(camera, "p.jpg").toPath(), photo);
        // 3 000 000 zero bytes give 3000 chunks of 1000 bytes, which leaves time to cancel
        // mid-upload.
        Files.write(new File(camera, "big.mp4").toPath(), new byte[3_000_000]);
        Files.write(new File(camera, "h.heic").toPath(), new byte[] {9, 9, 9, 9});
        System.setProperty(MediaStoreStandIn.FOLDER_PROPERTY, camera.getParent());
        received = folder.newFolder("desktop");
        // Port 0 lets the system pick a free port. t is the token this desktop accepts, as the 401
        // for a wrong token below shows.
        desktop = new DesktopReceiver(0, received, "t", "desk-1").start();
        app = AppDriver.launch(null);
    }

    @After
    public void stop() {
        desktop.stop();
    }

    private JSONObject upload(String name, String url, String extra) throws Exception {
        // Maps each file name to the provider id the test expects for it, and routes .mp4 files to
        // the video collection.
        String id = name.equals("big.mp4") ? "1" : name.equals("h.heic") ? "2" : "3";
        String collection = name.endsWith(".mp4") ? "video" : "images";
        return new JSONObject(extra).put("uri", "content://media/external/" + collection + "/media/" + id)
                .put("url", url).put("filename", name);
    }

    private JSONObject call(JSONObject options) throws Exception {
        return app.call("MediaStore", "uploadChunks", options);
    }

    @Test
    public void uploadsAFileInChunksToTheDesktopOnce() throws Exception {
        String url = desktop.address() + "/api/sync/upload-chunk";
        JSONObject done = call(upload("p.jpg", url,
                "{\"token\":\"t\",\"mimeType\":\"image/jpeg\",\"fileSize\":10000,\"chunkSize\":3000}"));
        assertTrue(done.getJSONObject("data").getBoolean("complete"));
        assertEquals(10_000, done.getJSONObject("data").getLong("uploadedBytes"));
        assertEquals(4, app.events("uploadProgress").size());
        assertArrayEquals(photo, Files.readAllBytes(new File(received, "p.jpg").toPath()));

        // The same file sent again is answered with alreadyExists instead of being uploaded a
        // second time.
        JSONObject again = call(upload("p.jpg", url, "{\"token\":\"t\",\"chunkSize\":3000}"));
        assertTrue(again.getJSONObject("data").getBoolean("alreadyExists"));

        // HEIC bytes that the host cannot decode are sent as they are.
        call(upload("h.heic", url, "{\"token\":\"t\",\"mimeType\":\"image/heic\",\"heicSyncMode\":\"on\"}"));
        assertTrue(new File(received, "h.heic").exists());

        // A wrong token surfaces the desktop's HTTP 401 and its message inside the rejection.
        JSONObject refused = call(upload("p.jpg", url, "{\"token\":\"wrong\"}"));
        assertFalse(refused.getBoolean("success"));
        assertEquals("Upload failed: HTTP 401 from server: Invalid pairing token",
                refused.getJSONObject("error").getString("message"));
        // A call without a uri is rejected before anything is sent.
        JSONObject missing = call(new JSONObject().put("url", url));
        assertEquals("uri and url are required", missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void cancelStopsAnUploadInProgress() throws Exception {
        String url = desktop.address() + "/api/sync/upload-chunk";
        // wait false returns at once and leaves the call running, and lastCallbackId names it for
        // the later await.
        app.run(new JSONObject().put("pluginId", "MediaStore").put("methodName", "uploadChunks")
                .put("options", upload("big.mp4", url, "{\"token\":\"t\",\"chunkSize\":1000}"))
                .put("wait", false));
        String upload = app.lastCallbackId;
        long until = System.currentTimeMillis() + 20_000;
        // Polls in 20 ms steps until three progress events have arrived or 20 s have passed, so
        // the cancel lands mid-upload.
        while (app.events("uploadProgress").size() < 3 && System.currentTimeMillis() < until) {
            app.run(new JSONObject().put("waitMs", 20));
        }
        app.call("MediaStore", "cancelUpload", new JSONObject());
        JSONObject answer = app.await(upload, 30_000);
        assertEquals("Cancelled", answer.getJSONObject("error").getString("message"));
        // A cancelled upload leaves no big.mp4 on the desktop.
        assertFalse(new File(received, "big.mp4").exists());
    }

    /** A desktop of the test's own that answers the first chunk post as given. */
    private String desktopAnswering(int status, String header, String body, List<String> seen)
            throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String path = exchange.getRequestURI().getPath();
            // Pulls the chunkIndex multipart field out of the body. If the pattern does not match,
            // replaceAll returns the whole body unchanged.
            String index = request.replaceAll("(?s).*name=\"chunkIndex\"\r\n\r\n(\\d+).*", "$1");
            seen.add(path.endsWith("finalize") ? "finalize" : index);
            // Only the first request gets the scripted status, header and body; every later
            // request gets 200 with complete true.
            boolean first = seen.size() == 1;
            byte[] answer = (first ? body : "{\"complete\":true}").getBytes(StandardCharsets.UTF_8);
            if (first && header != null) exchange.getResponseHeaders().set("Retry-After", header);
            exchange.sendResponseHeaders(first ? status : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/sync/upload-chunk";
    }

    @Test
    public void waitsOutABusyDesktopBeforeSendingAgain() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // The desktop answers 503 with Retry-After 1, yet the plugin must report 5 seconds and
        // wait at least 5000 ms before resending.
        String url = desktopAnswering(503, "1", "", seen);
        long start = System.currentTimeMillis();
        // chunkSize 20 000 exceeds the 10 000-byte file, so the whole file goes as chunk 0, which
        // is sent twice.
        JSONObject done = call(upload("p.jpg", url, "{\"chunkSize\":20000}"));
        assertTrue(done.getJSONObject("data").getBoolean("complete"));
        assertEquals(List.of("0", "0"), seen);
        assertEquals(5, app.events("uploadBackpressure").get(0).getInt("waitSeconds"));
        assertTrue(System.currentTimeMillis() - start >= 5_000);
    }

    @Test
    public void resendsExactlyTheMissingChunksAndFinalizes() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // With 4000-byte chunks the file has chunks 0, 1 and 2, and the 409 lists 2, 0, 2 as
        // missing.
        String url = desktopAnswering(409, null, "{\"error\":{\"code\":\"UPLOAD_INCOMPLETE\","
                + "\"retryable\":true,\"sessionPreserved\":true,\"missingChunkIndexes\":[2,0,2]}}", seen);
        JSONObject done = call(upload("p.jpg", url, "{\"chunkSize\":4000,\"batchId\":\"b1\"}"));
        assertTrue(done.getJSONObject("data").getBoolean("complete"));
        // The first post, chunk 0, draws the 409. Then chunks 0 and 2 go once each, with the
        // duplicate dropped, then a finalize post, then chunks 1 and 2.
        assertEquals(List.of("0", "0", "2", "finalize", "1", "2"), seen);
    }

    @Test
    public void aNetworkFailureIsTriedThreeTimesThenRejected() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port with no listener, so every
        // connection attempt is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        long start = System.currentTimeMillis();
        JSONObject failed = call(upload("p.jpg", "http://127.0.0.1:" + closedPort + "/api/sync/upload-chunk", "{}"));
        assertTrue(failed.getJSONObject("error").getString("message").startsWith("Upload failed"));
        long elapsed = System.currentTimeMillis() - start;
        // The three tries and the waits between them must take at least 6 s and under 9 s in all.
        assertTrue(elapsed >= 6_000 && elapsed < 9_000);
    }
}
