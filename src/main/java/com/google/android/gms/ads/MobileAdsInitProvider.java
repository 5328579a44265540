/*
 * Wraps a second ContentProvider, held in provider, so that the platform's provider callbacks
 * reach it only when DexBridge reports the com.google.ads SDK as enabled. Each override follows
 * one pattern: log the call, check that switch, and on the enabled path bracket a call to a
 * matching safedk_ method with startMeasure and stopMeasure on the shared StartTimeStats instance.
 * The safedk_ methods do nothing but forward to provider, so the forwarded work is timed as a
 * unit. When disabled, the overrides skip provider and return 0, false or an object from
 * DexBridge.generateEmptyObject, or, in attachInfo, only call the superclass. Construction is
 * timed too, from a static helper that runs before super() to a stop call after it.
 */
package com.google.android.gms.ads;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdkWithMembers;
import com.google.android.gms.internal.ads.zzabh;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * ContentProvider that forwards every call to the ads SDK's provider, wrapped in SafeDK
 * logging and start-time measurement.
 */
@KeepForSdkWithMembers
public class MobileAdsInitProvider extends ContentProvider {

    /**
     * Created by the field initializer, which runs right after super() in the private constructor,
     * so its construction falls inside the constructor measurement. Every call that reaches it
     * goes through a safedk_ method.
     */
    private zzabh provider = new zzabh();

    // Receives the measurement started by beginInit(), which runs before the superclass constructor.
    private MobileAdsInitProvider(StartTimeStats startTimeStats) {
        super();
    }

    public MobileAdsInitProvider() {
        // The argument to this(...) is evaluated before any constructor body or superclass
        // constructor runs, so beginInit() starts timing ahead of super() and the field
        // initializer; the private constructor ignores the value it receives.
        this(beginInit());
        // Closes the span begun in beginInit(), using the same signature text that follows the
        // pipe in the startMeasureIfSDKEnabled key.
        StartTimeStats.getInstance().stopMeasure("Lcom/google/android/gms/ads/MobileAdsInitProvider;-><init>()V");
    }

