/*
 * Acts as a content provider that records every inserted row in a shared static list and answers
 * getType from it. query, update and delete do nothing.
 */
package lanlabex.genesis.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, which Robolectric does not have: it keeps the rows added to it and
 * tells their MIME types.
 */
public class MediaStoreStandIn extends ContentProvider
{
    /**
     * The list is static so tests can read the rows directly. onCreate empties it, so row ids
     * restart at 1 each time the provider is created.
     */
    static final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate()
    {
        rows.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        rows.add(new ContentValues(values));
        // The id is the new row count. For example, the third insert answers uri/3, which getType
        // maps back to index 2.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri)
    {
        return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
