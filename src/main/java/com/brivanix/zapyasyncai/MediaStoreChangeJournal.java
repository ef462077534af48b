/*
 * Keeps an ordered list of change batches, each a Diff stamped with a revision and the set of
 * desktops that still have to receive it, plus a cursor per desktop holding the last revision it
 * confirmed. append targets a new batch at every desktop known at that moment, registerCursors and
 * acknowledge raise cursors, and after either call a batch is dropped once all its targets have
 * reached its revision.
 */
package com.brivanix.zapyasyncai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Revision journal of index diffs, tracked against per-desktop cursors. */
final class MediaStoreChangeJournal {
    static final class Batch {
        final long revision;
        final List<String> addedIds;
        final List<String> modifiedIds;
        final List<String> removedIds;
        final Set<String> targetDesktopKeys;

        Batch(long revision, MediaStoreChangeIndex.Diff diff, Set<String> targetDesktopKeys) {
            this.revision = revision;
            this.addedIds = new ArrayList<>(diff.addedIds);
            this.modifiedIds = new ArrayList<>(diff.modifiedIds);
            this.removedIds = new ArrayList<>(diff.removedIds);
            this.targetDesktopKeys = new HashSet<>(targetDesktopKeys);
        }
    }

    private final List<Batch> entries = new ArrayList<>();
    private final Map<String, Long> desktopCursors = new HashMap<>();

    void clear() { entries.clear(); desktopCursors.clear(); }
    void clearEntries() { entries.clear(); }
    int size() { return entries.size(); }
    long cursor(String desktopKey) { return desktopCursors.getOrDefault(desktopKey, 0L); }
    Set<String> desktopKeys() { return new HashSet<>(desktopCursors.keySet()); }
    List<Batch> entries() { return new ArrayList<>(entries); }

    /** A desktop sees every batch targeted at it that is later than the given cursor. */
    List<Batch> entriesFor(String desktopKey, long cursor) {
        List<Batch> missed = new ArrayList<>();
        for (Batch batch : entries) {
            // Example: batches at revisions 3 and 6 with a cursor of 4 return only the batch at 6,
            // and only if this desktop is among its targets.
            if (batch.revision > cursor && batch.targetDesktopKeys.contains(desktopKey)) {
                missed.add(batch);
            }
        }
        return missed;
    }

    /** Registers or raises desktop cursors and targets newer batches at those desktops. */
    void registerCursors(Map<String, Long> verifiedCursors) {
        for (Map.Entry<String, Long> desktop : verifiedCursors.entrySet()) {
            desktopCursors.put(desktop.getKey(),
                    Math.max(desktopCursors.getOrDefault(desktop.getKey(), 0L), desktop.getValue()));
        }
        // A registered desktop is added to every batch newer than its verified cursor, including
        // batches appended before it was known; a cursor of 5 adds it to a batch at 6 but not to
        // one at 5.
        for (Batch batch : entries) {
            for (Map.Entry<String, Long> desktop : verifiedCursors.entrySet()) {
                if (desktop.getValue() < batch.revision) {
                    batch.targetDesktopKeys.add(desktop.getKey());
                }
            }
        }
        compact();
    }

    void append(long revision, MediaStoreChangeIndex.Diff diff) {
        // A batch appended while no desktop is registered has no targets, and compact keeps it
        // until clear or clearEntries.
        entries.add(new Batch(revision, diff, desktopCursors.keySet()));
    }

    /** Cursors are monotonic; a stale ACK must not move them back. */
    void acknowledge(String desktopKey, long cursor) {
        desktopCursors.put(desktopKey, Math.max(cursor(desktopKey), cursor));
        compact();
    }

    private void compact() {
        // Example: a batch at 6 targeted at desktops with cursors 6 and 4 stays; once the second
        // acknowledges 6 or more it is removed.
        entries.removeIf(batch ->
                !batch.targetDesktopKeys.isEmpty()
                        && batch.targetDesktopKeys.stream().allMatch(key -> cursor(key) >= batch.revision));
    }
}
