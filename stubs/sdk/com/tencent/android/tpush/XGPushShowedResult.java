// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush.XGPushShowedResult): not the
// real SDK; the app reads nothing from it.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
