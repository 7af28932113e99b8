// Stand-in for Android's contacts and call-log providers (absent under Robolectric): SQLite tables
// for the com.android.contacts and call_log URIs and columns the library reads. Queries keep their
// selections, arguments and sort orders.
package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class ContactsStandInProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT)");
        mDb.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER,"
                + " data3 TEXT, data4 TEXT)");
        mDb.execSQL("CREATE VIEW phone_view AS SELECT p._id, p.contact_id, p.contact_id AS lookup, c.display_name,"
                + " p.data1, p.data2, p.data3, p.data4 FROM phones p JOIN contacts c ON c._id = p.contact_id");
        mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, matched_number TEXT,"
                + " type INTEGER, date INTEGER, duration INTEGER)");
        return true;
    }

    /** contacts, contacts/filter/NAME, data/phones, calls */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if ("calls".equals(path.get(0))) {
            return "calls";
        }
        return "data".equals(path.get(0)) ? "phones" : "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = table(uri);
        // A filter URI's name replaces the caller's selection as a substring match on
        // display_name; Android's provider keeps the selection and matches names by prefix.
        if ("contacts".equals(table) && path.size() > 2 && "filter".equals(path.get(1))) {
            selection = "display_name LIKE ?";
            selectionArgs = new String[]{"%" + path.get(2) + "%"};
        }
        return mDb.query("phones".equals(table) ? "phone_view" : table, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    /**
     * update and delete change nothing and return 0; Android's provider changes matching rows and
     * returns their count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
