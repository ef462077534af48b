/*
 * Keeps one batch manifest as a JSON file in the app's files directory. begin builds an in-memory
 * batch in state preparing, append adds validated pages of item descriptors to it, and commit
 * writes it to disk as queued and clears it, while abortHandoff drops it unwritten. read, write
 * and discard guard the file with a per-path lock shared by every instance in the process. A new
 * batch can begin only when no file exists or the stored state is complete or cancelled.
 */
package com.brivanix.zapyasyncai;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Durable, atomically updated two-phase background transfer manifest.
 *
 * <p>A preparing batch is opened first, filled with small descriptor pages, and only then
 * committed to disk.
 */
final class BackgroundBatchStore {
  /**
   * Maps absolute paths to lock objects, so separate store instances on the same file serialize
   * their file access.
   */
  private static final ConcurrentMap<String, Object> FILE_LOCKS = new ConcurrentHashMap<>();

  private final File file;
  /**
   * Null when no handoff is open; set from begin until commit succeeds, or until abortHandoff or
   * discard.
   */
  private JSONObject preparing;

  BackgroundBatchStore(Context context) {
    this.file = new File(
        context.getApplicationContext().getFilesDir(), "background_sync_batch_v2.json");
  }

  synchronized void begin(String batchId, String computerId, String heicSyncMode) throws Exception {
    if (preparing != null) throw new IllegalStateException("Batch handoff already in progress");
    // A stored batch in any other state, such as queued or preparing, blocks begin; a missing file
    // returns null and allows it.
    JSONObject existing = read();
    if (existing != null
        && !"complete".equals(existing.optString("state"))
        && !"cancelled".equals(existing.optString("state"))) {
      throw new IllegalStateException("A background batch already exists");
    }
    if (batchId == null || batchId.isEmpty() || computerId == null || computerId.isEmpty()) {
      throw new IllegalArgumentException("Missing batch or computer ID");
    }
    preparing = new JSONObject();
    preparing.put("version", 2);
    preparing.put("batchId", batchId);
    preparing.put("computerId", computerId);
    preparing.put("heicSyncMode", heicSyncMode);
    preparing.put("state", "preparing");
    preparing.put("nextIndex", 0);
    preparing.put("items", new JSONArray());
  }

  /**
   * Each page holds 1 to 256 items, and the batch holds at most 100,000 items in total. Every item
   * needs a non-empty clientId, uri and filename; a page with an incomplete item adds none of its
   * items.
   */
  synchronized void append(JSONArray items) throws Exception {
    if (preparing == null) throw new IllegalStateException("No batch handoff in progress");
    if (items.length() == 0 || items.length() > 256) {
      throw new IllegalArgumentException("Page must contain 1–256 items");
    }
    JSONArray target = preparing.getJSONArray("items");
    if (target.length() + items.length() > 100_000) {
      throw new IllegalArgumentException("Batch too large");
    }
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      if (item.optString("clientId").isEmpty()
          || item.optString("uri").isEmpty()
          || item.optString("filename").isEmpty()) {
        throw new IllegalArgumentException("Incomplete item descriptor");
      }
    }
    for (int i = 0; i < items.length(); i++) target.put(items.getJSONObject(i));
  }

  synchronized void commit() throws Exception {
    if (preparing == null || preparing.getJSONArray("items").length() == 0) {
      throw new IllegalStateException("No items to commit");
    }
    // preparing is cleared only after write returns, so a failed write leaves the batch open for
    // another commit or abortHandoff.
    preparing.put("state", "queued");
    write(preparing);
    preparing = null;
  }

  synchronized void abortHandoff() {
    preparing = null;
  }

  synchronized JSONObject read() throws Exception {
    synchronized (lockFor(file)) {
      if (!file.exists()) return null;
      byte[] bytes = new AtomicFile(file).readFully();
      return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }
  }

  synchronized void write(JSONObject value) throws Exception {
    synchronized (lockFor(file)) {
      AtomicFile atomic = new AtomicFile(file);
      // finishWrite makes the new content the manifest and failWrite restores the previous one, so
      // a failed write does not leave partial JSON behind.
      FileOutputStream stream = atomic.startWrite();
      try {
        stream.write(value.toString().getBytes(StandardCharsets.UTF_8));
        atomic.finishWrite(stream);
      } catch (Exception error) {
        atomic.failWrite(stream);
        throw error;
      }
    }
  }

  synchronized void discard() {
    preparing = null;
    synchronized (lockFor(file)) {
      new AtomicFile(file).delete();
    }
  }

  File manifestFile() {
    return file;
  }

  /**
   * computeIfAbsent returns the same object for every call with the same path, so all locks on one
   * file are the same monitor.
   */
  static Object lockFor(File file) {
    return FILE_LOCKS.computeIfAbsent(file.getAbsolutePath(), ignored -> new Object());
  }
}
