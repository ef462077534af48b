/*
 * Drives the MediaSave plugin through AppDriver with files staged in a temporary folder, then
 * reads the media provider back to check where each file landed. The file helper turns bytes into
 * a file: URI entry, and save wraps a list into the plugin's files option. assertSaved queries one
 * collection by relative path and display name and compares the stored bytes. Images and videos go
 * to the photo library and documents to Downloads. A missing source or an empty list is reported
 * rather than saved.
 */
package com.brivanix.zapyasyncai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.brivanix.zapyasyncai.start.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaSaveTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver app;
    private ContentResolver resolver;

    @Before
    public void launch() throws Exception {
        // Clears the media.folder system property so a value left by an earlier test in the same
        // JVM does not reach this launch.
        System.clearProperty("media.folder");
        app = AppDriver.launch(null);
        // The resolver comes from the launched activity, so every check below reads the provider
        // through the app's own context.
        resolver = app.activity.getContentResolver();
    }

    /**
     * Writes the bytes to a new file in the temporary folder and describes it as the plugin
     * expects: a file: URI, a display name and a MIME type. newFile fails if a name is used twice
     * in one test.
     */
    private JSONObject file(String name, String mime, byte[] bytes) throws Exception {
        File staged = folder.newFile(name);
        Files.write(staged.toPath(), bytes);
        return new JSONObject().put("uri", Uri.fromFile(staged).toString()).put("name", name)
                .put("mimeType", mime);
    }

    /**
     * Returns the whole bridge answer, with success plus data or error, so each caller picks the
     * part it checks.
     */
    private JSONObject save(String method, JSONArray files) throws Exception {
        return app.call("MediaSave", method, new JSONObject().put("files", files));
    }

    /** The rows of a collection under a relative path: name, is_pending and bytes. */
    private void assertSaved(Uri collection, String path, String name, byte[] bytes) throws Exception {
        try (Cursor cursor = resolver.query(collection, new String[] {"_id", "is_pending"},
                "relative_path = ? AND _display_name = ?", new String[] {path, name}, null)) {
            // Exactly one row must match, so a duplicate insert fails here as surely as a missing
            // one, and the message names the file.
            assertEquals(name, 1, cursor.getCount());
            cursor.moveToFirst();
            // Column 1 is is_pending, and 0 means the row was published. A row still pending fails
            // the check.
            assertEquals(0, cursor.getInt(1));
            try (InputStream in = resolver.openInputStream(
                    Uri.withAppendedPath(collection, cursor.getString(0)))) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
        }
    }

    @Test
    public void savesImagesAndVideosToThePhotoLibraryAndRefusesOtherFormats() throws Exception {
        JSONArray files = new JSONArray().put(file("a.jpg", "image/jpeg", new byte[] {1, 2}))
                .put(file("b.png", "image/png", new byte[] {3}))
                .put(file("c.mp4", "video/mp4", new byte[] {4, 5, 6}))
                .put(file("d.pdf", "application/pdf", new byte[] {7}));
        // Four files go in and the PDF is refused by the photo library, so saved is 3 and failures
        // holds one entry naming d.pdf.
        JSONObject result = save("saveToPhotos", files).getJSONObject("data");
        assertEquals(3, result.getInt("saved"));
        JSONObject failure = result.getJSONArray("failures").getJSONObject(0);
        assertEquals("d.pdf", failure.getString("name"));
        assertEquals("Unsupported format for the photo library", failure.getString("error"));
        // Both images land under Pictures/Zapya in the image collection, and the video lands under
        // Movies/Zapya in the video collection.
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        assertSaved(images, "Pictures/Zapya", "a.jpg", new byte[] {1, 2});
        assertSaved(images, "Pictures/Zapya", "b.png", new byte[] {3});
        assertSaved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Zapya", "c.mp4", new byte[] {4, 5, 6});

        // A content: URI is read through the resolver; without a name the URI's last segment names it.
        Uri saved;
        // Sorting by _id picks the lowest image row, which must hold a.jpg's bytes {1, 2}, as the
        // check after the second save shows.
        try (Cursor cursor = resolver.query(images, new String[] {"_id"}, null, null, "_id")) {
            cursor.moveToFirst();
            saved = Uri.withAppendedPath(images, cursor.getString(0));
        }
        JSONArray again = new JSONArray().put(new JSONObject().put("uri", saved.toString())
                .put("mimeType", "image/jpeg"));
        // The copy is named by the row id, the URI's last segment, so it sits beside a.jpg as its
        // own row with the same two bytes.
        assertEquals(1, save("saveToPhotos", again).getJSONObject("data").getInt("saved"));
        assertSaved(images, "Pictures/Zapya", saved.getLastPathSegment(), new byte[] {1, 2});
    }

    @Test
    public void savesDocumentsToDownloads() throws Exception {
        JSONArray files = new JSONArray().put(file("r.pdf", "application/pdf", new byte[] {1}))
                .put(file("z.zip", "application/zip", new byte[] {2, 2}));
        assertEquals(2, save("saveToFiles", files).getJSONObject("data").getInt("saved"));
        assertSaved(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/Zapya", "r.pdf", new byte[] {1});
        assertSaved(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/Zapya", "z.zip", new byte[] {2, 2});
    }

    @Test
    public void anUnreadableSourceLeavesNoRowAndAnEmptyListIsRejected() throws Exception {
        // gone.jpg is never created, so reading it fails. Its failure entry is still named
        // gone.jpg, taken from the URI because no name is given.
        JSONArray files = new JSONArray().put(new JSONObject()
                .put("uri", Uri.fromFile(new File(folder.getRoot(), "gone.jpg")).toString())
                .put("mimeType", "image/jpeg"));
        JSONObject result = save("saveToPhotos", files).getJSONObject("data");
        assertEquals(0, result.getInt("saved"));
        assertEquals("gone.jpg", result.getJSONArray("failures").getJSONObject(0).getString("name"));
        // No image row at all may remain, so a failed save must not leave a pending or empty row
        // behind.
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // An empty list fails the whole call with an error, instead of answering saved 0.
        JSONObject rejected = save("saveToFiles", new JSONArray());
        assertFalse(rejected.getBoolean("success"));
        assertEquals("No files to save", rejected.getJSONObject("error").getString("message"));
    }
}
