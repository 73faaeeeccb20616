// Stand-in for the Android host's media provider (MediaStore), which Robolectric does not have: an
// inserted item is a file at <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>, and opening its
// content URI opens that file. Host.launch registers it under MediaStore.AUTHORITY.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, File> files = new HashMap<>();
    private long lastId;

    /** The file an item was inserted as. */
    public static File file(String relativePath, String displayName) {
        return new File(new File(Environment.getExternalStorageDirectory(), relativePath), displayName);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        files.put(++lastId, file(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = files.get(ContentUris.parseId(uri));
        if (f == null) {
            throw new FileNotFoundException(uri.toString());
        }
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
