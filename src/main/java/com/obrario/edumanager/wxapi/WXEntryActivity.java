package com.obrario.edumanager.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
description:微信登录、分享的入口Activity
 */

public class WXEntryActivity extends WXCallbackActivity {

}
