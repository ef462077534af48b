/*
 * Unit checks of the plain rule classes behind uploads, change tracking and background sync. They
 * run under Robolectric for Build constants and an application context. Each test builds its
 * inputs by hand and compares the outcomes. The rules covered are retry counting, the HEIC
 * conversion gate, index diffing and item reads, and the per-desktop journal. Scan scope and
 * capture dates, the batch store's one-batch lifecycle, and batch policy, identity and progress
 * summaries are covered too.
 */
package com.brivanix.zapyasyncai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rules that the upload, change tracking and background sync jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    @Test
    public void retryBudgetsKeepNetworkFailuresAndBackpressureApart() {
        RetryBudget budget = new RetryBudget();
        // Of three calls with a false first flag, the first two are retried and the third is
        // refused. networkAttempts still reads 3 after the backpressure calls that follow, so
        // those calls do not raise it.
        assertTrue(budget.shouldRetry(false, true, false));
        assertTrue(budget.shouldRetry(false, false, true));
        assertFalse(budget.shouldRetry(false, true, false));
        for (int i = 1; i < RetryBudget.MAX_BACKPRESSURE_ATTEMPTS; i++) {
            assertTrue(budget.shouldRetry(true, true, false));
        }
        assertFalse(budget.shouldRetry(true, false, false));
        assertEquals(3, budget.networkAttempts);
        // A fresh budget with every flag false refuses at once.
        assertFalse(new RetryBudget().shouldRetry(false, false, false));
    }

    @Test
    public void heicIsConvertedOnlyWhenSwitchedOnForExactHeicTypesFromApi28() {
        // Only mode on, exactly lowercase image/heic or image/heif, and API 28 (P) or later
        // convert. The mode off, image/HEIC, a JPEG, or API 27 (O_MR1) does not.
        assertTrue(HeicConversionGate.shouldConvert("on", "image/heic", Build.VERSION_CODES.P));
        assertTrue(HeicConversionGate.shouldConvert("on", "image/heif", 35));
        assertFalse(HeicConversionGate.shouldConvert("off", "image/heic", 35));
        assertFalse(HeicConversionGate.shouldConvert("on", "image/HEIC", 35));
        assertFalse(HeicConversionGate.shouldConvert("on", "image/jpeg", 35));
        assertFalse(HeicConversionGate.shouldConvert("on", "image/heic", Build.VERSION_CODES.O_MR1));
    }

    @Test
    public void changeIndexDiffsAndAppliesItemReads() {
        MediaStoreChangeIndex.Entry a = new MediaStoreChangeIndex.Entry(1, 1, "image/jpeg", "Camera");
        MediaStoreChangeIndex.Entry b = new MediaStoreChangeIndex.Entry(2, 1, "image/jpeg", "Camera");
        Map<String, MediaStoreChangeIndex.Entry> before = new LinkedHashMap<>(Map.of("x", a, "y", a));
        // Before, x and y hold a; after, x holds b and z is new. So z is added, x is modified
        // because its entry differs, and y is removed.
        MediaStoreChangeIndex.Diff diff = MediaStoreChangeIndex.diff(before, Map.of("x", b, "z", a));
        assertEquals(List.of("z"), diff.addedIds);
        assertEquals(List.of("x"), diff.modifiedIds);
        assertEquals(List.of("y"), diff.removedIds);
        // A null current map cannot be diffed, so the result asks for a full refresh instead.
        assertTrue(MediaStoreChangeIndex.diff(before, null).refreshRequired);
        // With a set of changed ids only those ids are compared. y is modified, while x's
        // different entry is ignored and nothing is added.
        MediaStoreChangeIndex.Diff only = MediaStoreChangeIndex.diffUsingChangedIds(
                before, Map.of("x", b, "y", b), Set.of("y"));
        assertEquals(List.of("y"), only.modifiedIds);
        assertTrue(only.addedIds.isEmpty());

        // A missing item drops x from the index. A failed read keeps y's old entry and sets
        // refreshRequired. With z also found, the resulting index holds only y.
        Map<String, MediaStoreChangeIndex.ItemRead> reads = new LinkedHashMap<>();
        reads.put("x", MediaStoreChangeIndex.ItemRead.missing());
        reads.put("y", MediaStoreChangeIndex.ItemRead.failed());
        reads.put("z", MediaStoreChangeIndex.ItemRead.found(b));
        MediaStoreChangeIndex.ItemApplyResult applied = MediaStoreChangeIndex.applyItemReads(before, reads);
        assertTrue(applied.refreshRequired);
        assertEquals(Set.of("y"), applied.index.keySet());

        // A size of 0 falls back to the second value, 4096, while a positive size such as 512 is
        // kept.
        assertEquals(4096, MediaStoreChangeIndex.resolveSize(0, 4096));
        assertEquals(512, MediaStoreChangeIndex.resolveSize(512, 4096));
        // A null first version matches anything, while 7 against 8 does not.
        assertTrue(MediaStoreChangeIndex.versionMatches(null, "7"));
        assertFalse(MediaStoreChangeIndex.versionMatches("7", "8"));
        // Differing values 3 and 4 report a change during the read, and equal values report none.
        assertTrue(MediaStoreChangeIndex.changeArrivedDuringRead(3, 4));
        assertFalse(MediaStoreChangeIndex.changeArrivedDuringRead(4, 4));
    }

    @Test
    public void journalServesEachDesktopWhatItHasNotAcknowledged() {
        // d1 is registered before the first entry and d2 only after it, yet both see two entries
        // from revision 0. From revision 1, d1 sees only the second entry, and the unregistered d3
        // sees none.
        MediaStoreChangeJournal journal = new MediaStoreChangeJournal();
        journal.registerCursors(Map.of("d1", 0L));
        MediaStoreChangeIndex.Diff diff = new MediaStoreChangeIndex.Diff();
        diff.addedIds.add("x");
        journal.append(1, diff);
        journal.registerCursors(Map.of("d2", 0L));
        journal.append(2, diff);
        assertEquals(2, journal.entriesFor("d1", 0).size());
        assertEquals(1, journal.entriesFor("d1", 1).size());
        assertEquals(2, journal.entriesFor("d2", 0).size());
        assertTrue(journal.entriesFor("d3", 0).isEmpty());
        // Acknowledging 2 and then 1 leaves d1's cursor at 2, so a cursor does not move back. Both
        // entries stay until d2 also acknowledges, then the journal empties.
        journal.acknowledge("d1", 2);
        journal.acknowledge("d1", 1);
        assertEquals(2, journal.cursor("d1"));
        assertEquals(2, journal.size());
        journal.acknowledge("d2", 2);
        assertEquals(0, journal.size());
    }

    @Test
    public void scanScopeAndCaptureDate() {
        // Bucket sets compare as sets, whatever their order. A null set differs from an explicit
        // one, and both flags must match as well.
        assertTrue(MediaStoreScanScope.matches(Set.of("A", "B"), true, false, Set.of("B", "A"), true, false));
        assertTrue(MediaStoreScanScope.matches(null, true, true, null, true, true));
        assertFalse(MediaStoreScanScope.matches(null, true, true, Set.of("A"), true, true));
        assertFalse(MediaStoreScanScope.matches(null, true, true, null, true, false));
        // A positive capture date is kept; 0 or a negative value falls back to the second
        // argument.
        assertEquals(5, CaptureDateResolver.resolveCaptureDateMillis(5, 9));
        assertEquals(9, CaptureDateResolver.resolveCaptureDateMillis(0, 9));
        assertEquals(9, CaptureDateResolver.resolveCaptureDateMillis(-1, 9));
    }

    @Test
    public void batchStoreTakesOneWholeBatchAtATime() throws Exception {
        // The store rejects an append before begin, and a second begin while a batch is open. An
        // append with a repeated clientId or with 257 items is refused, and a refused append
        // leaves nothing readable.
        BackgroundBatchStore store = new BackgroundBatchStore(RuntimeEnvironment.getApplication());
        assertThrows(IllegalStateException.class, () -> store.append(new JSONArray()));
        store.begin("b1", "c1", "off");
        assertThrows(IllegalStateException.class, () -> store.begin("b2", "c1", "off"));
        JSONObject item = new JSONObject().put("clientId", "u_1").put("uri", "content://x/1").put("filename", "a");
        assertThrows(IllegalArgumentException.class,
                () -> store.append(new JSONArray().put(item).put(new JSONObject().put("clientId", "u_1"))));
        JSONArray tooMany = new JSONArray();
        for (int i = 0; i < 257; i++) tooMany.put(item);
        assertThrows(IllegalArgumentException.class, () -> store.append(tooMany));
        assertNull(store.read());
        store.append(new JSONArray().put(item));
        store.commit();
        // commit publishes the batch in state queued. A queued batch still blocks a new begin
        // until its state is written as complete.
        assertEquals("queued", store.read().getString("state"));
        assertEquals(1, store.read().getJSONArray("items").length());
        assertThrows(IllegalStateException.class, () -> store.begin("b2", "c1", "off"));
        JSONObject done = store.read().put("state", "complete");
        store.write(done);
        store.begin("b2", "c1", "off");
        // After abortHandoff the open batch cannot be committed, and discard empties the store so
        // read returns null.
        store.abortHandoff();
        assertThrows(IllegalStateException.class, store::commit);
        store.discard();
        assertNull(store.read());
    }

    @Test
    public void batchPolicyProgressAndIdentity() {
        long gib = BackgroundBatchPolicy.SPACE_RESERVE_BYTES;
        // With a second value of three reserves, a third value of two reserves passes and one byte
        // more fails. A first value of 1, or a third value of 0, fails too.
        assertTrue(BackgroundBatchPolicy.canStageNext(0, 3 * gib, 2 * gib));
        assertFalse(BackgroundBatchPolicy.canStageNext(0, 3 * gib, 2 * gib + 1));
        assertFalse(BackgroundBatchPolicy.canStageNext(1, 3 * gib, 1));
        assertFalse(BackgroundBatchPolicy.canStageNext(0, 3 * gib, 0));

        // clientId joins the prefix and number with an underscore. A number of 0 or an empty
        // prefix is refused.
        assertEquals("u_42", BackgroundPickerIdentity.clientId("u", 42));
        assertThrows(IllegalArgumentException.class, () -> BackgroundPickerIdentity.clientId("u", 0));
        assertThrows(IllegalArgumentException.class, () -> BackgroundPickerIdentity.clientId("", 1));

        // Live progress is static state keyed by batch id and item index. Another index reads 0
        // bytes, and an unknown batch gives index -1.
        BackgroundLiveProgress.begin("b", 1);
        BackgroundLiveProgress.add(40);
        assertEquals(40, BackgroundLiveProgress.bytesFor("b", 1));
        assertEquals(0, BackgroundLiveProgress.bytesFor("b", 2));
        assertEquals(-1, BackgroundLiveProgress.indexFor("other"));

        BackgroundProgressSummary.Input input = new BackgroundProgressSummary.Input();
        input.names = new String[] {"a", "b", "c"};
        input.sizes = new long[] {10, 20, 100};
        input.states = new String[] {"confirmed", "failed", "pending"};
        input.alreadyPresent = new boolean[] {true, false, false};
        input.nextIndex = 2;
        input.batchState = "ready";
        // bytesTotal is 10 + 20 + 100 = 130. bytesDone counts only the already-present a, 10
        // bytes, while the failed b adds nothing. The current item c at nextIndex 2 reports 250
        // bytes capped to its size, 100. recentStates reads skipped for a, failed for b and
        // uploading for c.
        BackgroundProgressSummary.Result running = BackgroundProgressSummary.summarize(input, 2, 250);
        assertEquals(130, running.bytesTotal);
        assertEquals(10, running.bytesDone);
        assertEquals(1, running.alreadyPresentCount);
        assertEquals(1, running.failedCount);
        assertEquals(100, running.currentBytesSent);
        assertEquals(List.of("skipped", "failed", "uploading"), List.of(running.recentStates));
        input.batchState = "paused";
        // While paused, nothing counts as in flight, and the current item drops out of
        // recentStates.
        BackgroundProgressSummary.Result paused = BackgroundProgressSummary.summarize(input, 2, 50);
        assertEquals(0, paused.currentBytesSent);
        assertEquals(List.of("skipped", "failed"), List.of(paused.recentStates));
    }
}
