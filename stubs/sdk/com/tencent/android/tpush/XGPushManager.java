// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush.XGPushManager): not the real
// SDK; no push cloud. It keeps in memory the registration, account and tags it is given; an
// unregistered app is delivered no pushes.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class XGPushManager {

    private static boolean registered;
    private static String account;
    private static final Set<String> tags = new LinkedHashSet<String>();

    private XGPushManager() {
    }

    public static synchronized void registerPush(Context context) {
        registered = true;
    }

    public static synchronized void registerPush(Context context, String newAccount) {
        registered = true;
        account = newAccount;
    }

    public static synchronized void setTag(Context context, String tag) {
        tags.add(tag);
    }

    static synchronized boolean isRegistered() {
        return registered;
    }

    public static synchronized void unregisterPush(Context context) {
        registered = false;
        account = null;
        tags.clear();
    }
}
