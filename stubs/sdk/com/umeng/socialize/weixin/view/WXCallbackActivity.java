// Stand-in for the Umeng social SDK (com.umeng.socialize.weixin.view.WXCallbackActivity): not the
// real SDK; a plain Activity for the app's WeChat callback screen to extend.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
