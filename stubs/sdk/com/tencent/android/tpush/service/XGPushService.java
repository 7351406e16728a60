// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush.service.XGPushService): not the
// real SDK; an empty Service, since there is no push connection to keep.
package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XGPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
