/*
 * install reads the signature text from the WeChat open SDK by reflection, installs package
 * com.tencent.mm carrying it, and registers this provider under the SDK's provider authority.
 * query records the selection arguments of each URI whose last segment is launchWXMiniprogram; the
 * other overrides do nothing.
 */
package com.prirodex.xingliangou;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the WeChat app: package com.tencent.mm with the certificate that the WeChat SDK expects,
 * and its provider, which holds the mini-program launches (appId, userName, path, type, extData).
 */
public class WeChatApp extends ContentProvider {

    /**
     * One array per launch query, in call order; tests read elements 1 to 3.
     */
    public final List<String[]> mLaunches = new ArrayList<>();

    public static WeChatApp install(Context context) throws Exception {
        // The field is private and static, hence setAccessible and get(null).
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        // Signature(String) reads the text as the certificate's hex encoding.
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(context.getPackageManager()).installPackage(info);
        // Creates the provider, registers it under the authority and returns the instance, so
        // callers can read mLaunches.
        return Robolectric.setupContentProvider(WeChatApp.class, "com.tencent.mm.sdk.comm.provider");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("launchWXMiniprogram".equals(uri.getLastPathSegment())) {
            mLaunches.add(selectionArgs);
            System.out.println("    WeChat stand-in receives " + Arrays.toString(selectionArgs));
        }
        // Every query, recorded or not, gets an empty cursor with no columns.
        return new MatrixCursor(new String[0]);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