    /**
     * Must stay static because it runs before the instance exists; it logs the construction twice
     * and then starts the measurement.
     */
    private static StartTimeStats beginInit() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/MobileAdsInitProvider;-><init>()V");
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/MobileAdsInitProvider;-><init>()V");
        // The SDK id and the signature are passed joined by a pipe in a single string, whereas the
        // other methods pass them as two separate arguments to startMeasure.
        DexBridge.startMeasureIfSDKEnabled("com.google.ads|Lcom/google/android/gms/ads/MobileAdsInitProvider;-><init>()V");
        return startTimeStats;
    }

    /**
     * Attaches the wrapped provider before this one, so provider already holds the context and
     * ProviderInfo when super.attachInfo runs; reached only from attachInfo's enabled branch.
     */
    public void safedk_MobileAdsInitProvider_attachInfo_96b7cbdc9a25a07066ce529703d0677c(Context context, ProviderInfo info) {
        provider.attachInfo(context, info);
        super.attachInfo(context, info);
    }

    /**
     * The wrapped provider's result becomes this provider's onCreate result unchanged.
     */
    public boolean safedk_MobileAdsInitProvider_onCreate_96c9b37aee649ae050bf47936196ab15() {
        return provider.onCreate();
    }

    @Nullable
    public Cursor safedk_MobileAdsInitProvider_query_70e4ac7173ba5d95a3cf5cc8cb3fbc4a(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Nullable
    public String safedk_MobileAdsInitProvider_getType_32551e4542a67301f7563a44507ac582(Uri uri) {
        return provider.getType(uri);
    }

    @Nullable
    public Uri safedk_MobileAdsInitProvider_insert_a5614dd34b672bea23fa974f2022095b(Uri uri, ContentValues contentValues) {
        return provider.insert(uri, contentValues);
    }

    public int safedk_MobileAdsInitProvider_delete_d3a17d042eff9b501d5b39b43bb5bbcf(Uri uri, String selection, String[] selectionArgs) {
        return provider.delete(uri, selection, selectionArgs);
    }

    public int safedk_MobileAdsInitProvider_update_7c8e4855900dfc08e00b2211879297d7(Uri uri, ContentValues contentValues, String selection,
            String[] selectionArgs) {
        return provider.update(uri, contentValues, selection, selectionArgs);
    }

    @Override // android.content.ContentProvider
    public void attachInfo(Context context, ProviderInfo info) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/MobileAdsInitProvider;->attachInfo(Landroid/content/Context;Landroid/content/pm/ProviderInfo;)V");
        // When the SDK is disabled, only the superclass is attached; provider never receives the
        // context or ProviderInfo.
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            super.attachInfo(context, info);
            return;
        }

        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads","Lcom/google/android/gms/ads/MobileAdsInitProvider;->attachInfo(Landroid/content/Context;Landroid/content/pm/ProviderInfo;)V");
        safedk_MobileAdsInitProvider_attachInfo_96b7cbdc9a25a07066ce529703d0677c(context, info);
        // The signature here is the same string given to startMeasure above, which is what pairs
        // the two calls; keep them identical when editing, as in every method below.
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/MobileAdsInitProvider;->attachInfo(Landroid/content/Context;Landroid/content/pm/ProviderInfo;)V");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/MobileAdsInitProvider;->delete(Landroid/net/Uri;Ljava/lang/String;[Ljava/lang/String;)I");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // Disabled: reports zero rows deleted without consulting provider.
            return 0;
        }

        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads","Lcom/google/android/gms/ads/MobileAdsInitProvider;->delete(Landroid/net/Uri;Ljava/lang/String;[Ljava/lang/String;)I");
        // The result is held in a local so stopMeasure can run before it is returned; the other
        // overrides do the same.
        int delete = safedk_MobileAdsInitProvider_delete_d3a17d042eff9b501d5b39b43bb5bbcf(uri, selection, selectionArgs);
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/MobileAdsInitProvider;->delete(Landroid/net/Uri;Ljava/lang/String;[Ljava/lang/String;)I");
        return delete;
    }

    @Nullable
    @Override // android.content.ContentProvider
    public String getType(@NonNull Uri uri) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/MobileAdsInitProvider;->getType(Landroid/net/Uri;)Ljava/lang/String;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // Disabled: the descriptor string names the return type and the cast must agree with
            // it; insert and query follow the same pattern with their own types.
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }

        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads","Lcom/google/android/gms/ads/MobileAdsInitProvider;->getType(Landroid/net/Uri;)Ljava/lang/String;");
        String type = safedk_MobileAdsInitProvider_getType_32551e4542a67301f7563a44507ac582(uri);
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/MobileAdsInitProvider;->getType(Landroid/net/Uri;)Ljava/lang/String;");
        return type;
    }

    @Nullable
    @Override // android.content.ContentProvider
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/MobileAdsInitProvider;->insert(Landroid/net/Uri;Landroid/content/ContentValues;)Landroid/net/Uri;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            return (Uri) DexBridge.generateEmptyObject("Landroid/net/Uri;");
        }

        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads","Lcom/google/android/gms/ads/MobileAdsInitProvider;->insert(Landroid/net/Uri;Landroid/content/ContentValues;)Landroid/net/Uri;");
        Uri insert = safedk_MobileAdsInitProvider_insert_a5614dd34b672bea23fa974f2022095b(uri, contentValues);
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/MobileAdsInitProvider;->insert(Landroid/net/Uri;Landroid/content/ContentValues;)Landroid/net/Uri;");
        return insert;
    }

    @Override // android.content.ContentProvider
    public boolean onCreate() {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/MobileAdsInitProvider;->onCreate()Z");
        // Runs before the SDK check, so this DexBridge hook is called with the provider even when
        // the SDK is disabled.
        DexBridge.providerOnCreateBefore(this);

        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // Disabled: returns false and skips provider.onCreate entirely.
            return false;
        }

        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads","Lcom/google/android/gms/ads/MobileAdsInitProvider;->onCreate()Z");
        boolean onCreate = safedk_MobileAdsInitProvider_onCreate_96c9b37aee649ae050bf47936196ab15();
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/MobileAdsInitProvider;->onCreate()Z");
        return onCreate;
    }

    @Nullable
    @Override // android.content.ContentProvider
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/MobileAdsInitProvider;->query(Landroid/net/Uri;[Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;)Landroid/database/Cursor;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // Disabled: returns generateEmptyObject's result for the Cursor descriptor rather than
            // querying provider.
            return (Cursor) DexBridge.generateEmptyObject("Landroid/database/Cursor;");
        }

        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads","Lcom/google/android/gms/ads/MobileAdsInitProvider;->query(Landroid/net/Uri;[Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;)Landroid/database/Cursor;");
        Cursor query = safedk_MobileAdsInitProvider_query_70e4ac7173ba5d95a3cf5cc8cb3fbc4a(uri, projection, selection, selectionArgs, sortOrder);
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/MobileAdsInitProvider;->query(Landroid/net/Uri;[Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;)Landroid/database/Cursor;");
        return query;
    }

    @Override // android.content.ContentProvider
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Execution> Lcom/google/android/gms/ads/MobileAdsInitProvider;->update(Landroid/net/Uri;Landroid/content/ContentValues;Ljava/lang/String;[Ljava/lang/String;)I");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // Disabled: reports zero rows updated, matching delete.
            return 0;
        }

        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.ads","Lcom/google/android/gms/ads/MobileAdsInitProvider;->update(Landroid/net/Uri;Landroid/content/ContentValues;Ljava/lang/String;[Ljava/lang/String;)I");
        int update = safedk_MobileAdsInitProvider_update_7c8e4855900dfc08e00b2211879297d7(uri, contentValues, selection, selectionArgs);
        startTimeStats.stopMeasure("Lcom/google/android/gms/ads/MobileAdsInitProvider;->update(Landroid/net/Uri;Landroid/content/ContentValues;Ljava/lang/String;[Ljava/lang/String;)I");
        return update;
    }
}
