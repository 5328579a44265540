// Plain stand-in for the ads SDK's init provider delegate (an ad service, not rebuilt): it takes
// the provider's calls and answers as a provider with no data does.
package com.google.android.gms.internal.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public final class zzabh {
    private Context context;

    public void attachInfo(Context context, ProviderInfo info) {
        this.context = context;
    }

    public boolean onCreate() {
        return context != null;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
