// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for Urban Airship's content provider, which the system creates when the app starts
 * (before the Application's onCreate): it takes Airship off through the manifest's autopilot. It
 * holds no data.
 */
public class UrbanAirshipProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        Autopilot.automaticTakeOff(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
