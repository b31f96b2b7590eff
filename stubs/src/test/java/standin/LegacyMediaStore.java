/*
 * Stand-in for the phone's MediaStore images table as this app (targetSdkVersion 19, legacy storage) sees it: an
 * insert may name the saved file in _data, which Robolectric's own media provider refuses. Written from the app's
 * caller, soaptool/DownloadFlowPhoto (insert into Images.Media.EXTERNAL_CONTENT_URI); it keeps the rows it is given.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

public final class LegacyMediaStore extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();

    /** Serves the "media" authority of the running test from a new, empty store. */
    public static LegacyMediaStore install() {
        LegacyMediaStore store = new LegacyMediaStore();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    /** The _data (file path) of every row, in insert order. */
    public synchronized List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (ContentValues row : rows) paths.add(row.getAsString(MediaStore.MediaColumns.DATA));
        return paths;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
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
