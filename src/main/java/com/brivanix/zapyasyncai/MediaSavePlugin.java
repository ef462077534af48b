/*
 * Exposes two Capacitor calls that copy staged files, given as URI, name and MIME type entries in
 * a "files" array, into shared storage: one into the image or video collection, the other into
 * Downloads. start parses the list, on Android versions before Q first asks for the legacy write
 * permission, then hands the list to one background thread that saves each file in turn. On Q and
 * later each file goes through a MediaStore insert that stays pending until fully written, while
 * older Downloads saves write a plain file under a unique name. Per-file errors are collected and
 * the call resolves with a count and a failure list.
 */
package com.brivanix.zapyasyncai;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Saves staged files to the system media collections for either the
 * Photos/Videos or Files/Downloads destination.
 */
@CapacitorPlugin(
        name = "MediaSave",
        permissions = {
                @Permission(alias = MediaSavePlugin.LEGACY_STORAGE, strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE})
        }
)
public class MediaSavePlugin extends Plugin {
    private static final String TAG = "MediaSave";
    static final String LEGACY_STORAGE = "legacyStorage";
    private static final String TARGET_PHOTOS = "photos";
    private static final String TARGET_FILES = "files";
    private static final String PHOTO_SUBDIR = Environment.DIRECTORY_PICTURES + "/Zapya";
    private static final String VIDEO_SUBDIR = Environment.DIRECTORY_MOVIES + "/Zapya";

