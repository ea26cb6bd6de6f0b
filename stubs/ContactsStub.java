/*
 * Stand-in for the phone's contacts (not the phone's own provider): a ContentProvider that
 * Robolectric registers under ContactsContract's authority, answering queries with the rows that a
 * run or test adds, one column a name in the projection.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

public class ContactsStub extends ContentProvider
{
    private final List<String[]> rows = new ArrayList<>();

    public void add(String number, String name)
    {
        rows.add(new String[] { number, name });
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : rows)
        {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : projection)
                builder.add(Phone.NUMBER.equals(column) ? row[0] : Phone.DISPLAY_NAME.equals(column) ? row[1] : null);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
