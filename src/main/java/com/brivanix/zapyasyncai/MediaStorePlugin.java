/*
 * Bridges a JavaScript app to Android's MediaStore and to an HTTP upload server through Capacitor
 * plugin calls. It lists and counts device photos and videos. It can also keep an in-memory
 * baseline index of media rows plus a revision journal, so that getMediaFiles with
 * installBaseline, then readMediaChanges, then ackMediaChanges gives each desktop a delta of
 * added, modified and removed items. A ContentObserver registered in load marks that baseline
 * dirty. The baseline fields, the journal, the handed-out tokens and a full-scan generation
 * counter are all shared under one lock. Other calls hand a batch of picked files to a background
 * service, and uploadChunks sends one file as multipart chunks on an executor thread, with
 * HEIC-to-JPEG conversion, retries and server-directed resending of missing chunks.
 */
package com.brivanix.zapyasyncai;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The code checks these three aliases: the two media aliases on API 33 and above, and the storage
 * alias below it.
 */
@CapacitorPlugin(
    name = "MediaStore",
    permissions = {
        @Permission(alias = "readMediaImages", strings = { Manifest.permission.READ_MEDIA_IMAGES }),
        @Permission(alias = "readMediaVideo",  strings = { Manifest.permission.READ_MEDIA_VIDEO }),
        @Permission(alias = "readExternalStorage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE })
    }
)
public class MediaStorePlugin extends Plugin {

    // Once the journal holds this many batches, readMediaChanges stops appending and sets
    // journalLimitExceeded. From then on every read answers refresh_required until getMediaFiles
    // installs a new baseline or discardMediaBaseline clears the flag.
    private static final int JOURNAL_LIMIT = 10_000;
    // Guards every baseline, journal, token, observer and generation field below. The observer's
    // onChange on the main looper and the plugin methods update them together, so each
    // read-modify-write happens inside synchronized blocks on this object.
    private final Object mediaChangeLock = new Object();
    // readMediaChanges appends one batch of added, modified and removed URI strings per revision.
    // It then reads the batches back per desktop key from a given revision, and ackMediaChanges
    // passes acknowledged revisions to it.
    private final MediaStoreChangeJournal mediaChangeJournal = new MediaStoreChangeJournal();
    // Maps the random token returned with each delta to the desktop key and revision it covers. A
    // matching ack removes it, and installing or discarding a baseline clears the whole map.
    private final Map<String, ChangeToken> mediaChangeTokens = new HashMap<>();
    private ContentObserver mediaObserver;
    // Scope the baseline was scanned with, where null means every bucket. With baselinePhotos and
    // baselineVideos it must match the scope of a later readMediaChanges, or that read returns
    // scope_mismatch.
    private Set<String> baselineBuckets;
    private boolean baselinePhotos = true;
    private boolean baselineVideos = true;
    // Content URI string to size, modified time, MIME type and bucket for each row in scope; null
    // means no baseline is installed.
    private Map<String, MediaStoreChangeIndex.Entry> mediaBaselineIndex;
    // MediaStore generation taken before the baseline scan or last read, or 0 below API 30. A
    // broad change re-query asks for rows whose added or modified generation is above it.
    private long mediaBaselineGeneration;
    // MediaStore version captured with the baseline; a different current version makes
    // readMediaChanges answer media_store_version_changed.
    private String mediaBaselineVersion;
    // Revision of the newest journal batch, reset to 0 whenever a baseline is installed or
    // discarded.
    private long mediaRevision;
    // Set by every observer callback; readMediaChanges re-queries MediaStore only while this is
    // true.
    private boolean mediaObserverDirty;
    // Set when a notification URI does not name a single row, such as a whole collection URI. It
    // forces a full index re-query instead of per-item reads.
    private boolean broadObserverDirty;
    // Incremented once per observer callback. Scans and reads compare the value before and after
    // to tell whether a change arrived while they ran.
    private long observedChangeSerial;
    // Item URIs seen by the observer since the last read, used for targeted per-row re-queries.
    private final Set<String> pendingObservedUris = new HashSet<>();
    // Bumped by each full scan start, by discardMediaBaseline and by invalidateFullScan. A scan or
    // read that captured an older value abandons its result.
    private long fullScanGeneration;
    // Cleared only where a baseline is installed or discarded, so a journal overflow persists
    // across reads.
    private boolean journalLimitExceeded;

    @PluginMethod
    public void pickBackgroundFiles(PluginCall call) {
        // Uses the document picker rather than MediaStore so the chosen items can later be
        // reopened by URI. The persistable flag lets backgroundPickerDescriptor keep read access
        // after this activity result.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type plus EXTRA_MIME_TYPES narrows the picker to images, video and audio.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"image/*", "video/*", "audio/*"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(call, intent, "backgroundFilesPicked");
    }

    @ActivityCallback
    private void backgroundFilesPicked(PluginCall call, ActivityResult result) {
        // With no pending call there is nobody to answer, so the result is dropped.
        if (call == null) return;
        JSArray items = new JSArray();
        Intent data = result.getData();
        // A cancelled picker or empty result resolves with an empty items array instead of
        // rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            JSObject empty = new JSObject();
            empty.put("items", items);
            call.resolve(empty);
            return;
        }
        try {
            // Multiple selections arrive in ClipData, and a single pick may arrive only in
            // getData, so both are checked.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    // A throw for any one item leaves the loop, so the whole pick is rejected even
                    // if earlier items already took their grants.
                    items.put(backgroundPickerDescriptor(
                            data.getClipData().getItemAt(i).getUri()));
                }
            } else if (data.getData() != null) {
                items.put(backgroundPickerDescriptor(data.getData()));
            }
            JSObject out = new JSObject();
            out.put("items", items);
            call.resolve(out);
        } catch (Exception e) {
            Log.e(TAG, "Cannot retain background picker source", e);
            call.reject("Cannot retain selected file access", e);
        }
    }

    // Takes the persistable read grant first, then reads display name, size and last-modified time
    // from the provider. Providers that omit a column leave the default of null or 0 for it.
    private JSObject backgroundPickerDescriptor(Uri uri) throws Exception {
        getContext().getContentResolver().takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String filename = null;
        long size = 0;
        long modifiedMs = 0;
        try (Cursor cursor = getContext().getContentResolver().query(
                uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                null, null, null)) {
            // A null cursor or an empty result also leaves the defaults, which the check below
            // then rejects.
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                int modifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                if (nameIndex >= 0) filename = cursor.getString(nameIndex);
                if (sizeIndex >= 0) size = cursor.getLong(sizeIndex);
                if (modifiedIndex >= 0) modifiedMs = cursor.getLong(modifiedIndex);
            }
        }
        // An item without a display name, a positive size or a modification time gets no
        // clientId, and it fails the whole pick.
        if (filename == null || filename.isEmpty() || size <= 0L) {
            throw new IllegalStateException("Selected file has no local size");
        }
        JSObject item = new JSObject();
        // The client id combines the URI with the modified time in whole seconds. For example
        // 5_999 ms gives 5, and a provider without that column contributes 0.
        item.put("clientId", BackgroundPickerIdentity.clientId(uri.toString(), modifiedMs / 1000L));
        item.put("uri", uri.toString());
        item.put("filename", filename);
        item.put("sizeBytes", size);
        // The MIME type comes from the resolver, not the cursor, and may be null.
        item.put("mimeType", getContext().getContentResolver().getType(uri));
        item.put("sourcePlatform", "android");
        item.put("sourceUri", uri.toString());
        return item;
    }

    @PluginMethod
    public void prepareBackgroundCredential(PluginCall call) {
        // Stores the token for one paired computer through BackgroundTokenStore; both values are
        // required.
        String computerId = call.getString("computerId");
        String token = call.getString("token");
        if (computerId == null || token == null) {
            call.reject("Missing paired computer or token");
            return;
        }
        try {
            new BackgroundTokenStore(getContext()).put(computerId, token);
            JSObject out = new JSObject();
            out.put("stored", true);
            call.resolve(out);
        } catch (Exception e) {
            Log.e(TAG, "Cannot prepare background credential", e);
            call.reject("Cannot prepare background credential", e);
        }
    }

    @PluginMethod
    public void beginBackgroundBatch(PluginCall call) {
        // The token and host are saved before the batch begins, keyed by computer id. A failure of
        // either step rejects the call before batchStore().begin runs.
        String batchId = call.getString("batchId");
        String computerId = call.getString("computerId");
        String host = call.getString("host");
        String token = call.getString("token");
        if (batchId == null || computerId == null || host == null || token == null) {
            call.reject("Missing background batch parameters");
            return;
        }
        try {
            new BackgroundTokenStore(getContext()).put(computerId, token);
            // commit() writes synchronously and returns false on failure, which is turned into an
            // exception so the call rejects.
            boolean savedHost = getContext().getSharedPreferences(
                    BackgroundSyncService.HOST_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(computerId, host).commit();
            if (!savedHost) {
                throw new IllegalStateException("Cannot save paired computer address");
            }
            // heicSyncMode defaults to "off" when the caller omits it.
            batchStore().begin(batchId, computerId, call.getString("heicSyncMode", "off"));
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Cannot begin background batch", e);
            call.reject("Cannot begin background batch", e);
        }
    }

    @PluginMethod
    public void appendBackgroundBatchPage(PluginCall call) {
        // Pages go into the same cached store instance that beginBackgroundBatch used through
        // batchStore().
        JSArray items = call.getArray("items");
        if (items == null) {
            call.reject("Missing background batch items");
            return;
        }
        try {
            batchStore().append(items);
            call.resolve();
        } catch (Exception e) {
            call.reject("Cannot append background batch items", e);
        }
    }

    @PluginMethod
    public void commitBackgroundBatch(PluginCall call) {
        try {
            // The batch is committed before the service is started with ACTION_START, so the
            // service never starts when the commit throws.
            batchStore().commit();
            startBackgroundService(BackgroundSyncService.ACTION_START);
            call.resolve();
        } catch (Exception e) {
            call.reject("Cannot start background batch", e);
        }
    }

    @PluginMethod
    public void abortBackgroundBatchHandoff(PluginCall call) {
        // Delegates to the cached store and resolves with no payload.
        batchStore().abortHandoff();
        call.resolve();
    }

    @PluginMethod
    public void getBackgroundBatchStatus(PluginCall call) {
        try {
            // Uses a fresh store instance rather than the cached one, and reads the batch as
            // currently saved.
            BackgroundBatchStore store =
                    new BackgroundBatchStore(getContext());
            JSONObject batch = store.read();
            JSObject out = new JSObject();
            if (batch == null) {
                out.put("batch", JSONObject.NULL);
            } else {
                JSONArray items = batch.getJSONArray("items");
                // nextIndex points at the item being or about to be sent. Once it reaches the item
                // count, currentFilename is empty; for example three items with nextIndex 3 give
                // "".
                int nextIndex = batch.optInt("nextIndex", 0);
                JSONObject result = new JSONObject();
                result.put("batchId", batch.getString("batchId"));
                result.put("computerId", batch.getString("computerId"));
                result.put("state", batch.optString("state"));
                result.put("nextIndex", nextIndex);
                result.put("total", items.length());
                result.put("lastError", batch.optString("lastError"));
                result.put("currentFilename",
                        nextIndex < items.length() ? items.getJSONObject(nextIndex).optString("filename") : "");
                // continuationMode is reported only when the saved batch has it.
                if (batch.has("continuationMode")) {
                    result.put("continuationMode", batch.optString("continuationMode"));
                }

                // The four arrays are parallel: position i in each describes item i. Missing
                // fields default to an empty name, size 0, state "pending" and not already
                // present.
                BackgroundProgressSummary.Input progressInput =
                        new BackgroundProgressSummary.Input();
                int total = items.length();
                progressInput.names = new String[total];
                progressInput.sizes = new long[total];
                progressInput.states = new String[total];
                progressInput.alreadyPresent = new boolean[total];
                for (int i = 0; i < total; i++) {
                    JSONObject item = items.getJSONObject(i);
                    progressInput.names[i] = item.optString("filename");
                    progressInput.sizes[i] = item.optLong("sizeBytes", 0L);
                    progressInput.states[i] = item.optString("state", "pending");
                    progressInput.alreadyPresent[i] = item.optBoolean("alreadyPresent", false);
                }
                progressInput.nextIndex = nextIndex;
                progressInput.batchState = batch.optString("state");
                String batchId = batch.getString("batchId");
                // Live counters for the current item are looked up by batch id and by nextIndex,
                // so a status read mid-transfer includes bytes of the item in flight.
                BackgroundProgressSummary.Result summary = BackgroundProgressSummary.summarize(
                        progressInput,
                        BackgroundLiveProgress.indexFor(batchId),
                        BackgroundLiveProgress.bytesFor(batchId, nextIndex));
                result.put("bytesTotal", summary.bytesTotal);
                result.put("bytesDone", summary.bytesDone);
                result.put("confirmedCount", summary.confirmedCount);
                result.put("alreadyPresentCount", summary.alreadyPresentCount);
                result.put("failedCount", summary.failedCount);
                result.put("currentBytesSent", summary.currentBytesSent);
                result.put("currentBytesTotal", summary.currentBytesTotal);
                JSONArray recent = new JSONArray();
                // The recent sizes and states are read at the same positions as the recent names.
                for (int i = 0; i < summary.recentNames.length; i++) {
                    JSONObject item = new JSONObject();
                    item.put("filename", summary.recentNames[i]);
                    item.put("sizeBytes", summary.recentSizes[i]);
                    item.put("state", summary.recentStates[i]);
                    recent.put(item);
                }
                result.put("recentItems", recent);

                out.put("batch", result);
            }
            call.resolve(out);
        } catch (Exception e) {
            // A saved batch lacking items, batchId or computerId fails JSON access and rejects the
            // call.
            call.reject("Cannot read background batch", e);
        }
    }

    @PluginMethod
    public void pauseBackgroundBatch(PluginCall call) {
        // Pause and cancel go through plain startService, since only ACTION_START uses the
        // foreground start path.
        startBackgroundService(BackgroundSyncService.ACTION_PAUSE);
        call.resolve();
    }

    @PluginMethod
    public void resumeBackgroundBatch(PluginCall call) {
        try {
            BackgroundBatchStore store = new BackgroundBatchStore(getContext());
            JSONObject batch = store.read();
            if (batch == null) {
                call.reject("No background batch to resume");
                return;
            }
            // The state is reset to queued and saved before the service is told to start, so the
            // service reads the new state.
            batch.put("state", "queued");
            store.write(batch);
            startBackgroundService(BackgroundSyncService.ACTION_START);
            call.resolve();
        } catch (Exception e) {
            call.reject("Cannot resume background batch", e);
        }
    }

    @PluginMethod
    public void cancelBackgroundBatch(PluginCall call) {
        startBackgroundService(BackgroundSyncService.ACTION_CANCEL);
        call.resolve();
    }

    private BackgroundBatchStore backgroundBatchStore;

    // Created lazily on first use and then reused by begin, append, commit and abort.
    private BackgroundBatchStore batchStore() {
        if (backgroundBatchStore == null) {
            backgroundBatchStore = new BackgroundBatchStore(getContext());
        }
        return backgroundBatchStore;
    }

    private void startBackgroundService(String action) {
        Intent intent = new Intent(getContext(), BackgroundSyncService.class);
        intent.setAction(action);
        // On API 26 and above, ACTION_START uses startForegroundService; every other action uses
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && BackgroundSyncService.ACTION_START.equals(action)) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
    }

    // Returns the new generation. Any scan that captured an older value is now stale: two
    // overlapping scans get 4 and 5, and the first then sees 4 != 5 and gives up.
    private long beginFullScan() {
        synchronized (mediaChangeLock) {
            fullScanGeneration += 1L;
            return fullScanGeneration;
        }
    }

    // A scan checks this while it runs and again before committing, so invalidation stops it
    // between rows.
    private boolean isFullScanGenerationCurrent(long generation) {
        synchronized (mediaChangeLock) {
            return generation == fullScanGeneration;
        }
    }

    @Override
    public void load() {
        super.load();
        // The Handler on the main looper makes onChange run on the main thread, which is why the
        // shared fields are updated under the lock.
        mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                synchronized (mediaChangeLock) {
                    observedChangeSerial += 1L;
                    mediaObserverDirty = true;
                    // A URI whose last segment is all digits names one row and is kept for a
                    // targeted re-query; anything else marks the whole baseline for a full
                    // re-query.
                    if (isItemUri(uri)) {
                        pendingObservedUris.add(uri.toString());
                    } else {
                        broadObserverDirty = true;
                    }
                }
                Log.i(TAG,
                        "media_change_observed platform=android count=1");
                JSObject payload = new JSObject();
                payload.put("observedChanges", 1);
                // Each callback emits one mediaChanged event with a count of 1. No MediaStore
                // query happens here; reading the change is left to readMediaChanges.
                notifyListeners("mediaChanged", payload);
            }
        };
        ContentResolver resolver = getContext().getContentResolver();
        // Registered with notifyForDescendants true, so changes to single rows such as
        // .../images/media/42 are delivered as well as changes to the collection.
        resolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        resolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // API 33 split storage access into per-type media permissions, so both are requested
        // there. Both branches finish through the checkPermissions callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionForAliases(new String[]{"readMediaImages", "readMediaVideo"}, call, "checkPermissions");
        } else {
            requestPermissionForAlias("readExternalStorage", call, "checkPermissions");
        }
    }

    @PluginMethod
    public void cancelUpload(PluginCall call) {
        // Read by the upload loop before each chunk and around retries. doUploadChunks resets it
        // at its start, so it affects only the upload in progress.
        cancelRequested = true;
        Log.d(TAG, "cancelUpload requested");
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Unregistering may throw if the observer was already removed; that is logged and ignored
        // so shutdown continues.
        if (mediaObserver != null) {
            try {
                getContext().getContentResolver().unregisterContentObserver(mediaObserver);
            } catch (RuntimeException e) {
                Log.w(TAG,
                        "media observer unregister failed: " + e.getMessage());
            }
            mediaObserver = null;
        }
        // shutdownNow interrupts a running upload. Later uploadChunks calls turn the executor's
        // RejectedExecutionException into a rejection.
        uploadExecutor.shutdownNow();
        super.handleOnDestroy();
    }
    // Volatile because cancelUpload writes it on the plugin call thread while the upload runs on
    // the executor thread.
    private volatile boolean cancelRequested = false;
    
    private static final String TAG = "MediaStorePlugin";
    // Runs doUploadChunks off the plugin thread so that chunk posting and retry sleeps do not
    // block other calls.
    private final ExecutorService uploadExecutor = UploadExecutors.newUploadExecutor();

    // Binary megabytes with one decimal, used only in log text; 5_242_880 bytes gives "5.0 MB".
    private static String megabytes(long bytes) {
        return String.format("%.1f MB", bytes / 1024.0 / 1024.0);
    }

    /**
     * Reads a numeric field that may arrive either as a string or as a number,
     * falling back to defaultVal when neither is present.
     */
    private static long getLongField(PluginCall call, String key, long defaultVal) {
        // 1. Try the string form first
        String s = call.getString(key, null);
        // A string that fails to parse is logged and the numeric form is tried next. "42" gives
        // 42, and a number 42.9 is truncated to 42 by longValue.
        if (s != null) {
            try { return Long.parseLong(s); } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid " + key + " string value: " + s);
            }
        }
        // 2. Then the numeric form
        Double d = call.getDouble(key, null);
        // When the key holds neither form, the default is returned.
        if (d != null) return d.longValue();
        return defaultVal;
    }

    /** Probe actual byte length from a content URI via AssetFileDescriptor. */
    private long probeUriSize(Uri uri) {
        try (android.content.res.AssetFileDescriptor afd =
                getContext().getContentResolver().openAssetFileDescriptor(uri, "r")) {
            // A descriptor reporting an unknown length of -1 is clamped to 0, and any exception
            // also yields 0. Callers treat 0 as no readable bytes.
            return afd != null ? Math.max(0, afd.getLength()) : 0;
        } catch (Exception e) {
            Log.w(TAG, "probeUriSize failed for " + uri + ": " + e.getMessage());
            return 0;
        }
    }

    private long resolveMediaSize(Uri uri, long reportedSize) {
        // The URI is probed only when the reported size is not positive; otherwise 0 is passed as
        // the probe. Rows with a good MediaStore size never open the file.
        return MediaStoreChangeIndex.resolveSize(
                reportedSize,
                reportedSize > 0 ? 0 : probeUriSize(uri));
    }

    private String sha256Uri(Uri uri) {
        // Streams the whole item through SHA-256 in 1 MiB reads, so memory stays bounded even for
        // large videos. Any failure gives null, and the descriptor then omits contentHash.
        try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
            if (input == null) return null;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder text = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff" and
                // the result is always 64 lowercase hex digits.
                text.append(String.format("%02x", value & 0xff));
            }
            return text.toString();
        } catch (Exception e) {
            Log.w(TAG, "delta hash unavailable for " + uri + ": " + e.getMessage());
            return null;
        }
    }

    private String sha256File(File file) {
        // Same digest and hex form as sha256Uri, but over a local file such as a converted JPEG.
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder text = new StringBuilder(64);
            for (byte value : digest.digest()) {
                text.append(String.format("%02x", value & 0xff));
            }
            return text.toString();
        } catch (Exception e) {
            Log.w(TAG, "delta file hash unavailable: " + e.getMessage());
            return null;
        }
    }

    private ContentEvidence contentEvidenceForUri(
        Uri uri, String mimeType, String name, long size, String heicSyncMode
    ) {
        // The default MIME type is only for the result; the conversion gate gets the raw, possibly
        // null, value.
        String resolvedMimeType = mimeType != null
            ? mimeType
            : "application/octet-stream";
        // The hash, size, name and MIME type describe the bytes that would be uploaded. When the
        // gate says convert, they come from the converted JPEG rather than the original.
        if (!HeicConversionGate.shouldConvert(
            heicSyncMode, mimeType, Build.VERSION.SDK_INT
        )) {
            return new ContentEvidence(
                sha256Uri(uri), size, name, resolvedMimeType
            );
        }

        // The temp JPEG is deleted in finally on both the success and the fallback path, after its
        // hash and length are read.
        File converted = null;
        try {
            converted = convertHeicToJpeg(uri);
            return new ContentEvidence(
                sha256File(converted),
                converted.length(),
                swapToJpegExtension(name),
                "image/jpeg"
            );
        } catch (Exception e) {
            // When conversion fails, the evidence falls back to the original file's hash, size,
            // name and type.
            Log.w(
                TAG,
                "delta HEIC conversion failed; hashing original: " +
                    e.getMessage()
            );
            return new ContentEvidence(
                sha256Uri(uri), size, name, resolvedMimeType
            );
        } finally {
            if (converted != null) converted.delete();
        }
    }

    // Immutable result of contentEvidenceForUri; contentHash may be null when hashing failed.
    private static final class ContentEvidence {
        final String contentHash;
        final long size;
        final String name;
        final String mimeType;

        ContentEvidence(
            String contentHash, long size, String name, String mimeType
        ) {
            this.contentHash = contentHash;
            this.size = size;
            this.name = name;
            this.mimeType = mimeType;
        }
    }

    /**
     * Count media files on the device matching the given bucket and media type filters.
     * Does NOT read actual file bytes — only queries MediaStore for a row count.
     * Resolves { count, tombstonedIds }.
     */
    @PluginMethod
    public void countMediaFiles(PluginCall call) {
        // Parse selected buckets
        Set<String> selectedBuckets = null;
        // Blank bucket names are dropped; if nothing remains, the filter becomes null, meaning
        // every bucket.
        JSArray bucketsArr = call.getArray("buckets", null);
        if (bucketsArr != null && bucketsArr.length() > 0) {
            selectedBuckets = new HashSet<>();
            for (int i = 0; i < bucketsArr.length(); i++) {
                String b = bucketsArr.optString(i, "");
                if (!b.isEmpty()) selectedBuckets.add(b);
            }
            if (selectedBuckets.isEmpty()) selectedBuckets = null;
        }

        // Parse media types
        boolean includePhotos = true;
        // A non-empty mediaTypes list turns both types off and then back on only for exact
        // "Photos" or "Videos". For example ["Audio"] selects neither, so no query runs and the
        // count is 0.
        boolean includeVideos = true;
        JSArray mediaTypes = call.getArray("mediaTypes", null);
        if (mediaTypes != null && mediaTypes.length() > 0) {
            includePhotos = false;
            includeVideos = false;
            for (int i = 0; i < mediaTypes.length(); i++) {
                String t = mediaTypes.optString(i, "");
                if ("Photos".equals(t)) includePhotos = true;
                if ("Videos".equals(t)) includeVideos = true;
            }
        }

        // Check permissions
        boolean hasPermission;
        // On API 33 and above, only the permission for each requested type must be granted; below
        // that the single storage permission covers both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean canImg = !includePhotos || getPermissionState("readMediaImages") == PermissionState.GRANTED;
            boolean canVid = !includeVideos || getPermissionState("readMediaVideo") == PermissionState.GRANTED;
            hasPermission = canImg && canVid;
        } else {
            hasPermission = getPermissionState("readExternalStorage") == PermissionState.GRANTED;
        }
        // A missing permission resolves with count 0 and permissionDenied, rather than rejecting.
        if (!hasPermission) {
            Log.w(TAG,
                    "Media read permission not granted for countMediaFiles (API " + Build.VERSION.SDK_INT + ")");
            JSObject perm = new JSObject();
            perm.put("count", 0);
            perm.put("permissionDenied", true);
            perm.put("tombstonedIds", new JSArray());
            call.resolve(perm);
            return;
        }

        ContentResolver resolver = getContext().getContentResolver();

        // Build URI list
        List<Uri> uris = new ArrayList<>();
        if (includePhotos) uris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (includeVideos) uris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        // Build selection for bucket filtering (use WHERE clause instead of post-filtering)
        String selection = null;
        String[] selectionArgs = null;
        // The bucket filter goes into the SQL selection with one placeholder per name. Two buckets
        // give "bucket_display_name IN (?,?)" with the names as arguments.
        if (selectedBuckets != null) {
            StringBuilder sb = new StringBuilder();
            selectionArgs = selectedBuckets.toArray(new String[0]);
            for (int i = 0; i < selectionArgs.length; i++) {
                if (i > 0) sb.append(",");
                sb.append("?");
            }
            selection = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " IN (" + sb + ")";
        }

        // Only select _id for count() — avoids loading unnecessary columns
        String[] projection = new String[]{ MediaStore.MediaColumns._ID };
        // The projection holds only the id column because only the row count is used.
        long count = 0;

        for (Uri contentUri : uris) {
            try (Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs, null)) {
                if (cursor == null) {
                    Log.w(TAG, "null cursor for countMediaFiles " + contentUri);
                    continue;
                }
                // Counts from images and video add up; a null cursor or failed query adds nothing
                // and the call still resolves.
                count += cursor.getCount();
            } catch (Exception e) {
                Log.e(TAG, "countMediaFiles query failed: " + e.getMessage());
            }
        }

        JSObject result = new JSObject();
        result.put("count", count);
        // tombstonedIds is always returned empty here.
        result.put("tombstonedIds", new JSArray());
        call.resolve(result);
    }

    @PluginMethod
    public void getMediaFiles(PluginCall call) {
        JSArray mediaTypes = call.getArray("mediaTypes", null);
        // No mediaTypes, or an empty list, means both photos and videos.
        boolean includePhotos = mediaTypes == null || mediaTypes.length() == 0;
        boolean includeVideos = mediaTypes == null || mediaTypes.length() == 0;
        if (mediaTypes != null && mediaTypes.length() > 0) {
            includePhotos = false; includeVideos = false;
            for (int i = 0; i < mediaTypes.length(); i++) {
                String t = mediaTypes.optString(i, "");
                if ("Photos".equals(t)) includePhotos = true;
                if ("Videos".equals(t)) includeVideos = true;
            }
        }

        // START PERMISSION CHECK
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean canReadImages = !includePhotos || getPermissionState("readMediaImages") == PermissionState.GRANTED;
            boolean canReadVideos = !includeVideos || getPermissionState("readMediaVideo") == PermissionState.GRANTED;
            hasPermission = canReadImages && canReadVideos;
        } else {
            hasPermission = getPermissionState("readExternalStorage") == PermissionState.GRANTED;
        }

        if (!hasPermission) {
            Log.w(TAG, "Media read permission not granted (API " + Build.VERSION.SDK_INT + ")");
            JSObject perm = new JSObject();
            perm.put("files", new JSArray());
            perm.put("permissionDenied", true);
            call.resolve(perm);
            return;
        }
        // END PERMISSION CHECK

        JSArray bucketsArr = call.getArray("buckets", null);
        // Unlike countMediaFiles, the bucket filter here is applied row by row after the query,
        // and blank names are kept.
        Set<String> selectedBuckets = null;
        if (bucketsArr != null && bucketsArr.length() > 0) {
            selectedBuckets = new HashSet<>();
            for (int i = 0; i < bucketsArr.length(); i++) {
                try { selectedBuckets.add(bucketsArr.getString(i)); } catch (Exception ignored) {}
            }
        }
        // installBaseline asks for the lightweight index to be built and committed as the new
        // change baseline along with the file list.
        boolean installBaseline = Boolean.TRUE.equals(
                call.getBoolean("installBaseline", false));
        // The generation, version and observer serial are captured before any row is read. Changes
        // made during the scan then show up later as newer generations or a higher serial.
        long scanGeneration = beginFullScan();
        long generationBeforeScan = installBaseline
                ? captureMediaStoreGeneration() : 0;
        String versionBeforeScan = installBaseline
                ? captureMediaStoreVersion() : null;
        // Compared at commit time: a higher serial means the observer fired during the scan.
        long serialBeforeScan;
        synchronized (mediaChangeLock) {
            serialBeforeScan = observedChangeSerial;
        }
        // The index uses the same filters as the listing and the scan generation, so a newer scan
        // or invalidation makes it return null.
        Map<String, MediaStoreChangeIndex.Entry> scanIndex = installBaseline
                ? queryMediaIndex(
                        selectedBuckets, includePhotos, includeVideos, scanGeneration)
                : null;
        // A scan superseded during index building rejects rather than returning a list from an
        // outdated scan.
        if (!isFullScanGenerationCurrent(scanGeneration)) {
            call.reject("media_full_scan_invalidated");
            return;
        }

        JSArray result = new JSArray();
        ContentResolver resolver = getContext().getContentResolver();

        List<Uri> uris = new ArrayList<>();
        if (includePhotos) uris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (includeVideos) uris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        // Query both date_taken (datetaken) and date_modified.
        // date_taken can be missing, so the capture date falls back to date_modified.
        String[] projection = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
        };

        // Cleared by a null cursor or a failed query. With installBaseline, an incomplete listing
        // must not become a baseline.
        boolean complete = true;
        for (Uri contentUri : uris) {
            try (Cursor cursor = resolver.query(contentUri, projection, null, null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                if (cursor == null) {
                    Log.w(TAG, "null cursor for " + contentUri);
                    complete = false;
                    continue;
                }
                int idCol    = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                int nameCol  = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                int sizeCol  = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                int modCol   = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
                // DATE_TAKEN is looked up leniently and may be -1; the other columns throw if
                // missing, which fails this collection's query.
                int takenCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
                int mimeCol  = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
                int bucketCol= cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                
                Log.d(TAG, "Query " + contentUri + " → " + cursor.getCount() + " rows");
                
                while (cursor.moveToNext()) {
                    // Checked on every row so that an invalidation stops a long scan promptly.
                    if (!isFullScanGenerationCurrent(scanGeneration)) {
                        call.reject("media_full_scan_invalidated");
                        return;
                    }
                    String bucket = cursor.getString(bucketCol);
                    if (selectedBuckets != null && !selectedBuckets.contains(bucket)) continue;

                    long mediaId = cursor.getLong(idCol);
                    String name  = cursor.getString(nameCol);
                    long size    = cursor.getLong(sizeCol);
                    // DATE_MODIFIED is in seconds; 1234 becomes 1_234_000 ms.
                    long sourceModifiedMs = cursor.getLong(modCol) * 1000L;
                    long takenMs = takenCol >= 0 ? cursor.getLong(takenCol) : -1L;
                    // The capture date comes from CaptureDateResolver given the taken time, -1
                    // when absent, and the modified time in ms.
                    long captureDateMs = CaptureDateResolver.resolveCaptureDateMillis(
                        takenMs,
                        sourceModifiedMs
                    );
                    String mime  = cursor.getString(mimeCol);

                    // Rows without a display name are skipped after their columns are read.
                    if (name == null) continue;
                    Uri fileUri = ContentUris.withAppendedId(contentUri, mediaId);

                    // If MediaStore reports size=0 but the file actually has content, probe it directly.
                    if (size == 0) {
                        // A probe of 0 or less skips the row, matching queryMediaIndex, which also
                        // leaves zero-size rows out of the baseline.
                        long probed = probeUriSize(fileUri);
                        if (probed == 0) {
                            // Still empty after probe — cloud-only or not yet scanned
                            Log.w(TAG, "Skipping " + name + ": MediaStore SIZE=0 and URI probe=0 (cloud-only or pending scan)");
                            continue;
                        }
                        Log.i(TAG, "MediaStore SIZE=0 for " + name + " but URI has " + probed + " bytes — using URI size");
                        size = probed;
                    }

                    JSObject file = new JSObject();
                    file.put("name", name);
                    file.put("path", fileUri.toString());
                    file.put("size", size);
                    file.put("mtime", captureDateMs);
                    file.put("sourceModifiedAt", sourceModifiedMs);
                    file.put("mimeType", mime != null ? mime : "application/octet-stream");
                    file.put("sourcePlatform", "android");
                    // The content URI string serves as asset, resource and source id. It is also
                    // the key used by the baseline index, the journal and removedSourceAssetIds,
                    // so later deltas name items the same way.
                    file.put("sourceAssetId", fileUri.toString());
                    file.put("sourceResourceId", fileUri.toString());
                    file.put("sourceUri", fileUri.toString());
                    file.put("mediaStoreId", String.valueOf(mediaId));
                    file.put("bucketName", bucket);
                    file.put("originalFilename", name);
                    result.put(file);
                }
            } catch (Exception e) {
                Log.e(TAG, "Query failed: " + e.getMessage());
                complete = false;
            }
        }
        JSObject response = new JSObject();
        response.put("files", result);
        // Checked again after the loop because an invalidation may arrive after the last row.
        if (!isFullScanGenerationCurrent(scanGeneration)) {
            call.reject("media_full_scan_invalidated");
            return;
        }
        // With installBaseline, an incomplete listing or failed index rejects the whole call,
        // discarding the file list too.
        if (installBaseline && (!complete || scanIndex == null)) {
            call.reject("media_full_scan_incomplete");
            return;
        }
        if (installBaseline && complete && scanIndex != null) {
            boolean committed;
            // Committing under the lock with a final generation check means a concurrent discard
            // or invalidation either wins before this point or happens after the commit.
            synchronized (mediaChangeLock) {
                committed = scanGeneration == fullScanGeneration;
                if (committed) {
                    mediaBaselineIndex = scanIndex;
                    baselineBuckets = selectedBuckets == null
                            ? null : new HashSet<>(selectedBuckets);
                    baselinePhotos = includePhotos;
                    baselineVideos = includeVideos;
                    mediaBaselineGeneration = generationBeforeScan;
                    mediaBaselineVersion = versionBeforeScan;
                    mediaRevision = 0;
                    mediaChangeJournal.clear();
                    mediaChangeTokens.clear();
                    // If the observer fired during the scan, say serial 7 before and 9 now, both
                    // dirty flags are set. The next read then fully re-queries instead of trusting
                    // a baseline that may miss those changes.
                    boolean changedDuringScan = observedChangeSerial
                            > serialBeforeScan;
                    mediaObserverDirty = changedDuringScan;
                    broadObserverDirty = changedDuringScan;
                    pendingObservedUris.clear();
                    journalLimitExceeded = false;
                }
            }
            if (!committed) {
                call.reject("media_full_scan_invalidated");
                return;
            }
            Log.i(TAG,
                    "media_baseline_installed platform=android count=" + scanIndex.size());
        }
        call.resolve(response);
    }

    @PluginMethod
    public void discardMediaBaseline(PluginCall call) {
        // The generation bump makes any running scan or read drop its result. The remaining fields
        // return to the state before any baseline, including both media types on.
        synchronized (mediaChangeLock) {
            fullScanGeneration += 1L;
            mediaBaselineIndex = null;
            baselineBuckets = null;
            baselinePhotos = true;
            baselineVideos = true;
            mediaBaselineVersion = null;
            mediaBaselineGeneration = 0;
            mediaRevision = 0;
            mediaChangeJournal.clear();
            mediaChangeTokens.clear();
            mediaObserverDirty = false;
            broadObserverDirty = false;
            pendingObservedUris.clear();
            journalLimitExceeded = false;
        }
        Log.i(TAG,
                "media_baseline_discarded platform=android");
        JSObject result = new JSObject();
        result.put("discarded", true);
        call.resolve(result);
    }

    @PluginMethod
    public void invalidateFullScan(PluginCall call) {
        // Only the generation moves, so the installed baseline stays. A running getMediaFiles
        // rejects and a running readMediaChanges returns baseline_changed_during_read.
        synchronized (mediaChangeLock) {
            fullScanGeneration += 1L;
        }
        Log.i(TAG,
                "media_full_scan_invalidated platform=android");
        JSObject result = new JSObject();
        result.put("invalidated", true);
        call.resolve(result);
    }

    private long captureMediaStoreGeneration() {
        // MediaStore.getGeneration exists only from API 30, so older devices get 0 and the
        // generation path is never used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 0;
        return MediaStore.getGeneration(getContext(), "external");
    }

    private String captureMediaStoreVersion() {
        // Returns null below API 29, where no version exists; versionMatches then accepts it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        // API 29 has only the single-argument getVersion; from API 30 the version of the external
        // volume is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return MediaStore.getVersion(getContext());
        }
        return MediaStore.getVersion(getContext(), "external");
    }

    private Map<String, Long> desktopCursors(PluginCall call) {
        // Parses desktopCursors entries of the form {desktopKey, revision}. Entries without a key
        // are skipped, negatives become 0 and duplicates keep the highest revision:
        // [{a,3},{a,5},{b,-2}] gives {a:5, b:0}, in first-seen order.
        Map<String, Long> result = new LinkedHashMap<>();
        JSArray values = call.getArray("desktopCursors", new JSArray());
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null) continue;
            String desktopKey = value.optString("desktopKey", "");
            if (desktopKey.isEmpty()) continue;
            long revision = Math.max(0, value.optLong("revision", 0));
            result.put(desktopKey, Math.max(
                    result.getOrDefault(desktopKey, 0L), revision));
        }
        return result;
    }

    private Map<String, MediaStoreChangeIndex.Entry> queryMediaIndex(
        Set<String> buckets,
        boolean includePhotos,
        boolean includeVideos,
        long scanGeneration
    ) {
        // Returns null on any failure instead of a partial map, so callers never diff against an
        // incomplete index.
        Map<String, MediaStoreChangeIndex.Entry> index = new LinkedHashMap<>();
        List<Uri> uris = new ArrayList<>();
        if (includePhotos) {
            uris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (includeVideos) {
            uris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        String[] projection = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        };
        for (Uri uri : uris) {
            try (Cursor cursor = getContext().getContentResolver().query(
                    uri, projection, null, null, null)) {
                // A scanGeneration of -1 disables the invalidation check. readMediaChanges passes
                // that and checks the generation itself at commit.
                if (cursor == null) return null;
                int idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                int sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                int modifiedIdx = cursor.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.DATE_MODIFIED);
                int mimeIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
                int bucketIdx = cursor.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    if (scanGeneration >= 0
                            && !isFullScanGenerationCurrent(scanGeneration)) {
                        return null;
                    }
                    String bucket = cursor.getString(bucketIdx);
                    if (buckets != null && !buckets.contains(bucket)) continue;
                    Uri itemUri = ContentUris.withAppendedId(uri, cursor.getLong(idx));
                    // Zero-size rows are left out, as in the listing, and a size of 0 triggers a
                    // probe of the file.
                    long resolvedSize = resolveMediaSize(itemUri, cursor.getLong(sizeIdx));
                    if (resolvedSize <= 0) {
                        Log.w(TAG,
                                "excluding zero-size row from baseline index: " + itemUri);
                        continue;
                    }
                    // Keyed by the same content URI string that getMediaFiles returns; the
                    // LinkedHashMap keeps query order.
                    index.put(itemUri.toString(), new MediaStoreChangeIndex.Entry(
                            resolvedSize,
                            cursor.getLong(modifiedIdx),
                            cursor.getString(mimeIdx),
                            bucket));
                }
            } catch (RuntimeException e) {
                Log.e(TAG,
                        "lightweight media index failed: " + e.getMessage());
                return null;
            }
        }
        return index;
    }

    private static boolean isItemUri(Uri uri) {
        // True only for a non-empty last segment made entirely of digits: .../images/media/42 is
        // true, .../images/media is false.
        if (uri == null) return false;
        String lastSegment = uri.getLastPathSegment();
        if (lastSegment == null || lastSegment.isEmpty()) return false;
        for (int i = 0; i < lastSegment.length(); i++) {
            if (!Character.isDigit(lastSegment.charAt(i))) return false;
        }
        return true;
    }

    private MediaStoreChangeIndex.ItemRead queryMediaIndexEntry(
        String uriText,
        Set<String> buckets,
        boolean includePhotos,
        boolean includeVideos
    ) {
        // Returns found, missing or failed. Missing covers rows that are gone and rows now outside
        // the baseline scope, so a move out of a selected bucket looks like a removal.
        Uri uri = Uri.parse(uriText);
        String uriString = uri.toString();
        // The media type is inferred from the URI path: an image URI while photos are out of scope
        // counts as missing without a query.
        if (uriString.contains("/images/") && !includePhotos) {
            return MediaStoreChangeIndex.ItemRead.missing();
        }
        if (uriString.contains("/video/") && !includeVideos) {
            return MediaStoreChangeIndex.ItemRead.missing();
        }
        String[] projection = {
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        };
        try (Cursor cursor = getContext().getContentResolver().query(
                uri, projection, null, null, null)) {
            // A null cursor is a failed read, which forces a refresh; a cursor with no row means
            // the item was deleted.
            if (cursor == null) return MediaStoreChangeIndex.ItemRead.failed();
            if (!cursor.moveToFirst()) return MediaStoreChangeIndex.ItemRead.missing();
            String bucket = cursor.getString(cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
            if (buckets != null && !buckets.contains(bucket)) {
                return MediaStoreChangeIndex.ItemRead.missing();
            }
            long size = resolveMediaSize(
                    uri,
                    cursor.getLong(cursor.getColumnIndexOrThrow(
                            MediaStore.MediaColumns.SIZE)));
            // Zero-size rows are missing, consistent with their exclusion from the full index.
            if (size <= 0) return MediaStoreChangeIndex.ItemRead.missing();
            return MediaStoreChangeIndex.ItemRead.found(new MediaStoreChangeIndex.Entry(
                    size,
                    cursor.getLong(cursor.getColumnIndexOrThrow(
                            MediaStore.MediaColumns.DATE_MODIFIED)),
                    cursor.getString(cursor.getColumnIndexOrThrow(
                            MediaStore.MediaColumns.MIME_TYPE)),
                    bucket));
        } catch (RuntimeException e) {
            Log.w(TAG,
                    "item media index failed: " + e.getMessage());
            return MediaStoreChangeIndex.ItemRead.failed();
        }
    }

    private Set<String> queryRowsChangedAfterGeneration(
        long generation,
        Set<String> buckets,
        boolean includePhotos,
        boolean includeVideos
    ) {
        // Needs the generation columns from API 30. Null means no candidate set, either on older
        // devices or after a query failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        Set<String> result = new HashSet<>();
        List<Uri> uris = new ArrayList<>();
        if (includePhotos) {
            uris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (includeVideos) {
            uris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        String[] projection = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.GENERATION_ADDED,
            MediaStore.MediaColumns.GENERATION_MODIFIED,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        };
        // The same baseline generation fills both placeholders. With generation 100, a row added
        // at 101 is returned and one last modified at 100 is not.
        String[] args = {String.valueOf(generation), String.valueOf(generation)};
        for (Uri uri : uris) {
            try (Cursor cursor = getContext().getContentResolver().query(
                    uri,
                    projection,
                    MediaStore.MediaColumns.GENERATION_ADDED + " > ? OR " +
                    MediaStore.MediaColumns.GENERATION_MODIFIED + " > ?",
                    args,
                    null)) {
                if (cursor == null) return null;
                int idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                int addedIdx = cursor.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.GENERATION_ADDED);
                int modifiedIdx = cursor.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.GENERATION_MODIFIED);
                int bucketIdx = cursor.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    // Each returned row is re-checked in code with changedAfterGeneration before
                    // the bucket filter is applied.
                    if (!MediaStoreChangeIndex.changedAfterGeneration(
                            cursor.getLong(addedIdx),
                            cursor.getLong(modifiedIdx),
                            generation)) continue;
                    String bucket = cursor.getString(bucketIdx);
                    if (buckets != null && !buckets.contains(bucket)) continue;
                    result.add(ContentUris.withAppendedId(
                            uri, cursor.getLong(idx)).toString());
                }
            } catch (RuntimeException e) {
                Log.w(TAG,
                        "generation query failed: " + e.getMessage());
                return null;
            }
        }
        return result;
    }

    @PluginMethod
    public void readMediaChanges(final PluginCall call) {
        // The last revision this desktop has; 0 asks for everything still in the journal.
        final long sinceRevision =
                getLongField(call, "sinceRevision", 0);
        final String desktopKey = call.getString("desktopKey", "");
        // The desktop's HEIC mode decides whether descriptor hashes and sizes describe the
        // original or the converted JPEG.
        final String desktopHeicSyncMode = call.getString("heicSyncMode", "off");
        if (desktopKey.isEmpty()) {
            call.reject("Missing media change desktop identity");
            return;
        }
        JSArray bucketsArr = call.getArray("buckets", null);
        Set<String> buckets = null;
        if (bucketsArr != null && bucketsArr.length() > 0) {
            buckets = new HashSet<>();
            for (int i = 0; i < bucketsArr.length(); i++) {
                String value = bucketsArr.optString(i, "");
                if (!value.isEmpty()) buckets.add(value);
            }
            if (buckets.isEmpty()) buckets = null;
        }
        boolean includePhotos = true;
        boolean includeVideos = true;
        JSArray mediaTypes = call.getArray("mediaTypes", null);
        if (mediaTypes != null && mediaTypes.length() > 0) {
            includePhotos = false;
            includeVideos = false;
            for (int i = 0; i < mediaTypes.length(); i++) {
                String value = mediaTypes.optString(i, "");
                if ("Photos".equals(value)) includePhotos = true;
                if ("Videos".equals(value)) includeVideos = true;
            }
        }

        // The caller may report several desktops' cursors; the calling desktop's entry gets the
        // larger of its listed revision and sinceRevision. They are registered only when a
        // baseline exists and the scope matches.
        Map<String, Long> cursorsToRegister = desktopCursors(call);
        cursorsToRegister.put(desktopKey, Math.max(
                cursorsToRegister.getOrDefault(desktopKey, 0L), sinceRevision));
        boolean baselineAvailable;
        boolean scopeMatches;
        boolean pendingRead;
        boolean broadPendingRead;
        Map<String, MediaStoreChangeIndex.Entry> before;
        Set<String> oldBuckets;
        Set<String> pendingUris = new HashSet<>();
        boolean oldPhotos;
        boolean oldVideos;
        long serialBeforeRead;
        long generationBeforeRead;
        String storedVersion;
        long readValidityGeneration;
        // Snapshot of everything the diff needs, taken under the lock. The slow MediaStore queries
        // below then run without holding it, on copies of the index, buckets and pending URIs.
        synchronized (mediaChangeLock) {
            baselineAvailable = mediaBaselineIndex != null;
            scopeMatches = baselineAvailable
                    && MediaStoreScanScope.matches(
                            baselineBuckets,
                            baselinePhotos,
                            baselineVideos,
                            buckets,
                            includePhotos,
                            includeVideos);
            // Placeholders for the early-exit paths below, which never read them.
            if (!baselineAvailable || !scopeMatches) {
                pendingRead = false;
                broadPendingRead = false;
                before = null;
                oldBuckets = null;
                oldPhotos = false;
                oldVideos = false;
                serialBeforeRead = 0L;
                generationBeforeRead = 0L;
                storedVersion = null;
                readValidityGeneration = 0L;
            } else {
                // Cursors are handed to the journal before its entries are read back further down.
                mediaChangeJournal.registerCursors(cursorsToRegister);
                before = new LinkedHashMap<>(mediaBaselineIndex);
                oldBuckets = baselineBuckets == null
                        ? null : new HashSet<>(baselineBuckets);
                oldPhotos = baselinePhotos;
                oldVideos = baselineVideos;
                pendingRead = mediaObserverDirty;
                broadPendingRead = broadObserverDirty;
                pendingUris = new HashSet<>(pendingObservedUris);
                serialBeforeRead = observedChangeSerial;
                generationBeforeRead = mediaBaselineGeneration;
                readValidityGeneration = fullScanGeneration;
                storedVersion = mediaBaselineVersion;
            }
        }
        if (!baselineAvailable) {
            resolveRefreshRequired(call, "baseline_unavailable");
            return;
        }
        if (!scopeMatches) {
            resolveRefreshRequired(call, "scope_mismatch");
            return;
        }
        // The stored version is null below API 29. versionMatches decides whether a changed
        // MediaStore version invalidates the baseline.
        if (!MediaStoreChangeIndex.versionMatches(
                storedVersion, captureMediaStoreVersion())) {
            resolveRefreshRequired(call, "media_store_version_changed");
            return;
        }

        // Without an observed change the stored baseline is trusted, and only journal entries
        // already recorded are returned.
        if (pendingRead) {
            // Taken before the re-query. It and the observer serials feed generationToCommit,
            // which sets the generation for the next broad read.
            long afterGeneration = captureMediaStoreGeneration();
            Set<String> candidateIds = null;
            // For a broad change on API 30 and above, rows changed after the stored generation
            // become the candidate set for the diff; a failed query forces a refresh.
            if (broadPendingRead && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                candidateIds = queryRowsChangedAfterGeneration(
                        generationBeforeRead,
                        oldBuckets,
                        oldPhotos,
                        oldVideos);
                if (candidateIds == null) {
                    resolveRefreshRequired(call, "generation_query_failed");
                    return;
                }
            }
            Map<String, MediaStoreChangeIndex.Entry> after;
            // Broad changes, or a dirty flag with no item URIs, re-read the whole index. Otherwise
            // only the pending rows are re-read and applied on top of the baseline copy.
            if (broadPendingRead || pendingUris.isEmpty()) {
                after = queryMediaIndex(
                        oldBuckets, oldPhotos, oldVideos, -1L);
            } else {
                Map<String, MediaStoreChangeIndex.ItemRead> itemReads =
                        new LinkedHashMap<>();
                for (String uriText : pendingUris) {
                    itemReads.put(uriText, queryMediaIndexEntry(
                            uriText,
                            oldBuckets,
                            oldPhotos,
                            oldVideos));
                }
                MediaStoreChangeIndex.ItemApplyResult applied =
                        MediaStoreChangeIndex.applyItemReads(before, itemReads);
                // Any item read that failed, rather than found or missing, aborts with
                // refresh_required.
                if (applied.refreshRequired) {
                    resolveRefreshRequired(call, "item_query_failed");
                    return;
                }
                after = applied.index;
            }
            // With candidate ids the diff uses them, and it can report refreshRequired. Without
            // them the two indexes are compared in full.
            MediaStoreChangeIndex.Diff diff = candidateIds == null
                    ? MediaStoreChangeIndex.diff(before, after)
                    : MediaStoreChangeIndex.diffUsingChangedIds(
                            before, after, candidateIds);
            if (diff.refreshRequired) {
                resolveRefreshRequired(call, "incomplete_id_set");
                return;
            }
            synchronized (mediaChangeLock) {
                // If a full scan, discard or invalidation ran since the snapshot, nothing is
                // committed and the read returns refresh_required.
                boolean invalidated =
                        fullScanGeneration != readValidityGeneration;
                if (!invalidated) {
                    if (!diff.addedIds.isEmpty()
                            || !diff.modifiedIds.isEmpty()
                            || !diff.removedIds.isEmpty()) {
                        // A non-empty diff becomes one journal batch under the next revision, so
                        // revision 4 stores the batch as 5. At the limit the batch is dropped and
                        // the overflow flag set, but the index is still replaced.
                        if (mediaChangeJournal.size() >= JOURNAL_LIMIT) {
                            journalLimitExceeded = true;
                        } else {
                            long nextRevision = mediaRevision + 1;
                            mediaChangeJournal.append(nextRevision, diff);
                            mediaRevision = nextRevision;
                        }
                    }
                    mediaBaselineIndex = after;
                    // The committed generation depends on afterGeneration and on whether the
                    // serial moved during this read.
                    mediaBaselineGeneration =
                            MediaStoreChangeIndex.generationToCommit(
                                    afterGeneration,
                                    serialBeforeRead,
                                    observedChangeSerial);
                    // If the observer fired during this read, the dirty flag stays set. Only the
                    // URIs handled here leave the pending set, and the broad flag keeps its value.
                    mediaObserverDirty =
                            MediaStoreChangeIndex.changeArrivedDuringRead(
                                    serialBeforeRead, observedChangeSerial);
                    if (!mediaObserverDirty) {
                        broadObserverDirty = false;
                        pendingObservedUris.clear();
                    } else {
                        pendingObservedUris.removeAll(pendingUris);
                    }
                }
                if (invalidated) {
                    resolveRefreshRequired(call, "baseline_changed_during_read");
                    return;
                }
            }
        }

        LinkedHashMap<String, Boolean> added = new LinkedHashMap<>();
        LinkedHashMap<String, Boolean> modified = new LinkedHashMap<>();
        LinkedHashMap<String, Boolean> deleted = new LinkedHashMap<>();
        long revision;
        int observedChanges = 0;
        String refreshReason = null;
        synchronized (mediaChangeLock) {
            revision = mediaRevision;
            // A desktop ahead of the journal, for example at revision 7 after a new baseline reset
            // the counter to 0, cannot be served a delta and must refresh.
            if (journalLimitExceeded) {
                refreshReason = "journal_limit_exceeded";
            } else if (sinceRevision > mediaRevision) {
                refreshReason = "revision_ahead_of_journal";
            } else {
                // Collapse the journal batches so each id ends up in its latest state.
                for (MediaStoreChangeJournal.Batch batch
                        : mediaChangeJournal.entriesFor(desktopKey, sinceRevision)) {
                    // Later batches override earlier ones: added then modified stays added, added
                    // then removed ends as deleted, removed then added ends as added.
                    for (String id : batch.addedIds) {
                        deleted.remove(id);
                        modified.remove(id);
                        added.put(id, true);
                        observedChanges++;
                    }
                    // A modification of an id already in added does not move it to modified.
                    for (String id : batch.modifiedIds) {
                        deleted.remove(id);
                        if (!added.containsKey(id)) modified.put(id, true);
                        observedChanges++;
                    }
                    // observedChanges counts every id occurrence across batches, so an add, a
                    // modify and a remove of one item count 3 while the delta holds one id.
                    for (String id : batch.removedIds) {
                        added.remove(id);
                        modified.remove(id);
                        deleted.put(id, true);
                        observedChanges++;
                    }
                }
            }
        }
        if (refreshReason != null) {
            resolveRefreshRequired(call, refreshReason);
            return;
        }
        // Nothing to report returns unchanged with no token, so there is nothing to acknowledge.
        if (added.isEmpty() && modified.isEmpty() && deleted.isEmpty()) {
            JSObject unchanged = new JSObject();
            unchanged.put("kind", "unchanged");
            unchanged.put("revision", revision);
            unchanged.put("observedChanges", observedChanges);
            Log.i(TAG,
                    "incremental_scan_unchanged platform=android count=0");
            call.resolve(unchanged);
            return;
        }

        // Descriptors re-read the current rows. If any id yields none, such as a row deleted since
        // the journal entry, the counts differ and the whole delta becomes refresh_required; three
        // added ids with two descriptors fail this check.
        JSArray addedDescriptors = descriptorsForIds(added.keySet(), desktopHeicSyncMode);
        JSArray modifiedDescriptors = descriptorsForIds(modified.keySet(), desktopHeicSyncMode);
        if (addedDescriptors.length() != added.size()
                || modifiedDescriptors.length() != modified.size()) {
            resolveRefreshRequired(call, "delta_descriptor_unavailable");
            return;
        }
        JSArray removed = new JSArray();
        for (String id : deleted.keySet()) removed.put(id);
        // The token binds this delta to the desktop and its toRevision; ackMediaChanges needs both
        // to match.
        String token = UUID.randomUUID().toString();
        synchronized (mediaChangeLock) {
            mediaChangeTokens.put(token, new ChangeToken(desktopKey, revision));
        }
        JSObject result = new JSObject();
        result.put("kind", "delta");
        result.put("token", token);
        result.put("fromRevision", sinceRevision);
        result.put("toRevision", revision);
        result.put("added", addedDescriptors);
        result.put("modified", modifiedDescriptors);
        result.put("removedSourceAssetIds", removed);
        result.put("observedChanges", observedChanges);
        Log.i(TAG,
                "incremental_scan_done platform=android count=" + observedChanges);
        call.resolve(result);
    }

    @PluginMethod
    public void ackMediaChanges(PluginCall call) {
        // A token is single use: a matched ack removes it, and an unknown token, a different
        // desktop key or an empty key gives acknowledged false rather than a rejection.
        String token = call.getString("token", "");
        String desktopKey = call.getString("desktopKey", "");
        boolean matched = false;
        synchronized (mediaChangeLock) {
            ChangeToken change = mediaChangeTokens.get(token);
            // Tokens are cleared when a baseline is installed or discarded, so an ack arriving
            // after that does not match.
            if (change != null && change.desktopKey.equals(desktopKey) && !desktopKey.isEmpty()) {
                mediaChangeTokens.remove(token);
                mediaChangeJournal.acknowledge(desktopKey, change.toRevision);
                matched = true;
            }
        }
        JSObject result = new JSObject();
        result.put("acknowledged", matched);
        call.resolve(result);
    }

    private void resolveRefreshRequired(PluginCall call, String reason) {
        // Resolves rather than rejects, returning the current revision and zero observed changes
        // with the reason string.
        long revision;
        synchronized (mediaChangeLock) {
            revision = mediaRevision;
        }
        JSObject result = new JSObject();
        result.put("kind", "refresh_required");
        result.put("reason", reason);
        result.put("revision", revision);
        result.put("observedChanges", 0);
        Log.w(TAG,
                "incremental_scan_refresh_required platform=android reason=" + reason);
        call.resolve(result);
    }

    private JSArray descriptorsForIds(Set<String> ids, String desktopHeicSyncMode) {
        // Ids that produce no descriptor are skipped; readMediaChanges detects the shortfall by
        // comparing counts.
        JSArray descriptors = new JSArray();
        for (String id : ids) {
            JSObject descriptor = descriptorForUri(
                Uri.parse(id), desktopHeicSyncMode
            );
            if (descriptor != null) descriptors.put(descriptor);
        }
        return descriptors;
    }

    private JSObject descriptorForUri(Uri uri, String desktopHeicSyncMode) {
        // Builds the same fields as getMediaFiles for one row, plus contentHash when hashing
        // succeeded. Hashing reads the whole file, and for HEIC with conversion allowed it also
        // decodes it.
        String[] projection = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        };
        try (Cursor cursor = getContext().getContentResolver().query(
                uri, projection, null, null, null)) {
            // A null cursor, no row, no name, a non-positive size or a runtime failure all give
            // null.
            if (cursor == null || !cursor.moveToFirst()) return null;
            String name = cursor.getString(cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DISPLAY_NAME));
            if (name == null) return null;
            long resolvedSize = resolveMediaSize(
                    uri,
                    cursor.getLong(cursor.getColumnIndexOrThrow(
                            MediaStore.MediaColumns.SIZE)));
            if (resolvedSize <= 0) return null;
            int takenIndex = cursor.getColumnIndex(
                    MediaStore.MediaColumns.DATE_TAKEN);
            long sourceModifiedAt = cursor.getLong(
                    cursor.getColumnIndexOrThrow(
                            MediaStore.MediaColumns.DATE_MODIFIED)) * 1000L;
            long sourceTakenAt = takenIndex >= 0
                    ? cursor.getLong(takenIndex) : -1L;
            long captureDate = CaptureDateResolver.resolveCaptureDateMillis(
                    sourceTakenAt,
                    sourceModifiedAt
            );
            String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.MIME_TYPE));
            String bucket = cursor.getString(cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
            String mediaId = String.valueOf(cursor.getLong(
                    cursor.getColumnIndexOrThrow(
                            MediaStore.MediaColumns._ID)));
            // The row's resolved size is passed in, and the evidence decides the name, size and
            // MIME type reported below.
            ContentEvidence evidence = contentEvidenceForUri(
                uri,
                mimeType,
                name,
                resolvedSize,
                desktopHeicSyncMode
            );

            JSObject descriptor = new JSObject();
            // name, size and mimeType may describe the converted JPEG, while originalFilename and
            // path still refer to the MediaStore item.
            descriptor.put("name", evidence.name);
            descriptor.put("path", uri.toString());
            descriptor.put("size", evidence.size);
            descriptor.put("mtime", captureDate);
            descriptor.put("sourceModifiedAt", sourceModifiedAt);
            descriptor.put("mimeType", evidence.mimeType);
            descriptor.put("sourcePlatform", "android");
            descriptor.put("sourceAssetId", uri.toString());
            descriptor.put("sourceResourceId", uri.toString());
            descriptor.put("sourceUri", uri.toString());
            descriptor.put("mediaStoreId", mediaId);
            descriptor.put("bucketName", bucket);
            descriptor.put("originalFilename", name);
            if (evidence.contentHash != null) {
                descriptor.put("contentHash", evidence.contentHash);
            }
            return descriptor;
        } catch (RuntimeException e) {
            Log.w(TAG,
                    "delta descriptor unavailable: " + e.getMessage());
            return null;
        }
    }

    @PluginMethod
    public void uploadChunks(final PluginCall call) {
        // Keep-alive lets the call outlive this method. The executor task releases it in finally
        // whether the upload resolved, rejected or threw.
        call.setKeepAlive(true);
        try {
            // Uploads run one task per call on uploadExecutor; the task owns the call until it
            // releases it.
            uploadExecutor.execute(() -> {
                try {
                    doUploadChunks(call);
                } finally {
                    call.release(getBridge());
                }
            });
        } catch (RejectedExecutionException e) {
            // A stopped executor rejects the task, so the call is rejected and released here
            // instead.
            Log.w(TAG, "uploadChunks rejected — upload worker stopped");
            call.reject("Upload service stopped");
            call.release(getBridge());
        }
    }

    private void doUploadChunks(final PluginCall call) {
        // uri and url are required; the other options default as shown. batchTotal,
        // batchBytesTotal and mtimeMs of -1 are left out of the form.
        String uriStr       = call.getString("uri");
        String uploadUrl    = call.getString("url");
        String token        = call.getString("token", "");
        String deviceName   = call.getString("deviceName", "Android");
        String filename     = call.getString("filename", "file");
        String mimeType     = call.getString("mimeType", "application/octet-stream");
        // The size arrives as a JavaScript number and is read as a double, then truncated to a
        // long.
        long   fileSize     = call.getDouble("fileSize", 0.0).longValue();
        // The default chunk is 4 MiB (4_194_304 bytes); the same value sizes the read buffer and
        // the retry offsets.
        int    chunkSize    = call.getInt("chunkSize", 4 * 1024 * 1024);
        int    batchTotal   = call.getInt("batchTotal", -1);
        long   batchBytesTotal = getLongField(call, "batchBytesTotal", -1L);
        String batchId      = call.getString("batchId", null);
        String clientId     = call.getString("clientId", null);
        String sourcePlatform   = call.getString("sourcePlatform", null);
        String sourceAssetId    = call.getString("sourceAssetId", null);
        String sourceResourceId = call.getString("sourceResourceId", null);
        String sourceUri        = call.getString("sourceUri", null);
        String originalFilename = call.getString("originalFilename", null);
        String mediaStoreId     = call.getString("mediaStoreId", null);
        String bucketName       = call.getString("bucketName", null);
        String relativePath     = call.getString("relativePath", null);
        long   mtimeMs          = getLongField(call, "mtimeMs", -1L);
        boolean isLastFile      = call.getBoolean("isLastFile", false);
        String heicSyncMode      = call.getString("heicSyncMode", "off");

        if (uriStr == null || uploadUrl == null) {
            call.reject("uri and url are required");
            return;
        }

        // If the caller passed no size, probe the URI directly
        Uri originalUri = Uri.parse(uriStr);
        // A non-positive size is probed from the URI; a probe of 0 or less rejects with a message
        // about cloud-only files.
        if (fileSize <= 0) {
            long probed = probeUriSize(originalUri);
            if (probed <= 0) {
                Log.e(TAG, "Skipping " + filename + ": fileSize=" + fileSize + " and URI probe=0 (cloud-only or inaccessible)");
                call.reject("File \"" + filename + "\" has 0 bytes — it may be stored in the cloud only and not available on this device");
                return;
            }
            Log.i(TAG, "MediaStore SIZE=0 for " + filename + " but URI has " + probed + " bytes — using URI size");
            fileSize = probed;
        }

        // One upload id covers every chunk, recovery resend and finalize request of this file, and
        // each call gets a new one.
        final String uploadId = UUID.randomUUID().toString();

        // Convert HEIC/HEIF → JPEG before chunking when HeicConversionGate allows it.
        // On any failure, fall back to uploading the original file so the transfer is not blocked.
        File tempFile = null;
        if (HeicConversionGate.shouldConvert(
            heicSyncMode, mimeType, Build.VERSION.SDK_INT
        )) {
            try {
                tempFile = convertHeicToJpeg(originalUri);
                filename = swapToJpegExtension(filename);
                mimeType = "image/jpeg";
                // After conversion the JPEG length replaces the size, so totalChunks and totalSize
                // describe the bytes actually sent.
                fileSize = tempFile.length();
                Log.i(TAG, "HEIC converted to JPEG: " + filename + " (" + fileSize + " bytes)");
            } catch (Exception e) {
                Log.w(TAG, "HEIC conversion failed for " + filename + ", falling back to original: " + e.getMessage());
                if (tempFile != null) { tempFile.delete(); tempFile = null; }
            }
        }

        // Rounds up: 10_000_000 bytes in 4_194_304-byte chunks gives 2.38, so 3 chunks.
        int totalChunks = (int) Math.ceil((double) fileSize / chunkSize);

        Log.d(TAG, "uploadChunks: " + filename
            + " uri=" + uriStr
            + " fileSize=" + fileSize + " (" + megabytes(fileSize) + ")"
            + " chunkSize=" + chunkSize
            + " totalChunks=" + totalChunks
            + " mimeType=" + mimeType
            + " thread=" + Thread.currentThread().getName());

        // Cleared at the start so a cancel from an earlier upload does not stop this one.
        cancelRequested = false;
        long uploadStartMs = System.currentTimeMillis();

        try {
            ContentResolver resolver = getContext().getContentResolver();
            InputStream input = (tempFile != null)
                ? new FileInputStream(tempFile)
                : resolver.openInputStream(originalUri);
            if (input == null) {
                call.reject("Cannot open " + uriStr);
                return;
            }

            // Reads one chunk at a time until readFully returns 0 at end of stream; the stream is
            // closed by try-with-resources.
            try (InputStream stream = input) {
                byte[] buffer = new byte[chunkSize];
                int chunkIndex = 0;
                long totalBytesSent = 0;

                while (true) {
                    int bytesRead = readFully(stream, buffer);
                    // At end of stream, nothing sent means the file was unreadable and the call
                    // rejects. Otherwise the call resolves complete with the expected size as
                    // uploadedBytes.
                    if (bytesRead <= 0) {
                        long uploadMs = System.currentTimeMillis() - uploadStartMs;
                        Log.d(TAG, "[MediaStorePlugin] " + filename + " upload " + uploadMs + "ms"
                            + " totalBytesSent=" + totalBytesSent + " (" + megabytes(totalBytesSent) + ")"
                            + " chunks=" + chunkIndex);
                        if (totalBytesSent == 0) {
                            // A size was reported but the actual stream is empty.
                            Log.e(TAG, "Empty stream for " + filename + " (" + uriStr + ") — file may be inaccessible or missing on device");
                            call.reject("File is empty or inaccessible: " + filename);
                            return;
                        }
                        JSObject out = new JSObject();
                        out.put("alreadyExists", false);
                        out.put("complete", true);
                        out.put("uploadedBytes", fileSize);
                        call.resolve(out);
                        return;
                    }

                    // Checked before posting, so a cancel stops the upload before the next chunk
                    // goes out.
                    if (cancelRequested) {
                        Log.d(TAG, "Upload cancelled at chunk " + chunkIndex + "/" + totalChunks
                            + " (" + totalBytesSent + "/" + fileSize + " bytes sent)");
                        call.reject("Cancelled");
                        return;
                    }

                    // A full chunk reuses the buffer, which is safe because postChunk returns
                    // before the next read overwrites it. A short last chunk is copied to its
                    // exact length.
                    byte[] chunkData = bytesRead == buffer.length
                        ? buffer
                        : Arrays.copyOf(buffer, bytesRead);

                    totalBytesSent += bytesRead;

                    // Progress is emitted before the chunk is posted, so bytesSent counts bytes
                    // read, not bytes the server confirmed.
                    JSObject progChunk = new JSObject();
                    progChunk.put("bytesSent", totalBytesSent);
                    progChunk.put("totalBytes", fileSize);
                    notifyListeners("uploadProgress", progChunk);

                    // A new budget per chunk, so each chunk gets its own retry allowance.
                    RetryBudget retryBudget = new RetryBudget();
                    JSObject chunkResult;

                    while (true) {
                        if (cancelRequested) {
                            call.reject("Cancelled");
                            return;
                        }
                        try {
                            // Each attempt gets a fresh nonce for the x-zapya-nonce header.
                            chunkResult = postChunk(
                                uploadUrl, token, UUID.randomUUID().toString(), deviceName,
                                filename, mimeType, uploadId,
                                chunkIndex, totalChunks, fileSize, chunkData,
                                batchTotal, batchBytesTotal, batchId, clientId,
                                sourcePlatform, sourceAssetId, sourceResourceId,
                                sourceUri, originalFilename, mediaStoreId,
                                bucketName, relativePath, mtimeMs, isLastFile
                            );
                            break;
                        } catch (IncompleteUploadException incomplete) {
                            // When the server reports missing chunks, recovery resends them and
                            // finalizes. Its result stands in for this chunk's response and the
                            // outer loop reads on.
                            chunkResult = recoverIncompleteUpload(
                                uploadUrl, token, deviceName, filename, mimeType,
                                uploadId, totalChunks, fileSize, chunkSize,
                                incomplete.missingChunkIndexes, resolver,
                                originalUri, tempFile, batchTotal, batchBytesTotal,
                                batchId, clientId, sourcePlatform, sourceAssetId,
                                sourceResourceId, sourceUri, originalFilename,
                                mediaStoreId, bucketName, relativePath, mtimeMs,
                                isLastFile
                            );
                            break;
                        } catch (Exception e) {
                            String msg = e.getMessage() != null ? e.getMessage() : "";
                            // IOException covers timeouts and connection failures. A 409 that is
                            // not a structured UPLOAD_INCOMPLETE shows up only as "HTTP 409" in
                            // the message.
                            boolean isNetworkError = e instanceof IOException
                                || e instanceof java.net.SocketTimeoutException;
                            boolean isIncompleteChunk = msg.contains("HTTP 409");

                            // A server message saying sync was reset ends the upload at once, with
                            // no retry.
                            boolean isSyncPaused = msg.contains("Sync was reset during upload");
                            if (isSyncPaused) {
                                throw e;
                            }
                            // RetryBudget decides from three flags: server busy, network error or
                            // 409. Busy responses have already slept for Retry-After inside
                            // postChunk, so only the other two wait here.
                            if (retryBudget.shouldRetry(
                                msg.contains("Server busy"), isNetworkError, isIncompleteChunk
                            )) {
                                String budgetKind = msg.contains("Server busy")
                                    ? "backpressure " + retryBudget.backpressureAttempts + "/" + RetryBudget.MAX_BACKPRESSURE_ATTEMPTS
                                    : "network " + retryBudget.networkAttempts + "/" + RetryBudget.MAX_NETWORK_ATTEMPTS;
                                // Waits 3 seconds before retrying a network error or 409, then
                                // checks for a cancel that arrived during the wait.
                                if (isNetworkError || isIncompleteChunk) {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException interrupted) {
                                        // An interrupt, for example from shutdownNow, cuts the
                                        // wait short; the interrupt status is restored so later
                                        // blocking calls see it.
                                        Thread.currentThread().interrupt();
                                    }
                                    if (cancelRequested) {
                                        call.reject("Cancelled");
                                        return;
                                    }
                                }
                                Log.w(TAG, "Retry (" + budgetKind + ") for chunk " + chunkIndex + " (" + msg + ")");
                                continue;
                            }
                            Log.e(TAG, "Chunk " + chunkIndex + "/" + totalChunks + " failed for " + filename
                                + " (network=" + retryBudget.networkAttempts + "/" + RetryBudget.MAX_NETWORK_ATTEMPTS
                                + " backpressure=" + retryBudget.backpressureAttempts + "/" + RetryBudget.MAX_BACKPRESSURE_ATTEMPTS
                                + ", sent " + totalBytesSent + "/" + fileSize
                                + " bytes, error: " + msg + ")");
                            // With the budget spent, the error reaches the outer catch, which
                            // rejects with "Upload failed: " and the message.
                            throw e;
                        }
                    }

                    // When the server already has the file, the upload stops after this chunk and
                    // resolves with the full size.
                    if (Boolean.TRUE.equals(chunkResult.getBoolean("alreadyExists"))) {
                        chunkResult.put("uploadedBytes", fileSize);
                        call.resolve(chunkResult);
                        return;
                    }

                    chunkIndex++;
                }
            }
        } catch (Exception e) {
            long uploadMs = System.currentTimeMillis() - uploadStartMs;
            Log.e(TAG, "uploadChunks failed: " + filename
                + " after " + (uploadMs / 1000) + "s"
                + " (" + e.getClass().getSimpleName()
                + ": " + e.getMessage() + ")");
            call.reject("Upload failed: " + e.getMessage());
        } finally {
            // Runs on every exit from the try, including the early returns, so the converted temp
            // file is deleted after any upload.
            if (tempFile != null && !tempFile.delete()) {
                Log.w(TAG, "Failed to delete converted temp file: " + tempFile.getAbsolutePath());
            }
        }
    }

    /**
     * Converts a HEIC/HEIF image to JPEG using Android's ImageDecoder and copies
     * GPS, orientation, datetime and camera EXIF metadata from the original to
     * the converted JPEG file. The temp file is deleted if conversion fails.
     *
     * @return Temp JPEG file; caller is responsible for deleting it.
     */
    private File convertHeicToJpeg(Uri uri) throws Exception {
        // Delegates to the static form with this plugin's context.
        return convertHeicToJpeg(getContext(), uri);
    }

    static File convertHeicToJpeg(Context context, Uri uri) throws Exception {
        // ImageDecoder requires API 28; the shouldConvert gate receives SDK_INT before either
        // caller gets here.
        ContentResolver resolver = context.getContentResolver();

        // 1. Decode the HEIC image via the platform codec.
        ImageDecoder.Source source = ImageDecoder.createSource(resolver, uri);
        // Decodes the whole image into one bitmap, so memory use grows with the image's pixel
        // count.
        Bitmap bitmap = ImageDecoder.decodeBitmap(source);

        // 2. Write the decoded bitmap as JPEG to a temp file.
        File tempFile = File.createTempFile("heic_convert_", ".jpg", context.getCacheDir());
        // JPEG quality 92. The bitmap is recycled in finally whether encoding succeeded or not,
        // and a failed encode deletes the temp file before rethrowing.
        try (OutputStream out = new FileOutputStream(tempFile)) {
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
            if (!ok) throw new IOException("Bitmap.compress returned false (JPEG encode failed)");
        } catch (Exception e) {
            tempFile.delete();
            throw e;
        } finally {
            bitmap.recycle();
        }

        // 3. Copy EXIF metadata from the original HEIC to the JPEG.
        //    ImageDecoder does NOT carry EXIF over automatically.
        try (InputStream exifStream = resolver.openInputStream(uri)) {
            // A second stream is opened because the decoder consumed the first. A failure here
            // also deletes the temp file, so callers fall back to the original.
            if (exifStream == null) {
                throw new IOException("Cannot open second input stream for EXIF copy (uri=" + uri + ")");
            }
            ExifInterface srcExif = new ExifInterface(exifStream);
            ExifInterface dstExif = new ExifInterface(tempFile.getAbsolutePath());
            boolean anyCopied = false;
            for (String tag : EXIF_TAGS_TO_COPY) {
                String val = srcExif.getAttribute(tag);
                if (val != null) { dstExif.setAttribute(tag, val); anyCopied = true; }
            }
            // saveAttributes rewrites the JPEG, so it runs only when at least one tag was copied.
            if (anyCopied) dstExif.saveAttributes();
        } catch (Exception e) {
            tempFile.delete();
            throw e;
        }

        return tempFile;
    }

    // Only these tags are carried into the JPEG: orientation, the three date-times with
    // sub-seconds, camera make, model and exposure settings, and GPS position and time.
    private static final String[] EXIF_TAGS_TO_COPY = {
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_SUBSEC_TIME,
        ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
        ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_ISO_SPEED,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD,
    };

    /** Replaces the filename extension with .jpg. */
    private static String swapToJpegExtension(String filename) {
        // "IMG_1.HEIC" becomes "IMG_1.jpg"; a name with no dot gets ".jpg" appended, and ".hidden"
        // becomes ".jpg".
        int dot = filename.lastIndexOf('.');
        String base = (dot >= 0) ? filename.substring(0, dot) : filename;
        return base + ".jpg";
    }

    /** Read exactly buffer.length bytes, or whatever's left at EOF. */
    private int readFully(InputStream input, byte[] buffer) throws IOException {
        // A single read may return fewer bytes than asked, so this loops. A stream handing out 64
        // KiB at a time needs 64 reads to fill a 4 MiB buffer, and 0 is returned when already at
        // end.
        int total = 0;
        int remaining = buffer.length;
        while (remaining > 0) {
            int read = input.read(buffer, total, remaining);
            if (read == -1) break;
            total += read;
            remaining -= read;
        }
        return total;
    }

    private JSObject postChunk(
        String uploadUrl, String token, String nonce,
        String deviceName,
        String filename, String mimeType, String uploadId,
        int chunkIndex, int totalChunks, long fileSize, byte[] chunkData,
        int batchTotal, long batchBytesTotal, String batchId, String clientId,
        String sourcePlatform, String sourceAssetId, String sourceResourceId,
        String sourceUri, String originalFilename, String mediaStoreId,
        String bucketName, String relativePath, long mtimeMs, boolean isLastFile
    ) throws Exception {
        // Sends one chunk as multipart form data and returns alreadyExists and complete flags. A
        // 503 sleeps and then throws a busy error, a structured 409 throws
        // IncompleteUploadException, and any other non-2xx throws "HTTP <code>".
        String boundary  = "CapBoundary" + System.nanoTime();
        byte[] CRLF      = "\r\n".getBytes("UTF-8");
        byte[] DASHDASH  = "--".getBytes("UTF-8");

        URL url = new URL(uploadUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // 15 seconds to connect and 120 seconds to read the response for each chunk.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(120_000);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setRequestProperty("x-zapya-token", token);
        // The token and the per-attempt nonce travel as headers, not form fields.
        conn.setRequestProperty("x-zapya-nonce", nonce);

        try (OutputStream out = conn.getOutputStream()) {
            // Non-file form fields
            writeField(out, boundary, "fileId",       uploadId);
            // Every chunk repeats the file id, index, total chunk count, file name, total size and
            // device name.
            writeField(out, boundary, "chunkIndex",   String.valueOf(chunkIndex));
            writeField(out, boundary, "totalChunks",  String.valueOf(totalChunks));
            writeField(out, boundary, "filename",     filename);
            writeField(out, boundary, "totalSize",    String.valueOf(fileSize));
            writeField(out, boundary, "deviceName",   deviceName);
            // Batch and source metadata are only sent with the first chunk.
            if (batchTotal > 0 && chunkIndex == 0) {
                // Non-positive batch totals and a null batch id or client id are left out.
                writeField(out, boundary, "batchTotal", String.valueOf(batchTotal));
            }
            if (batchBytesTotal > 0 && chunkIndex == 0) {
                writeField(out, boundary, "batchBytesTotal", String.valueOf(batchBytesTotal));
            }
            if (batchId != null && chunkIndex == 0) {
                writeField(out, boundary, "batchId", batchId);
            }
            if (clientId != null && chunkIndex == 0) {
                writeField(out, boundary, "clientId", clientId);
            }
            if (chunkIndex == 0) {
                if (sourcePlatform   != null) writeField(out, boundary, "sourcePlatform",   sourcePlatform);
                if (sourceAssetId    != null) writeField(out, boundary, "sourceAssetId",    sourceAssetId);
                if (sourceResourceId != null) writeField(out, boundary, "sourceResourceId", sourceResourceId);
                if (sourceUri        != null) writeField(out, boundary, "sourceUri",        sourceUri);
                if (originalFilename != null) writeField(out, boundary, "originalFilename", originalFilename);
                if (mediaStoreId     != null) writeField(out, boundary, "mediaStoreId",     mediaStoreId);
                if (bucketName       != null) writeField(out, boundary, "bucketName",       bucketName);
                if (relativePath     != null) writeField(out, boundary, "relativePath",     relativePath);
                if (mtimeMs >= 0)             writeField(out, boundary, "mtimeMs",          String.valueOf(mtimeMs));
            }
            // isLastFile is sent on every chunk of the file, not only on chunk 0.
            if (isLastFile) writeField(out, boundary, "isLastFile", "true");
            if (chunkIndex == 0) {
                // This path never sends a contentHash field; the log line records that for chunk
                // 0.
                Log.d(TAG, "chunk0 filename=" + filename +
                    " contentHash=MISSING (native path)");
            }

            // "chunk" file part
            out.write(DASHDASH);
            // The chunk bytes form the last part, named "chunk", with the file name and MIME type
            // in its part headers, followed by the closing boundary.
            out.write(boundary.getBytes("UTF-8"));
            out.write(CRLF);
            out.write(("Content-Disposition: form-data; name=\"chunk\"; filename=\"" + filename + "\"").getBytes("UTF-8"));
            out.write(CRLF);
            out.write(("Content-Type: " + mimeType).getBytes("UTF-8"));
            out.write(CRLF);
            out.write(CRLF);
            out.write(chunkData);
            out.write(CRLF);

            // Closing boundary
            out.write(DASHDASH);
            out.write(boundary.getBytes("UTF-8"));
            out.write(DASHDASH);
            out.write(CRLF);
        }

        int code = conn.getResponseCode();

        // Retry-After is parsed as whole seconds, defaulting to 10, then clamped to 5..60: 120
        // becomes 60, 2 becomes 5, and a non-numeric value stays 10.
        if (code == 503) {
            String retryAfterRaw = conn.getHeaderField("Retry-After");
            int retryAfterSeconds = 10;
            if (retryAfterRaw != null) {
                try { retryAfterSeconds = Integer.parseInt(retryAfterRaw.trim()); }
                catch (NumberFormatException ignored) {}
            }
            retryAfterSeconds = Math.max(5, Math.min(retryAfterSeconds, 60));
            conn.disconnect();
            Log.w(TAG, "Server busy (503), backing off " + retryAfterSeconds + "s");
            JSObject backpressure = new JSObject();
            backpressure.put("waitSeconds", retryAfterSeconds);
            notifyListeners("uploadBackpressure", backpressure);
            // The wait happens here, after the uploadBackpressure event; the thrown "Server busy"
            // message is what the caller's retry budget counts as backpressure.
            Thread.sleep((long) retryAfterSeconds * 1000);
            throw new Exception("Server busy — retry after " + retryAfterSeconds + "s");
        }

        // Error bodies are read only for status 400 and above; success bodies are read later.
        String responseBody = code >= 400 ? readResponseBody(conn) : null;
        // Only a 409 with the structured UPLOAD_INCOMPLETE body becomes IncompleteUploadException;
        // every other error falls through to the generic HTTP error.
        int[] missingChunkIndexes =
            parseIncompleteUploadResponse(responseBody, code, totalChunks);
        if (missingChunkIndexes != null) {
            conn.disconnect();
            throw new IncompleteUploadException(missingChunkIndexes);
        }
        // The server's "error" string is appended when present; doUploadChunks inspects this
        // message text to choose whether to retry.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            String serverError = extractJsonError(responseBody);
            throw new Exception("HTTP " + code + " from server" + (serverError != null ? ": " + serverError : ""));
        }

        String resp = readResponseBody(conn);
        conn.disconnect();

        JSObject result = new JSObject();
        // The flags come from substring matches on the compact form, with no space after the
        // colon.
        result.put("alreadyExists", resp.contains("\"alreadyExists\":true"));
        result.put("complete",      resp.contains("\"complete\":true"));
        return result;
    }

    // Carries the sorted, de-duplicated chunk indexes the server still lacks.
    private static final class IncompleteUploadException extends Exception {
        final int[] missingChunkIndexes;

        IncompleteUploadException(int[] missingChunkIndexes) {
            super("UPLOAD_INCOMPLETE");
            this.missingChunkIndexes = missingChunkIndexes;
        }
    }

    private int[] parseIncompleteUploadResponse(
        String body, int code, int totalChunks
    ) {
        // Anything but a 409 with a body gives null, which means this is not a recoverable
        // incomplete upload.
        if (code != HttpURLConnection.HTTP_CONFLICT || body == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(body);
            JSONObject error = root.optJSONObject("error");
            // The error must have code UPLOAD_INCOMPLETE, retryable true and sessionPreserved
            // true; otherwise the response is a plain error.
            if (
                error == null ||
                !"UPLOAD_INCOMPLETE".equals(error.optString("code")) ||
                !error.optBoolean("retryable") ||
                !error.optBoolean("sessionPreserved")
            ) {
                return null;
            }
            JSONArray missing = error.optJSONArray(
                "missingChunkIndexes"
            );
            if (missing == null) return null;
            // Sorting and de-duplication come from the TreeSet: [3,1,3] becomes [1,3]. An empty
            // list gives an empty array, so recovery posts nothing and goes straight to finalize.
            java.util.TreeSet<Integer> unique =
                new java.util.TreeSet<Integer>();
            for (int index = 0; index < missing.length(); index++) {
                int value = missing.getInt(index);
                // One out-of-range index, negative or at least totalChunks, rejects the whole
                // list; a JSON parse error also gives null.
                if (value < 0 || value >= totalChunks) return null;
                unique.add(value);
            }
            int[] result = new int[unique.size()];
            int position = 0;
            for (Integer value : unique) result[position++] = value;
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    private byte[] readRetryChunk(
        ContentResolver resolver,
        Uri originalUri,
        File tempFile,
        int chunkSize,
        int chunkIndex
    ) throws Exception {
        // Reopens the source from the start on each call, using the converted file when one exists
        // so offsets match the bytes sent.
        InputStream stream = tempFile != null
            ? new FileInputStream(tempFile)
            : resolver.openInputStream(originalUri);
        if (stream == null) throw new IOException("Cannot reopen media for retry");
        try {
            // The long cast avoids int overflow: chunk 600 at 4 MiB is an offset of 2_516_582_400.
            long toSkip = (long) chunkIndex * chunkSize;
            while (toSkip > 0) {
                long skipped = stream.skip(toSkip);
                // skip may return 0 before the end. Reading one byte tells a stalled skip from end
                // of stream, and that byte counts as one skipped.
                if (skipped <= 0) {
                    if (stream.read() == -1) {
                        throw new IOException("Cannot seek to missing chunk " + chunkIndex);
                    }
                    skipped = 1;
                }
                toSkip -= skipped;
            }
            byte[] chunk = new byte[chunkSize];
            int read = readFully(stream, chunk);
            // The final chunk is usually short and is copied to its real length.
            return read == chunk.length ? chunk : Arrays.copyOf(chunk, read);
        } finally {
            stream.close();
        }
    }

    private JSObject recoverIncompleteUpload(
        String uploadUrl,
        String token,
        String deviceName,
        String filename,
        String mimeType,
        String uploadId,
        int totalChunks,
        long fileSize,
        int chunkSize,
        int[] missingChunkIndexes,
        ContentResolver resolver,
        Uri originalUri,
        File tempFile,
        int batchTotal,
        long batchBytesTotal,
        String batchId,
        String clientId,
        String sourcePlatform,
        String sourceAssetId,
        String sourceResourceId,
        String sourceUri,
        String originalFilename,
        String mediaStoreId,
        String bucketName,
        String relativePath,
        long mtimeMs,
        boolean isLastFile
    ) throws Exception {
        // Resends the listed chunks and then finalizes, in up to three rounds. A batch id is
        // required, so uploads without one fail at once.
        if (batchId == null || batchId.isEmpty()) {
            throw new Exception("UPLOAD_INCOMPLETE requires a batch id");
        }
        int[] current = missingChunkIndexes;
        // A round that still reports missing chunks starts the next round with the new list and no
        // pause. Any other failure waits 3 seconds and is rethrown on the third round.
        for (int attempt = 1; attempt <= 3; attempt++) {
            if (cancelRequested) throw new Exception("Cancelled");
            Log.w(
                TAG,
                "code=UPLOAD_INCOMPLETE fileId=" + uploadId +
                    " missing=" + current.length +
                    " attempt=" + attempt +
                    " batchId=" + batchId
            );
            try {
                // Each missing chunk is re-read from the source at its offset and posted with the
                // original metadata, including the first-chunk fields when chunk 0 is among them.
                for (int chunkIndex : current) {
                    if (cancelRequested) throw new Exception("Cancelled");
                    byte[] chunkData = readRetryChunk(
                        resolver,
                        originalUri,
                        tempFile,
                        chunkSize,
                        chunkIndex
                    );
                    postChunk(
                        uploadUrl,
                        token,
                        UUID.randomUUID().toString(),
                        deviceName,
                        filename,
                        mimeType,
                        uploadId,
                        chunkIndex,
                        totalChunks,
                        fileSize,
                        chunkData,
                        batchTotal,
                        batchBytesTotal,
                        batchId,
                        clientId,
                        sourcePlatform,
                        sourceAssetId,
                        sourceResourceId,
                        sourceUri,
                        originalFilename,
                        mediaStoreId,
                        bucketName,
                        relativePath,
                        mtimeMs,
                        isLastFile
                    );
                }
                // Finalize runs only after every listed chunk posted without error; it can itself
                // report missing chunks for the next round.
                finalizeUpload(
                    uploadUrl,
                    token,
                    uploadId,
                    batchId,
                    filename,
                    totalChunks,
                    fileSize
                );
                JSObject complete = new JSObject();
                complete.put("alreadyExists", false);
                complete.put("complete", true);
                return complete;
            } catch (IncompleteUploadException stillMissing) {
                current = stillMissing.missingChunkIndexes;
            } catch (Exception failed) {
                // On the third round the failure propagates to doUploadChunks, which rejects the
                // upload.
                if (attempt >= 3) throw failed;
                Thread.sleep(3_000);
            }
        }
        throw new Exception("UPLOAD_INCOMPLETE retry limit reached");
    }

    private void finalizeUpload(
        String uploadUrl,
        String token,
        String uploadId,
        String batchId,
        String filename,
        int totalChunks,
        long fileSize
    ) throws Exception {
        // The finalize URL is the upload URL with its chunk path extended by /finalize. A URL
        // without that path is used unchanged.
        String finalizeUrl = uploadUrl.replace(
            "/api/sync/upload-chunk",
            "/api/sync/upload-chunk/finalize"
        );
        Exception last = null;
        // Up to three attempts, waiting 3 seconds between them but not after the last.
        for (int attempt = 0; attempt < 3; attempt += 1) {
            if (cancelRequested) throw new Exception("Cancelled");
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(finalizeUrl)
                    .openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(120_000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("x-zapya-token", token);
                JSONObject body = new JSONObject();
                body.put("fileId", uploadId);
                body.put("batchId", batchId);
                body.put("filename", filename);
                body.put("totalChunks", totalChunks);
                body.put("totalSize", fileSize);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                int status = conn.getResponseCode();
                String response = readResponseBody(conn);
                // Any 2xx ends finalize. A structured 409 is rethrown at once as
                // IncompleteUploadException, and other statuses count as a failed attempt.
                if (status >= 200 && status < 300) return;
                int[] missing = parseIncompleteUploadResponse(
                    response,
                    status,
                    totalChunks
                );
                if (missing != null) {
                    throw new IncompleteUploadException(missing);
                }
                throw new Exception("HTTP " + status + " from finalize");
            } catch (IncompleteUploadException stillMissing) {
                throw stillMissing;
            } catch (Exception error) {
                last = error;
                // The last error is kept and thrown once all attempts are used; the connection is
                // closed in finally on every attempt.
                if (attempt + 1 < 3) Thread.sleep(3_000);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        throw last != null ? last : new Exception("Finalize failed");
    }

    private String readResponseBody(HttpURLConnection conn) throws Exception {
        // Status 400 and above reads the error stream, anything else the input stream, decoded as
        // UTF-8.
        InputStream stream = conn.getResponseCode() >= 400
            ? conn.getErrorStream() : conn.getInputStream();
        // getErrorStream can return null when there is no body; that case gives an empty string.
        if (stream == null) return "";
        try (InputStream input = stream;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        }
    }

    /** Extract the "error" field from a JSON body like {"error":"...","code":"..."}. 
    */
    private String extractJsonError(String body) {
        if (body == null) return null;
        // Matches the first "error" string value. {"error":"Sync was reset during upload"} yields
        // that sentence, while a nested error object, as in the 409 body, yields null.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"error\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private void writeField(OutputStream out, String boundary, String name, String value) throws Exception {
        // Writes one text part: boundary line, a Content-Disposition naming the field, a blank
        // line, then the UTF-8 value and CRLF.
        byte[] CRLF     = "\r\n".getBytes("UTF-8");
        byte[] DASHDASH = "--".getBytes("UTF-8");
        out.write(DASHDASH);
        out.write(boundary.getBytes("UTF-8"));
        out.write(CRLF);
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"").getBytes("UTF-8"));
        out.write(CRLF);
        out.write(CRLF);
        out.write(value.getBytes("UTF-8"));
        out.write(CRLF);
    }

    // Immutable record of which desktop a delta token belongs to and the revision an ack for it
    // confirms.
    private static final class ChangeToken {
        final String desktopKey;
        final long toRevision;

        ChangeToken(String desktopKey, long toRevision) {
            this.desktopKey = desktopKey;
            this.toRevision = toRevision;
        }
    }
}
