/*
 * Stand-in for the system's media store, which Robolectric lacks: the Downloads collection behind
 * MainActivity.saveToDownloads. Rows are kept in memory and each file in a folder of its own;
 * the tests register it under the "media" authority.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadsProvider extends ContentProvider {
  public final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
  private long next = 1;

  @Override public boolean onCreate() { return true; }

  public File file(Uri uri) { return new File(getContext().getCacheDir(), "downloads-" + ContentUris.parseId(uri)); }

  @Override public synchronized Uri insert(Uri uri, ContentValues values) {
    long id = next++;
    rows.put(id, new ContentValues(values));
    return ContentUris.withAppendedId(uri, id);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!rows.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) return 0;
    row.putAll(values);
    return 1;
  }

  @Override public int delete(Uri uri, String where, String[] args) {
    file(uri).delete();
    return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
  }

  @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
  @Override public String getType(Uri uri) { return null; }
}
