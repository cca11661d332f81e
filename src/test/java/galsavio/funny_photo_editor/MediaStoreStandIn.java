/*
 * Serves a content provider over an in-memory SQLite table of images, with one file per row id in
 * the cache directory holding that entry's bytes. insert fills the bucket columns from the entry's
 * folder before storing the row. query, update and delete pass an item URI through byId and args
 * together, so the extra "_id=?" placeholder and its value both land at the end and stay lined up.
 * openFile and delete find the row's file from the URI's trailing id. onCreate must run first,
 * since it creates the table.
 */
package galsavio.funny_photo_editor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Test-scope stand-in for the device's media store (Robolectric has none): one image table in
 * SQLite. Like the real one it files an entry under the album its RELATIVE_PATH or DATA folder
 * names, hides pending entries, and keeps each entry's bytes in a file.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so every entry disappears with this provider
        // instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, relative_path TEXT,"
                + " is_pending INTEGER DEFAULT 0, _data TEXT, bucket_display_name TEXT, bucket_id INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        // relative_path wins over _data; for _data "/x/Pictures/Funny/1.jpg" the folder is
        // "/x/Pictures/Funny". With neither key, the null path makes new File throw
        // NullPointerException.
        String folder = v.containsKey("relative_path") ? v.getAsString("relative_path") : new File(v.getAsString("_data")).getParent();
        // File drops a trailing separator, so both "Pictures/Funny/" and "/x/Pictures/Funny" give
        // the album name "Funny".
        v.put("bucket_display_name", new File(folder).getName());
        // The id is the folder string's hash, so equal folder strings share a bucket, but
        // "Pictures/Funny/" and "/x/Pictures/Funny" get different ids.
        v.put("bucket_id", folder.hashCode());
        // db.insert returns the new row id, or -1 if the insert fails, and that number becomes the
        // URI's last segment.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, v));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The returned cursor has the requested columns and no rows.
        if (uri.getPath().contains("thumbnails")) {
            return new MatrixCursor(projection); // no thumbnails: Glide decodes the picture itself
        }
        // The caller's selection is wrapped in parentheses so an OR inside it cannot bypass the
        // pending filter: "a=1 OR b=2" becomes "is_pending=0 AND (a=1 OR b=2)".
        String where = "is_pending=0" + (selection != null ? " AND (" + selection + ")" : "");
        return db.query("images", projection, byId(uri, where), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unlike query, there is no is_pending filter here, so a pending entry can still be
        // updated, for example to clear its pending flag.
        return db.update("images", values, byId(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The file goes first, looked up by the URI's numeric id; File.delete just returns false
        // when no bytes were ever written.
        file(uri).delete();
        return db.delete("images", byId(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns strings such as "r" or "w" into flags; "w" includes create, so a write
        // opens a new file, while reading an id with no file throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // An item URI (…/media/<id>) adds its id to the selection, as a parameter after the caller's.
    private String byId(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        // For selection "mime_type=?" and URI ".../media/7" this gives "(mime_type=?) AND _id=?",
        // which args below pairs with the caller's values followed by "7".
        return (selection != null ? "(" + selection + ") AND " : "") + "_id=?";
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        // The copy has one extra slot at the end, matching the position of the "_id=?"
        // placeholder.
        String[] args = selectionArgs != null ? Arrays.copyOf(selectionArgs, selectionArgs.length + 1) : new String[1];
        args[args.length - 1] = uri.getLastPathSegment();
        return args;
    }

    private static boolean isItem(Uri uri) {
        // A collection URI ending in "media" is not an item; only an all-digit last segment counts
        // as one.
        return uri.getLastPathSegment().matches("\\d+");
    }

    private File file(Uri uri) {
        // Each entry's bytes live in cache/media/<id>; mkdirs is a no-op when the folder already
        // exists.
        File dir = new File(getContext().getCacheDir(), "media");
        dir.mkdirs();
        return new File(dir, String.valueOf(ContentUris.parseId(uri)));
    }
}
