/*
 * Runs the background batch flow end to end through AppDriver. Before each test, three random
 * files are written into a temporary Camera folder: two 2,000-byte jpgs and a 48,000,000-byte mp4,
 * from a fixed seed. A DesktopReceiver is started on a separate folder with token "t" and id
 * "desk-1", and the app is launched. Tests pick the files through the document picker, hand the
 * batch over in begin, append and commit calls, then poll getBackgroundBatchStatus until it
 * reaches a state. Hooks on the media provider or the desktop hold the worker at one point with
 * latches, so that a pause lands exactly there.
 */
package com.brivanix.zapyasyncai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.brivanix.zapyasyncai.start.AppDriver;
import com.brivanix.zapyasyncai.stubs.DesktopReceiver;
import com.brivanix.zapyasyncai.stubs.MediaStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DesktopReceiver desktop;
    private File received;
    private File camera;
    private AppDriver app;

    @Before
    public void launch() throws Exception {
        camera = folder.newFolder("media", "Camera");
        // Fixed seed, so the file bytes are the same on every run.
        Random random = new Random(3);
        for (String name : new String[] {"a.jpg", "b.jpg", "c.mp4"}) {
            // The sizes add up to 2,000 + 2,000 + 48,000,000 = 48,004,000, the bytesDone checked
            // after a full run.
            byte[] bytes = new byte[name.equals("c.mp4") ? 48_000_000 : 2_000];
            random.nextBytes(bytes);
            Files.write(new File(camera, name).toPath(), bytes);
        }
        // Set to the media folder, the camera folder's parent, before the launch registers the
        // media provider.
        System.setProperty(MediaStoreStandIn.FOLDER_PROPERTY, camera.getParent());
        received = folder.newFolder("desktop");
        desktop = new DesktopReceiver(0, received, "t", "desk-1").start();
        // A null stream: answers and events are recorded but not printed.
        app = AppDriver.launch(null);
    }

    @After
    public void stop() {
        desktop.stop();
    }

    private JSONObject media(String method, JSONObject options) throws Exception {
        return app.call("MediaStore", method, options);
    }

    /**
     * Ids 1 and 2 are images and id 3 is the video; the "pick" key answers the picker that
     * pickBackgroundFiles opens.
     */
    private JSONArray pickAll() throws Exception {
        JSONArray uris = new JSONArray();
        for (int id = 1; id <= 3; id++) {
            String collection = id == 3 ? "video" : "images";
            uris.put("content://media/external/" + collection + "/media/" + id);
        }
        JSONObject line = new JSONObject().put("pluginId", "MediaStore")
                .put("methodName", "pickBackgroundFiles").put("pick", uris);
        return app.run(line).getJSONObject("data").getJSONArray("items");
    }

    private void begin(String batchId) throws Exception {
        assertTrue(media("beginBackgroundBatch", new JSONObject().put("batchId", batchId)
                .put("computerId", "desk-1").put("host", desktop.address()).put("token", "t"))
                .getBoolean("success"));
    }

    /**
     * Sends the items as two pages, the first two and then the rest; with three items that is
     * pages of 2 and 1, so at least two items are needed.
     */
    private void handOver(String batchId, JSONArray items) throws Exception {
        begin(batchId);
        JSONArray first = new JSONArray().put(items.get(0)).put(items.get(1));
        assertTrue(media("appendBackgroundBatchPage", new JSONObject().put("items", first)).getBoolean("success"));
        JSONArray second = new JSONArray();
        for (int i = 2; i < items.length(); i++) second.put(items.get(i));
        assertTrue(media("appendBackgroundBatchPage", new JSONObject().put("items", second)).getBoolean("success"));
        assertTrue(media("commitBackgroundBatch", new JSONObject()).getBoolean("success"));
    }

    /**
     * Polls about every 50 ms for up to 60 s. Waiting through app.run keeps the main looper and
     * services running between polls.
     */
    private JSONObject awaitState(String... states) throws Exception {
        long until = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < until) {
            JSONObject batch = media("getBackgroundBatchStatus", new JSONObject())
                    .getJSONObject("data").getJSONObject("batch");
            for (String state : states) if (state.equals(batch.getString("state"))) return batch;
            app.run(new JSONObject().put("waitMs", 50));
        }
        throw new AssertionError("Batch never reached " + String.join(" or ", states));
    }

    @Test
    public void picksFilesAndKeepsTheirAccess() throws Exception {
        JSONArray items = pickAll();
        assertEquals(3, items.length());
        JSONObject a = items.getJSONObject(0);
        assertEquals("a.jpg", a.getString("filename"));
        assertEquals(2_000, a.getLong("sizeBytes"));
        assertEquals("image/jpeg", a.getString("mimeType"));
        assertEquals("content://media/external/images/media/1", a.getString("uri"));
        assertTrue(a.getString("clientId").startsWith(a.getString("uri") + "_"));
        // One persisted grant for each of the three picked URIs.
        assertEquals(3, app.activity.getContentResolver().getPersistedUriPermissions().size());
        // A null pick cancels the picker, and the call still succeeds with an empty list.
        JSONObject cancelled = new JSONObject().put("pluginId", "MediaStore")
                .put("methodName", "pickBackgroundFiles").put("pick", JSONObject.NULL);
        assertEquals(0, app.run(cancelled).getJSONObject("data").getJSONArray("items").length());
    }

    @Test
    public void syncsABatchInTheBackgroundThenSkipsWhatTheDesktopHolds() throws Exception {
        JSONArray items = pickAll();
        assertTrue(media("prepareBackgroundCredential", new JSONObject().put("computerId", "desk-1")
                .put("token", "t")).getJSONObject("data").getBoolean("stored"));
        handOver("batch-1", items);
        assertNotNull(app.service());
        Notification shown = shadowOf((NotificationManager) app.activity
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertNotNull(shown);
        JSONObject done = awaitState("complete");
        assertEquals(3, done.getInt("confirmedCount"));
        assertEquals(48_004_000L, done.getLong("bytesDone"));
        assertEquals("done", done.getJSONArray("recentItems").getJSONObject(2).getString("state"));
        for (String name : new String[] {"a.jpg", "b.jpg", "c.mp4"}) {
            assertArrayEquals(Files.readAllBytes(new File(camera, name).toPath()),
                    Files.readAllBytes(new File(received, name).toPath()));
        }

        // The same files go again, and the desktop already holds all three, so each is counted as
        // already present.
        handOver("batch-2", items);
        JSONObject again = awaitState("complete");
        assertEquals(3, again.getInt("alreadyPresentCount"));
        assertEquals("skipped", again.getJSONArray("recentItems").getJSONObject(0).getString("state"));
    }

    private void handOverBigFirst() throws Exception {
        JSONArray items = pickAll();
        // Puts the 48 MB video first, so the run starts with its longest item.
        handOver("batch-1", new JSONArray().put(items.get(2)).put(items.get(0)).put(items.get(1)));
    }

    @Test
    public void pausesARunAndResumesIt() throws Exception {
        handOverBigFirst();
        assertTrue(media("pauseBackgroundBatch", new JSONObject()).getBoolean("success"));
        // Accepting "complete" as well lets a run that ends first fail on this assertion instead
        // of waiting out the timeout.
        assertEquals("paused", awaitState("paused", "complete").getString("state"));
        assertTrue(media("resumeBackgroundBatch", new JSONObject()).getBoolean("success"));
        assertEquals(3, awaitState("complete").getInt("confirmedCount"));
    }

    /** A hook that tells the test that the worker reached it, then holds the worker until the pause. */
    private static Runnable holdUntil(CountDownLatch reached, CountDownLatch paused) {
        // Holds the worker for at most 10 s, so a test whose pause never comes still goes on.
        return () -> {
            reached.countDown();
            try {
                paused.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        };
    }

    /** Pauses once the worker is held, lets it go on, and gives the batch once the worker stopped. */
    private JSONObject pauseWhileHeld(CountDownLatch reached, CountDownLatch paused) throws Exception {
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        media("pauseBackgroundBatch", new JSONObject());
        paused.countDown();
        // Up to 200 rounds of 50 ms, about 10 s, for the service to stop itself after the released
        // worker sees the pause.
        for (int i = 0; i < 200 && !shadowOf(app.service()).isStoppedBySelf(); i++) {
            app.run(new JSONObject().put("waitMs", 50));
        }
        return awaitState("paused", "ready");
    }

    @Test
    public void aPauseWhileTheFirstItemsAreStillPreparedStaysRecorded() throws Exception {
        // Replaces the media provider before picking, so the hook runs when the worker opens an
        // item.
        Robolectric.setupContentProvider(MediaStoreJobsTest.HookedMediaStore.class, "media");
        JSONArray items = pickAll();
        CountDownLatch preparing = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        MediaStoreJobsTest.HookedMediaStore.onOpen = holdUntil(preparing, paused);
        handOver("batch-1", items);
        assertEquals("paused", pauseWhileHeld(preparing, paused).getString("state"));
    }

    @Test
    public void aPauseWhileAnItemRegistersStaysRecordedAndKeepsTheItem() throws Exception {
        JSONArray items = pickAll();
        CountDownLatch registering = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        desktop.beforeRegisterAnswer = holdUntil(registering, paused);
        handOver("batch-1", items);
        JSONObject batch = pauseWhileHeld(registering, paused);
        assertEquals("paused", batch.getString("state"));
        // Exactly one item is confirmed: the held registration is kept although the pause came
        // while it was open.
        assertEquals(1, batch.getInt("confirmedCount"));
    }

    @Test
    public void cancelsARun() throws Exception {
        handOverBigFirst();
        media("cancelBackgroundBatch", new JSONObject());
        assertEquals("cancelled", awaitState("cancelled", "complete").getString("state"));
    }

    @Test
    public void anItemWithoutBytesFailsAndTheBatchEndsPartial() throws Exception {
        JSONArray items = pickAll();
        // Deleted after picking, so the batch still lists b.jpg but its bytes are gone.
        assertTrue(new File(camera, "b.jpg").delete());
        handOver("batch-1", items);
        JSONObject partial = awaitState("partial", "complete");
        assertEquals("partial", partial.getString("state"));
        assertEquals(1, partial.getInt("failedCount"));
        assertEquals(2, partial.getInt("confirmedCount"));
    }

    @Test
    public void aRefusedUploadIsTriedThreeTimesThenPausesTheBatch() throws Exception {
        JSONArray items = pickAll();
        // The wrong token draws 401 answers; the assertions below need at least 6 s to pass before
        // the batch pauses.
        assertTrue(media("beginBackgroundBatch", new JSONObject().put("batchId", "b")
                .put("computerId", "desk-1").put("host", desktop.address()).put("token", "wrong"))
                .getBoolean("success"));
        media("appendBackgroundBatchPage", new JSONObject().put("items", new JSONArray().put(items.get(0))));
        media("commitBackgroundBatch", new JSONObject());
        long start = System.currentTimeMillis();
        JSONObject paused = awaitState("paused");
        assertEquals("Registration HTTP 401", paused.getString("lastError"));
        assertTrue(System.currentTimeMillis() - start >= 6_000);
        assertEquals(0, paused.getInt("confirmedCount"));
    }

    @Test
    public void rejectsAHandoverThatIsNotWhole() throws Exception {
        JSONArray items = pickAll();
        // A begin without a token fails, an empty page fails, and a commit fails; after the abort
        // the same id can be handed over whole, and then a new begin is refused.
        assertFalse(media("beginBackgroundBatch", new JSONObject().put("batchId", "b")
                .put("computerId", "desk-1").put("host", desktop.address())).getBoolean("success"));
        begin("b");
        assertFalse(media("appendBackgroundBatchPage", new JSONObject().put("items", new JSONArray()))
                .getBoolean("success"));
        assertFalse(media("commitBackgroundBatch", new JSONObject()).getBoolean("success"));
        media("abortBackgroundBatchHandoff", new JSONObject());
        handOver("b", items);
        assertFalse(media("beginBackgroundBatch", new JSONObject().put("batchId", "c")
                .put("computerId", "desk-1").put("host", desktop.address()).put("token", "t"))
                .getBoolean("success"));
    }
}