    // One daemon thread runs every save, so batches from separate calls are written one after
    // another off the bridge thread, and the thread does not keep the process alive.
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "zapya-media-save");
        thread.setDaemon(true);
        return thread;
    });

    @PluginMethod
    public void saveToPhotos(PluginCall call) {
        start(call, TARGET_PHOTOS);
    }

    @PluginMethod
    public void saveToFiles(PluginCall call) {
        start(call, TARGET_FILES);
    }

    // An empty or missing list is rejected before any permission prompt. Before Q the permission
    // is needed for both targets, so the target is stored in the call data for the callback, which
    // parses the files again from the same call.
    private void start(PluginCall call, String target) {
        List<SaveFile> files = parseFiles(call);
        if (files.isEmpty()) {
            call.reject("No files to save", "write-failed");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && getPermissionState(LEGACY_STORAGE) != PermissionState.GRANTED) {
            call.getData().put("target", target);
            requestPermissionForAlias(LEGACY_STORAGE, call, "legacyStoragePermissionCallback");
            return;
        }
        run(call, target, files);
    }

    @PermissionCallback
    private void legacyStoragePermissionCallback(PluginCall call) {
        // Only a grant continues; if the stored target is absent the callback falls back to the
        // photo library.
        if (getPermissionState(LEGACY_STORAGE) != PermissionState.GRANTED) {
            call.reject("Permission to write to storage was denied", "permission-denied");
            return;
        }
        run(call, call.getString("target", TARGET_PHOTOS), parseFiles(call));
    }

    private void run(PluginCall call, String target, List<SaveFile> files) {
        // The call is resolved, never rejected, even when every file fails: three files with one
        // unreadable give saved 2 and one failures entry holding that file's name and the
        // exception message, or the exception's text when it has no message.
        worker.execute(() -> {
            int saved = 0;
            JSArray failures = new JSArray();
            for (SaveFile file : files) {
                try {
                    if (TARGET_PHOTOS.equals(target)) {
                        savePhoto(file);
                    } else {
                        saveDocument(file);
                    }
                    saved++;
                } catch (Exception exception) {
                    Log.w(TAG, "could not save " + file.name, exception);
                    JSObject failure = new JSObject();
                    failure.put("name", file.name);
                    failure.put("error", exception.getMessage() == null
                            ? exception.toString() : exception.getMessage());
                    failures.put(failure);
                }
            }
            JSObject result = new JSObject();
            result.put("saved", saved);
            result.put("failures", failures);
            call.resolve(result);
        });
    }

    private void savePhoto(SaveFile file) throws IOException {
        boolean video = file.mimeType.startsWith("video/");
        boolean image = file.mimeType.startsWith("image/");
        if (!video && !image) {
            throw new IOException("Unsupported format for the photo library");
        }
        insert(file, video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, video ? VIDEO_SUBDIR : PHOTO_SUBDIR);
    }

    private void saveDocument(SaveFile file) throws IOException {
        // Q and later use the Downloads collection; older versions write straight into a subfolder
        // of the public Downloads directory, which relies on the permission obtained in start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            insert(file, MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS + "/Zapya");
            return;
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Zapya");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create the Downloads folder");
        }
        File output = freeName(directory, file.name);
        try (InputStream input = openSource(file); OutputStream stream = new FileOutputStream(output)) {
            copy(input, stream);
        }
    }

    /** Never replaces an existing file. */
    private static File freeName(File directory, String name) throws IOException {
        // Example: if "clip.mp4" is taken the next tries are "clip (2).mp4", "clip (3).mp4" and so
        // on up to "(999)"; a name whose only dot is its first character, such as ".profile", is
        // treated as having no extension.
        File direct = within(directory, new File(directory, name));
        if (!direct.exists()) return direct;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; i < 1000; i++) {
            File candidate = within(directory, new File(directory, base + " (" + i + ")" + ext));
            if (!candidate.exists()) return candidate;
        }
        throw new IOException("Could not find a free name for " + name);
    }

    // Comparing canonical paths with a trailing separator rejects names that resolve outside the
    // folder, such as ones using "..", a sibling folder whose name merely starts with the same
    // text, and a name that resolves to the folder itself.
    private static File within(File directory, File candidate) throws IOException {
        String root = directory.getCanonicalPath() + File.separator;
        if (!candidate.getCanonicalPath().startsWith(root)) {
            throw new IOException("Invalid file name");
        }
        return candidate;
    }

    private void insert(SaveFile file, Uri collection, String relativePath) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name);
        if (!file.mimeType.isEmpty()) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, file.mimeType);
        }
        // RELATIVE_PATH and IS_PENDING exist only from Q; a pending entry stays hidden from other
        // apps until it is set to 0 after the copy. Before Q the relative path argument is unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        Uri destination = resolver.insert(collection, values);
        if (destination == null) {
            throw new IOException("The media store refused this file");
        }
        try {
            try (InputStream input = openSource(file); OutputStream stream = resolver.openOutputStream(destination)) {
                if (stream == null) {
                    throw new IOException("The media store gave no place to write");
                }
                copy(input, stream);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Publishing must update exactly one row; any other count counts as a failure and
                // the catch below removes the entry.
                if (resolver.update(destination, done, null, null) != 1) {
                    throw new IOException("The media store did not publish this file");
                }
            }
        } catch (IOException | RuntimeException exception) {
            // Leave no half-written row or pending entry behind.
            resolver.delete(destination, null, null);
            // Runtime errors from the resolver are caught too, so the inserted row is removed
            // before the error reaches run, which records it as a failure.
            throw exception;
        }
    }

    // "file" URIs are opened as paths directly; any other scheme goes through the content
    // resolver, whose null result becomes an IOException.
    private InputStream openSource(SaveFile file) throws IOException {
        String path = file.uri.getPath();
        if (path != null && "file".equals(file.uri.getScheme())) {
            return new FileInputStream(path);
        }
        InputStream input = getContext().getContentResolver().openInputStream(file.uri);
        if (input == null) {
            throw new IOException("Could not read the staged file");
        }
        return input;
    }

    // Copies in 64 KiB chunks until read reports end of stream with -1; the callers'
    // try-with-resources blocks close both streams.
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = input.read(buffer)) > 0) {
            output.write(buffer, 0, count);
        }
        output.flush();
    }

    // Entries that are not objects or lack a "uri" are skipped silently, so an array of only such
    // entries ends in the "No files to save" rejection. A missing name falls back to the URI's
    // last path segment and a missing MIME type becomes an empty string.
    private List<SaveFile> parseFiles(PluginCall call) {
        List<SaveFile> files = new ArrayList<>();
        JSArray array = call.getArray("files");
        if (array == null) return files;
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null) continue;
            String uri = object.optString("uri", "");
            if (uri.isEmpty()) continue;
            Uri parsed = Uri.parse(uri);
            files.add(new SaveFile(parsed, object.optString("name", parsed.getLastPathSegment()),
                    object.optString("mimeType", "")));
        }
        return files;
    }

    private static final class SaveFile {
        final Uri uri;
        final String name;
        final String mimeType;

        SaveFile(Uri uri, String name, String mimeType) {
            this.uri = uri;
            this.name = name;
            this.mimeType = mimeType;
        }
    }
}
