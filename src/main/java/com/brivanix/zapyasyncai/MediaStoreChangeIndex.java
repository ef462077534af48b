/*
 * Static helpers that compare snapshots of media items, each a map from ID to an Entry of size,
 * modification time, MIME type and bucket, and turn them into lists of added, modified and removed
 * IDs. Callers can diff a full snapshot or only a set of changed IDs, apply partial changes or
 * item reads to a copy of the index, and compare revision counters to decide whether a read is
 * stale. A null snapshot or changed-ID set yields a Diff that asks for a full refresh instead of
 * lists.
 */
package com.brivanix.zapyasyncai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class MediaStoreChangeIndex {
    /**
     * Two entries are equal only when all four fields match, so a change in any one of them makes
     * the diffs report that ID as modified.
     */
    static final class Entry {
        final long size;
        final long modified;
        final String mimeType;
        final String bucket;

        Entry(long size, long modified, String mimeType, String bucket) {
            this.size = size;
            this.modified = modified;
            this.mimeType = mimeType;
            this.bucket = bucket;
        }

        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Entry)) return false;
            Entry other = (Entry) value;
            return size == other.size
                    && modified == other.modified
                    && Objects.equals(mimeType, other.mimeType)
                    && Objects.equals(bucket, other.bucket);
        }

        @Override
        public int hashCode() {
            return Objects.hash(size, modified, mimeType, bucket);
        }
    }

    /**
     * Either refreshRequired is set with a reason and the lists stay empty, or the lists hold the
     * result.
     */
    static final class Diff {
        final List<String> addedIds = new ArrayList<>();
        final List<String> modifiedIds = new ArrayList<>();
        final List<String> removedIds = new ArrayList<>();
        boolean refreshRequired;
        String reason;
    }

    /**
     * Three states: found with an entry, missing meaning the item was deleted, and failed meaning
     * the read could not tell.
     */
    static final class ItemRead {
        final Entry entry;
        final boolean failed;

        private ItemRead(Entry entry, boolean failed) {
            this.entry = entry;
            this.failed = failed;
        }

        static ItemRead found(Entry entry) { return new ItemRead(entry, false); }
        static ItemRead missing() { return new ItemRead(null, false); }
        static ItemRead failed() { return new ItemRead(null, true); }
    }

    static final class ItemApplyResult {
        final Map<String, Entry> index;
        final boolean refreshRequired;

        ItemApplyResult(Map<String, Entry> index, boolean refreshRequired) {
            this.index = index;
            this.refreshRequired = refreshRequired;
        }
    }

    private MediaStoreChangeIndex() {}

    /**
     * Example: previous {a, b} and current {b with a new size, c} give added [c], modified [b],
     * removed [a]. previous must be non-null, and added and modified follow current's iteration
     * order.
     */
    static Diff diff(Map<String, Entry> previous, Map<String, Entry> current) {
        Diff diff = new Diff();
        if (current == null) {
            diff.refreshRequired = true;
            diff.reason = "incomplete_id_set";
            return diff;
        }
        for (Map.Entry<String, Entry> next : current.entrySet()) {
            Entry old = previous.get(next.getKey());
            if (old == null) diff.addedIds.add(next.getKey());
            else if (!old.equals(next.getValue())) diff.modifiedIds.add(next.getKey());
        }
        for (String id : previous.keySet()) if (!current.containsKey(id)) diff.removedIds.add(id);
        return diff;
    }

    /** Diffs only the changed IDs, but takes removals from the full current ID set. */
    static Diff diffUsingChangedIds(Map<String, Entry> previous, Map<String, Entry> current,
                                    Set<String> changedIds) {
        Diff diff = new Diff();
        if (current == null || changedIds == null) {
            diff.refreshRequired = true;
            diff.reason = "incomplete_id_set";
            return diff;
        }
        // Changed IDs absent from current are skipped here because the removal pass below already
        // checks previous against the whole current set.
        for (String id : changedIds) {
            Entry next = current.get(id);
            if (next == null) continue;
            Entry old = previous.get(id);
            if (old == null) diff.addedIds.add(id);
            else if (!old.equals(next)) diff.modifiedIds.add(id);
        }
        for (String id : previous.keySet()) if (!current.containsKey(id)) diff.removedIds.add(id);
        return diff;
    }

    /** A null change version matches any item version. */
    static boolean versionMatches(String changeVersion, String itemVersion) {
        return changeVersion == null || Objects.equals(changeVersion, itemVersion);
    }

    /** Replay must not erase an authoritative MediaStore fact with an unknown zero. */
    static long resolveSize(long currentSize, long previousSize) {
        // Example: current 0 with previous 4096 keeps 4096, current 512 wins over any previous,
        // and current 0 with a negative previous gives 0.
        return currentSize > 0 ? currentSize : Math.max(0L, previousSize);
    }

    /** Applies changes to a copy of the index; a null value removes the entry. */
    static Map<String, Entry> applyItemChanges(Map<String, Entry> base,
                                               Map<String, Entry> validChanges) {
        Map<String, Entry> next = new LinkedHashMap<>(base);
        for (Map.Entry<String, Entry> change : validChanges.entrySet()) {
            if (change.getValue() == null) next.remove(change.getKey());
            else next.put(change.getKey(), change.getValue());
        }
        return next;
    }

    /** Distinguishes item deletion from an uncertain item read inside one batch. */
    static ItemApplyResult applyItemReads(Map<String, Entry> base,
                                          Map<String, ItemRead> reads) {
        // Reads before the first failed one stay applied in the returned copy; the failure stops
        // the loop and sets refreshRequired, so later reads are not applied.
        Map<String, Entry> next = new LinkedHashMap<>(base);
        for (Map.Entry<String, ItemRead> read : reads.entrySet()) {
            ItemRead result = read.getValue();
            if (result.failed) return new ItemApplyResult(next, true);
            if (result.entry == null) next.remove(read.getKey());
            else next.put(read.getKey(), result.entry);
        }
        return new ItemApplyResult(next, false);
    }

    /** A change counted during the read makes that generation stale. */
    static boolean changeArrivedDuringRead(long pendingBefore, long pendingAfter) {
        // Example: a pending counter of 3 before the read and 4 after means a change arrived
        // meanwhile.
        return pendingAfter > pendingBefore;
    }

    /** True when either revision is newer than the generation. */
    static boolean changedAfterGeneration(long pendingRevision, long committedRevision,
                                          long generation) {
        // Example: generation 7 with pending 8 and committed 7 returns true; both at 7 or lower
        // returns false.
        return pendingRevision > generation || committedRevision > generation;
    }

    /** Always commits the read generation itself; the revisions do not change it. */
    static long generationToCommit(long generation, long pendingRevision, long committedRevision) {
        return generation;
    }
}
