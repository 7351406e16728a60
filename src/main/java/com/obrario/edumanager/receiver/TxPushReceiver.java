/*
 * Handles callbacks from the push SDK's base receiver. The registration, unregistration and tag
 * callbacks only build a local status string, and the show and click callbacks are empty.
 * onTextMessage turns each incoming text message into a system notification that opens
 * FirstActivity when tapped.
 */
package com.obrario.edumanager.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.FirstActivity;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

public class TxPushReceiver extends XGPushBaseReceiver {

		/**
		 * Shows the text as a short toast on the given context.
		 */
		private void show(Context context, String text){
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
		
		// 通知展示
		@Override
		public void onNotifactionShowedResult(Context context,
				XGPushShowedResult xgPushShowedResult) {
		}

		// 通知被打开
		@Override
		public void onNotifactionClickedResult(Context context,
				XGPushClickedResult message) {
		}

		// 注册结果
		@Override
		public void onRegisterResult(Context context, int errorCode,
				XGPushRegisterResult message) {
			// Returns early when the SDK hands over a null context or result, so the message is
			// never dereferenced while null.
			if (context == null || message == null) {
				return;
			}
			String text = "";
			// The base receiver's SUCCESS constant marks a successful registration; any other code
			// is appended to the failure text.
			if (errorCode == XGPushBaseReceiver.SUCCESS) {
				text = message + "注册成功";
				message.getToken();
				
			} else {
				text = message + "注册失败，错误码：" + errorCode;
			}

		}

		// 反注册结果
		@Override
		public void onUnregisterResult(Context context, int errorCode) {
			if (context == null) {
				return;
			}
			String text = "";
			// Text is only built for a failed unregistration; success leaves it empty.
			if (errorCode != XGPushBaseReceiver.SUCCESS) {
				text = "反注册失败" + errorCode;
			}

		}

		// 设置tag结果
		@Override
		public void onSetTagResult(Context context, int errorCode, String tagName) {
			if (context == null) {
				return;
			}
			String text = "";
			if (errorCode == XGPushBaseReceiver.SUCCESS) {
				text = "\"" + tagName + "\"设置成功";
			} else {
				text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
			}

		}

		// 删除tag结果
		@Override
		public void onDeleteTagResult(Context context, int errorCode,
				String tagName) {
			if (context == null) {
				return;
			}
			String text = "";
			if (errorCode == XGPushBaseReceiver.SUCCESS) {
				text = "\"" + tagName + "\"删除成功";
			} else {
				text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
			}

		}

		// 通知和自定义消息的回调方法
		@Override
		public void onTextMessage(Context context, XGPushTextMessage message) {
			// The logo is decoded into a bitmap to serve as the large icon, while the same
			// drawable resource is the small icon.
			Bitmap btm = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon_logo);
			String title = message.getTitle();
			String content = message.getContent();
			// A null or empty title falls back to the fixed default title, so the notification
			// never shows a blank heading.
			if(TextUtils.isEmpty(title))
				title="示例应用";
			NotificationCompat.Builder mBuilder =
				    new NotificationCompat.Builder(context)
				    .setSmallIcon(R.drawable.icon_logo)
				    .setContentTitle(title)
				    .setContentText(content);
			mBuilder.setTicker(content);
			mBuilder.setLargeIcon(btm);
			// Auto-cancel removes the notification from the shade once the user taps it.
			mBuilder.setAutoCancel(true);				//自动取消
			mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);//默认声音和震动
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(context,FirstActivity.class);
			// With request code 0 and FLAG_UPDATE_CURRENT, every message reuses one pending intent
			// and replaces its extras instead of creating a new one.
			PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(
			    context,
			    0,
			    resultIntent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);
			mBuilder.setContentIntent(resultPendingIntent);//点击后启动
			NotificationManager mNotificationManager =
				    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 0 makes each new message replace the previous notification instead of
			// stacking a new one.
			mNotificationManager.notify(0, mBuilder.build());
			
			
		}
		
		
	}
