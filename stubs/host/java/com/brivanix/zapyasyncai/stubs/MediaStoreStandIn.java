// Stand-in for the device's MediaStore content provider (authority "media"), which Robolectric
// lacks: see README.md. Rows live in SQLite, bytes in files. The start and the tests put it in
// place; it is filled from the folder named by the system property "media.folder", whose
// sub-folders are the buckets.
package com.brivanix.zapyasyncai.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MediaStoreStandIn extends ContentProvider {
    public static final String FOLDER_PROPERTY = "media.folder";
    private static final String[] COLLECTIONS = {"images", "video", "downloads"};

    private SQLiteDatabase database;
    private File storage;
    private final String version = UUID.randomUUID().toString();
    private long generation;

    @Override
    public boolean onCreate() {
        storage = new File(getContext().getFilesDir(), "media-stand-in");
        database = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " collection TEXT NOT NULL, _display_name TEXT, _size INTEGER DEFAULT 0,"
                        + " date_modified INTEGER, datetaken INTEGER, mime_type TEXT,"
                        + " bucket_display_name TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                        + " generation_added INTEGER, generation_modified INTEGER, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        String folder = System.getProperty(FOLDER_PROPERTY, "");
        File[] buckets = folder.isEmpty() ? null : new File(folder).listFiles(File::isDirectory);
        if (buckets != null) {
            // In name order, so that the row ids follow from the folder.
            java.util.Arrays.sort(buckets);
            for (File bucket : buckets) {
                File[] files = bucket.listFiles(File::isFile);
                if (files == null) continue;
                java.util.Arrays.sort(files);
                for (File file : files) addFile(bucket.getName(), file);
            }
        }
        return true;
    }

    private void addFile(String bucket, File file) {
        String mime = mimeOf(file.getName());
        String collection = mime.startsWith("image/") ? "images"
                : mime.startsWith("video/") ? "video" : null;
        if (collection == null) return;
        ContentValues values = new ContentValues();
        values.put("collection", collection);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000L);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + bucket + "/");
        values.put("_data", file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.GENERATION_ADDED, ++generation);
        values.put(MediaStore.MediaColumns.GENERATION_MODIFIED, generation);
        database.insert("files", null, values);
    }

    private static String mimeOf(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (extension.equals("heic") || extension.equals("heif")) return "image/" + extension;
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime != null ? mime : "application/octet-stream";
    }

    /** content://media/external/images/media[/id], .../video/media[/id], .../downloads[/id] */
    private static String collectionOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && segments.get(0).startsWith("external")) {
            for (String collection : COLLECTIONS) {
                if (collection.equals(segments.get(1))) return collection;
            }
        }
        throw new IllegalArgumentException("Unknown media URI " + uri);
    }

    private static Uri collectionUri(String collection) {
        return collection.equals("images") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : collection.equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    }

    private static String rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    /** The rows an URI, a selection and its arguments name, as SQL with its parameters. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder("collection = ?");
        args.add(collectionOf(uri));
        if (rowId(uri) != null) {
            where.append(" AND _id = ?");
            args.add(rowId(uri));
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
            if (selectionArgs != null) args.addAll(List.of(selectionArgs));
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] columns = projection == null ? null : projection.clone();
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                // A document's last-modified time, in milliseconds.
                if (columns[i].equals("last_modified")) {
                    columns[i] = "date_modified * 1000 AS last_modified";
                }
            }
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        // Rows with is_pending set are returned like any other row, whereas the platform
        // MediaStore filters pending items out of queries by default.
        Cursor cursor = database.query("files", columns, where, args.toArray(new String[0]),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String id = rowId(uri);
        if (id == null) return "vnd.android.cursor.dir/" + collectionOf(uri);
        try (Cursor cursor = database.rawQuery("SELECT mime_type FROM files WHERE _id = ? AND collection = ?",
                new String[] {id, collectionOf(uri)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String collection = collectionOf(uri);
        ContentValues row = new ContentValues(values);
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relativePath == null) relativePath = "";
        if (name == null || name.isEmpty()) return null;
        File directory = new File(storage, relativePath);
        File file = new File(directory, name);
        for (int copy = 2; file.exists(); copy++) {
            int dot = name.lastIndexOf('.');
            file = new File(directory, dot > 0
                    ? name.substring(0, dot) + " (" + copy + ")" + name.substring(dot)
                    : name + " (" + copy + ")");
        }
        directory.mkdirs();
        row.put("collection", collection);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put("_data", file.getAbsolutePath());
        if (!row.containsKey(MediaStore.MediaColumns.MIME_TYPE)) {
            row.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(name));
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
        }
        if (!row.containsKey(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)) {
            String trimmed = relativePath.replaceAll("/+$", "");
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                    trimmed.substring(trimmed.lastIndexOf('/') + 1));
        }
        row.put(MediaStore.MediaColumns.GENERATION_ADDED, ++generation);
        row.put(MediaStore.MediaColumns.GENERATION_MODIFIED, generation);
        long id = database.insert("files", null, row);
        if (id < 0) return null;
        Uri inserted = ContentUris.withAppendedId(collectionUri(collection), id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {
        // There is no ownership or permission check, so any caller may change or delete any row,
        // where the platform restricts access to items that other apps own.
        List<Uri> rows = rows(uri, selection, selectionArgs);
        for (Uri row : rows) {
            ContentValues changed = new ContentValues(values);
            File file = new File(dataOf(row));
            if (!changed.containsKey(MediaStore.MediaColumns.SIZE)) {
                changed.put(MediaStore.MediaColumns.SIZE, file.length());
            }
            changed.put(MediaStore.MediaColumns.GENERATION_MODIFIED, ++generation);
            database.update("files", changed, "_id = ?", new String[] {rowId(row)});
            getContext().getContentResolver().notifyChange(row, null);
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Uri> rows = rows(uri, selection, selectionArgs);
        for (Uri row : rows) {
            String data = dataOf(row);
            // Files seeded from media.folder lie outside the storage folder, so only their row
            // goes and the file stays on disk, while the platform deletes the file along with its
            // row.
            if (data.startsWith(storage.getAbsolutePath())) new File(data).delete();
            database.delete("files", "_id = ?", new String[] {rowId(row)});
            generation++;
            getContext().getContentResolver().notifyChange(row, null);
        }
        return rows.size();
    }

    private List<Uri> rows(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        List<Uri> rows = new ArrayList<>();
        try (Cursor cursor = database.query("files", new String[] {"_id"}, where,
                args.toArray(new String[0]), null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(ContentUris.withAppendedId(collectionUri(collectionOf(uri)),
                        cursor.getLong(0)));
            }
        }
        return rows;
    }

    private String dataOf(Uri row) {
        try (Cursor cursor = database.rawQuery("SELECT _data FROM files WHERE _id = ? AND collection = ?",
                new String[] {rowId(row), collectionOf(row)})) {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (rowId(uri) == null) throw new FileNotFoundException("Not a media row: " + uri);
        String data = dataOf(uri);
        if (data.isEmpty()) throw new FileNotFoundException("No media row " + uri);
        File file = new File(data);
        if (!mode.contains("w") && !file.exists()) throw new FileNotFoundException(data);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        // The arg, which names the volume on the platform, is ignored here, so a single version
        // and a single generation serve every volume.
        Bundle result = new Bundle();
        if ("get_version".equals(method)) {
            result.putString(android.content.Intent.EXTRA_TEXT, version);
        } else if ("get_generation".equals(method)) {
            result.putLong(android.content.Intent.EXTRA_INDEX, generation);
        } else {
            throw new UnsupportedOperationException(method);
        }
        return result;
    }
}
