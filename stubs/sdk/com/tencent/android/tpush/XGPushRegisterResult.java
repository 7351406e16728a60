// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush.XGPushRegisterResult): not the
// real SDK; the result of a registration, carrying the device token.
package com.tencent.android.tpush;

public class XGPushRegisterResult {

    private final String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
