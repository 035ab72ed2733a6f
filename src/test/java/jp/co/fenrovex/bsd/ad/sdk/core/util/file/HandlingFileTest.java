/*
 * Tests HandlingFile against a small media store: Media, a ContentProvider over an in-memory
 * SQLite table, is registered under the MediaStore authority before each test, with external
 * storage mounted. The helpers entry and paths add rows whose _data holds a file path and read
 * those paths back, so a test can see which rows HandlingFile removed. The tests cover the
 * thumbnail file name, deleting the row of one path, and moving a file named by a content URI.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandlingFileTest {

    /** The media store: one table of images, each row's _data naming its file. */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider instance starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table media (_id integer primary key, _data text, date_added integer,"
                    + " date_modified integer, _display_name text, title text, mime_type text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI is not looked at: every query reads the one table with the caller's
            // projection, selection, arguments and sort.
            return db.query("media", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI passed in, so inserting into the images URI
            // returns that URI plus the id.
            return ContentUris.withAppendedId(uri, db.insert("media", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes the row whose _id is the URI's last path segment; the selection and its
            // arguments are not used, so only a URI ending in a row id removes anything.
            return db.delete("media", "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Finds the file path stored for the row id in the URI and opens that file with the
            // requested mode, so reading the content URI reads the file behind it.
            try (Cursor c = db.query("media", new String[]{"_data"}, "_id = ?",
                    new String[]{uri.getLastPathSegment()}, null, null, null)) {
                c.moveToFirst();
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void mediaStore() {
        // Set before each test together with the provider, since Robolectric resets its state
        // between tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    private Uri entry(String path) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DATA, path);
        // The row holds only _data; the returned URI ends in its new id.
        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        try (Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    @Test
    public void thumbnailNameComesFromTheFileNameUpToItsExtension() {
        // Dots in the directory and all but the last dot of the name are kept: photo.v2.jpg gives
        // photo.v2, which becomes thumb_ + photo.v2 + _ + 123 + .jpg.
        assertEquals("thumb_photo.v2_123.jpg", HandlingFile.makeThumbFileName("/sdcard/my.dir/photo.v2.jpg", 123));
    }

    @Test
    public void itemDeleteRemovesOnlyTheEntryOfThatPath() {
        // The other path ends with the same text, so only a match on the whole path leaves that
        // row in place.
        entry("/backup/sdcard/p.jpg");
        entry("/sdcard/p.jpg");

        // The delete must report true and leave only the backup row.
        assertTrue(HandlingFile.item_delete(cr, "/sdcard/p.jpg"));
        assertEquals(java.util.Collections.singletonList("/backup/sdcard/p.jpg"), paths());
    }

    @Test
    public void moveFromAContentUriRemovesTheSource() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File from = new File(dir, "from.jpg");
        File to = new File(dir, "to.jpg");
        Files.write(from.toPath(), new byte[]{1, 2, 3});

        // The source is the content URI of a media row naming the file, and the target is a file
        // URI.
        assertTrue(HandlingFile.moveFile(cr, entry(from.getPath()), Uri.fromFile(to)));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(to.toPath()));
        // Besides copying the bytes, the move must remove the source's media row, leaving the
        // table empty.
        assertTrue(paths().isEmpty());
    }
}
