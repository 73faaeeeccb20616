// Stand-in for the Android host's media provider (MediaStore), which Robolectric does not have: an
// inserted item is a row (SQLite) and a file at <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>;
// opening its content URI opens that file, and queries and deletes select rows of images, videos or
// all files. Host.launch registers it under MediaStore.AUTHORITY.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** The file an item was inserted as. */
    public static File file(String relativePath, String displayName) {
        return new File(new File(Environment.getExternalStorageDirectory(), relativePath), displayName);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, relative_path TEXT,"
                + " mime_type TEXT, date_added INTEGER, _data TEXT)");
        return true;
    }

    /** Like MediaStore, the relative path gets a trailing '/', and a missing name comes from the time. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis();
        String path = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        path = path.endsWith("/") ? path : path + "/";
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) {
            String mime = row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            name = now + "." + mime.substring(mime.indexOf('/') + 1);
        }
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        row.put(MediaStore.MediaColumns.DATA, file(path, name).getPath());
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File f = new File(c.getString(0));
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The rows a URI names (.../images/media, .../video/media or .../file, with an optional id) and the selection. */
    private static String where(Uri uri, String selection, List<String> args) {
        List<String> parts = new ArrayList<>();
        if (uri.getPathSegments().contains("images")) {
            parts.add("mime_type LIKE 'image/%'");
        } else if (uri.getPathSegments().contains("video")) {
            parts.add("mime_type LIKE 'video/%'");
        }
        String last = uri.getLastPathSegment();
        if (last.matches("\\d+")) {
            parts.add("_id = ?");
            args.add(0, last);
        }
        if (selection != null) {
            parts.add("(" + selection + ")");
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private static List<String> args(String[] selectionArgs) {
        return selectionArgs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(selectionArgs));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = args(selectionArgs);
        String where = where(uri, selection, args);
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Deletes the rows and their files. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> list = args(selectionArgs);
        String where = where(uri, selection, list);
        String[] args = list.toArray(new String[0]);
        try (Cursor c = db.query("files", new String[] { MediaStore.MediaColumns.DATA }, where, args, null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete("files", where, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
