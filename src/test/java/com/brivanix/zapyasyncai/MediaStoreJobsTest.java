/*
 * Exercises the MediaStore plugin's listing, change tracking and scan rules against media files
 * written under a temporary folder. That folder's path goes to the provider through a system
 * property before launch. The media helper calls one plugin method and returns its data. Tests
 * cover permission gating and counting or listing filtered by bucket and media type. They also
 * cover a per-desktop change journal with tokens, acknowledgements and scope checks. The last test
 * covers scans overtaken mid-query by an invalidation or by a second scan, using the hooks in
 * HookedMediaStore.
 */
package com.brivanix.zapyasyncai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.brivanix.zapyasyncai.start.AppDriver;
import com.brivanix.zapyasyncai.stubs.MediaStoreStandIn;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver app;
    private ContentResolver resolver;

    @Before
    public void startOnTwoBuckets() throws Exception {
        // Two buckets named by folder: Camera holds one image and one video, and Screenshots holds
        // one image, three files in all.
        File camera = folder.newFolder("media", "Camera");
        File screens = folder.newFolder("media", "Screenshots");
        Files.write(new File(camera, "a.jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(camera, "clip.mp4").toPath(), new byte[] {4, 5, 6, 7});
        Files.write(new File(screens, "s.png").toPath(), new byte[] {8, 9});
        // The property points at the media folder, the parent of both bucket folders, so each
        // subfolder becomes a bucket such as Camera.
        System.setProperty(MediaStoreStandIn.FOLDER_PROPERTY, camera.getParent());
        app = AppDriver.launch(null);
        resolver = app.activity.getContentResolver();
    }

    /**
     * Throws a JSONException if the answer carries no data, so steps that expect an error call
     * app.call directly.
     */
    private JSONObject media(String method, String options) throws Exception {
        return app.call("MediaStore", method, new JSONObject(options)).getJSONObject("data");
    }

    @Test
    public void asksForAccessThenCountsAndListsByBucketAndType() throws Exception {
        // Before requestPermissions, both queries answer with permissionDenied in their data
        // instead of failing the call.
        assertTrue(media("countMediaFiles", "{}").getBoolean("permissionDenied"));
        assertTrue(media("getMediaFiles", "{}").getBoolean("permissionDenied"));
        JSONObject states = media("requestPermissions", "{}");
        assertEquals("granted", states.getString("readMediaImages"));
        assertEquals("granted", states.getString("readMediaVideo"));

        // All buckets give 3 files. Camera alone gives a.jpg and clip.mp4, so 2. Camera with
        // Videos leaves clip.mp4, so 1.
        assertEquals(3, media("countMediaFiles", "{}").getInt("count"));
        assertEquals(2, media("countMediaFiles", "{\"buckets\":[\"Camera\"]}").getInt("count"));
        assertEquals(1, media("countMediaFiles",
                "{\"buckets\":[\"Camera\"],\"mediaTypes\":[\"Videos\"]}").getInt("count"));

        // A row of size 0 whose bytes are there is listed with their size; one without bytes is not.
        Uri probed = insertImage("probed.jpg", 0L);
        try (OutputStream out = resolver.openOutputStream(probed)) {
            out.write(new byte[] {1, 1, 1, 1, 1});
        }
        insertImage("cloud.jpg", 0L);
        JSONArray files = media("getMediaFiles",
                "{\"buckets\":[\"Camera\"],\"mediaTypes\":[\"Photos\"]}").getJSONArray("files");
        Map<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < files.length(); i++) {
            byName.put(files.getJSONObject(i).getString("name"), files.getJSONObject(i));
        }
        // Map.of only builds the expected key set, a.jpg and probed.jpg; the values are unused.
        // cloud.jpg must be absent, and so must clip.mp4, filtered out by Photos.
        assertEquals(Map.of("a.jpg", 0, "probed.jpg", 0).keySet(), byName.keySet());
        JSONObject a = byName.get("a.jpg");
        assertEquals(3, a.getLong("size"));
        assertEquals("image/jpeg", a.getString("mimeType"));
        assertEquals("Camera", a.getString("bucketName"));
        assertEquals("android", a.getString("sourcePlatform"));
        // For Android files the source asset id is the content URI itself, and mediaStoreId is
        // that URI's last segment.
        assertEquals(a.getString("path"), a.getString("sourceAssetId"));
        assertTrue(a.getString("path").startsWith("content://media/external/images/media/"));
        assertEquals(a.getString("path"), "content://media/external/images/media/" + a.getString("mediaStoreId"));
        assertEquals(a.getLong("sourceModifiedAt"), a.getLong("mtime"));
        assertEquals(5, byName.get("probed.jpg").getLong("size"));
        // probed.jpg carries only the DATE_TAKEN set by insertImage, and its mtime is expected to
        // equal that value, 1_600_000_000_000 ms.
        assertEquals(1_600_000_000_000L, byName.get("probed.jpg").getLong("mtime"));
    }

    /**
     * Inserts an image row under DCIM/Camera/ with the given size and a fixed DATE_TAKEN in
     * milliseconds. The listing test finds such rows under the Camera bucket filter.
     */
    private Uri insertImage(String name, long size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, 1_600_000_000_000L);
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void tracksAddedChangedAndDeletedMediaPerDesktop() throws Exception {
        media("requestPermissions", "{}");
        // Before any baseline exists, a read answers with reason baseline_unavailable.
        JSONObject refresh = media("readMediaChanges", "{\"desktopKey\":\"d1\"}");
        assertEquals("baseline_unavailable", refresh.getString("reason"));
        // installBaseline makes this full listing the baseline. Afterwards both d1 and d2, which
        // have no cursor yet, read unchanged.
        JSONArray files = media("getMediaFiles", "{\"installBaseline\":true}").getJSONArray("files");
        assertEquals("unchanged", media("readMediaChanges", "{\"desktopKey\":\"d1\"}").getString("kind"));
        assertEquals("unchanged", media("readMediaChanges", "{\"desktopKey\":\"d2\"}").getString("kind"));

        String removed = null;
        Uri changed = null;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            if (file.getString("name").equals("s.png")) removed = file.getString("path");
            if (file.getString("name").equals("a.jpg")) changed = Uri.parse(file.getString("path"));
        }
        Uri added = insertImage("new.jpg", 0L);
        try (OutputStream out = resolver.openOutputStream(added)) {
            out.write(new byte[] {7, 7, 7});
        }
        resolver.update(added, new ContentValues(), null, null);
        ContentValues newer = new ContentValues();
        // DATE_MODIFIED is in seconds in MediaStore, unlike DATE_TAKEN in milliseconds. This moves
        // a.jpg's modification date so that it counts as modified.
        newer.put(MediaStore.MediaColumns.DATE_MODIFIED, 1_700_000_000L);
        resolver.update(changed, newer, null, null);
        resolver.delete(Uri.parse(removed), null, null);
        // Lets 200 ms pass so the provider's change notifications reach the plugin, which must
        // then have emitted at least one mediaChanged event.
        app.run(new JSONObject().put("waitMs", 200));
        assertFalse(app.events("mediaChanged").isEmpty());

        // The delta must list new.jpg as added with the SHA-256 of its three bytes, a.jpg as
        // modified, and s.png's content URI among the removed source asset ids.
        JSONObject delta = media("readMediaChanges", "{\"desktopKey\":\"d1\"}");
        assertEquals("delta", delta.getString("kind"));
        assertEquals(1, delta.getJSONArray("added").length());
        JSONObject newFile = delta.getJSONArray("added").getJSONObject(0);
        assertEquals("new.jpg", newFile.getString("name"));
        assertEquals(sha256(new byte[] {7, 7, 7}), newFile.getString("contentHash"));
        assertEquals(changed.toString(),
                delta.getJSONArray("modified").getJSONObject(0).getString("path"));
        assertEquals(removed, delta.getJSONArray("removedSourceAssetIds").getString(0));

        // The token ties the acknowledgement to this delta. The first ack succeeds, and repeating
        // the same token answers acknowledged false.
        String ack = "{\"desktopKey\":\"d1\",\"token\":\"" + delta.getString("token") + "\"}";
        assertTrue(media("ackMediaChanges", ack).getBoolean("acknowledged"));
        assertFalse(media("ackMediaChanges", ack).getBoolean("acknowledged"));
        // Reading from sinceRevision equal to the delta's toRevision returns unchanged, since
        // nothing came after it.
        long revision = delta.getLong("toRevision");
        assertEquals("unchanged", media("readMediaChanges",
                "{\"desktopKey\":\"d1\",\"sinceRevision\":" + revision + "}").getString("kind"));
        // d2 has not acknowledged, so it still gets a delta, ending at the same revision as d1's.
        JSONObject second = media("readMediaChanges", "{\"desktopKey\":\"d2\"}");
        assertEquals("delta", second.getString("kind"));
        assertEquals(revision, second.getLong("toRevision"));

        // The baseline was installed over all buckets and all types. A read that names a bucket or
        // a media type differs from that scope and gets scope_mismatch.
        assertEquals("scope_mismatch", media("readMediaChanges",
                "{\"desktopKey\":\"d1\",\"buckets\":[\"Camera\"]}").getString("reason"));
        assertEquals("scope_mismatch", media("readMediaChanges",
                "{\"desktopKey\":\"d1\",\"mediaTypes\":[\"Photos\"]}").getString("reason"));
        // A sinceRevision five past the journal's latest revision gets revision_ahead_of_journal.
        assertEquals("revision_ahead_of_journal", media("readMediaChanges",
                "{\"desktopKey\":\"d1\",\"sinceRevision\":" + (revision + 5) + "}").getString("reason"));
        // Without a desktopKey the read fails outright instead of answering with a reason.
        JSONObject rejected = app.call("MediaStore", "readMediaChanges", new JSONObject());
        assertFalse(rejected.getBoolean("success"));
        // Dropping the baseline returns reads to baseline_unavailable.
        media("discardMediaBaseline", "{}");
        assertEquals("baseline_unavailable",
                media("readMediaChanges", "{\"desktopKey\":\"d1\"}").getString("reason"));
    }

    /** A media provider that runs a hook, once, when the next query arrives. */
    /** Runs each hook once: onQuery when a query comes, onOpen on the thread that opens a file. */
    public static class HookedMediaStore extends MediaStoreStandIn {
        /**
         * Read and cleared by the next query, so each hook set by a test fires at most once.
         */
        static Runnable onQuery;
        /**
         * Volatile because a test sets it on one thread while the hook is read on the thread that
         * opens the file.
         */
        static volatile Runnable onOpen;

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode)
                throws java.io.FileNotFoundException {
            // Clearing before running means a hook that itself opens a file, or a query hook that
            // starts another scan, does not fire again.
            Runnable hook = onOpen;
            onOpen = null;
            if (hook != null) hook.run();
            return super.openFile(uri, mode);
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection,
                                             String[] selectionArgs, String sortOrder) {
            Runnable hook = onQuery;
            onQuery = null;
            if (hook != null) hook.run();
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void aScanThatAnotherScanOrAnInvalidationOvertakesIsRejected() throws Exception {
        media("requestPermissions", "{}");
        // Registers HookedMediaStore under the media authority for the rest of this test, so the
        // hooks see the plugin's queries.
        Robolectric.setupContentProvider(HookedMediaStore.class, "media");
        // The plugin instance and the web view's androidBridge handler let a hook build
        // PluginCalls and call plugin methods directly, while a scan is in progress.
        MediaStorePlugin plugin = (MediaStorePlugin) app.activity.getBridge()
                .getPlugin("MediaStore").getInstance();
        MessageHandler handler = (MessageHandler) ((ShadowWebView) shadowOf(
                app.activity.getBridge().getWebView())).getJavascriptInterface("androidBridge");
        // The invalidation runs when the scan's first query arrives, so it lands mid-scan. The
        // scan then fails with media_full_scan_invalidated and installs no baseline.
        HookedMediaStore.onQuery = () -> plugin.invalidateFullScan(
                new PluginCall(handler, "MediaStore", "invalidate", "invalidateFullScan", new JSObject()));
        JSONObject invalidated = app.call("MediaStore", "getMediaFiles",
                new JSONObject("{\"installBaseline\":true}"));
        assertEquals("media_full_scan_invalidated",
                invalidated.getJSONObject("error").getString("message"));

        // A second getMediaFiles, with callback id second, starts during the first scan's query.
        // The first scan is overtaken and fails, while the second finishes with all three files.
        HookedMediaStore.onQuery = () -> plugin.getMediaFiles(
                new PluginCall(handler, "MediaStore", "second", "getMediaFiles", new JSObject()));
        JSONObject overtaken = app.call("MediaStore", "getMediaFiles", new JSONObject());
        assertEquals("media_full_scan_invalidated",
                overtaken.getJSONObject("error").getString("message"));
        assertEquals(3, app.await("second", 5_000).getJSONObject("data").getJSONArray("files").length());
        // Neither scan left a baseline: the first was rejected and the second did not ask for one.
        assertEquals("baseline_unavailable",
                media("readMediaChanges", "{\"desktopKey\":\"d1\"}").getString("reason"));
    }

    /**
     * Formats the digest as 64 lowercase hex digits. Signum 1 keeps the BigInteger positive, and
     * %064x restores the leading zeros it drops.
     */
    static String sha256(byte[] bytes) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }
}
