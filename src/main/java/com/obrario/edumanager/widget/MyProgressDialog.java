/*
 * Keeps one app-wide progress dialog in a static field. startDialog creates it on first use or for
 * a new Context, sets its text and shows it as not cancelable. stopProgressDialog dismisses it and
 * clears the field, so the next start builds a fresh one. setMessage and setPCancelable act on
 * that shared dialog and need it to exist.
 */
package com.obrario.edumanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrario.edumanager.R;

public class MyProgressDialog extends Dialog {

    private static MyProgressDialog customProgressDialog = null;
    private Context context = null;

    public MyProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public static MyProgressDialog createDialog(Context context) {
    	customProgressDialog = null;
    	customProgressDialog = new MyProgressDialog(context,R.style.CustomProgressDialog);
        View v = LayoutInflater.from(context).inflate(R.layout.unback_dialog, null);
        // The layout root must have a background, and 150 of 255 makes it partly see-through.
        v.getBackground().setAlpha(150);
        customProgressDialog.setContentView(v);
        customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return customProgressDialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (customProgressDialog == null) {
            return;
        }
    }

    public MyProgressDialog setTitile(String strTitle) {
        return customProgressDialog;
    }

    public static MyProgressDialog setMessage(String strMessage) {
        // Looks up dialog_textview inside the shared dialog's content; a layout without it leaves
        // the text unchanged.
        TextView tvMsg = (TextView) customProgressDialog
                .findViewById(R.id.dialog_textview);
        if (tvMsg != null) {
            tvMsg.setText(strMessage);
        }

        return customProgressDialog;
    }

	public static void startDialog(Context mContext, String message) {
		// Another screen's dialog is closed while its window still stands, and never shown here.
		if (customProgressDialog != null && customProgressDialog.context != mContext) {
			if (customProgressDialog.getWindow().getDecorView().isAttachedToWindow()) {
				customProgressDialog.dismiss();
			}
			customProgressDialog = null;
		}
		if (customProgressDialog == null) {
			customProgressDialog = MyProgressDialog.createDialog(mContext);
		}
		setMessage(message);
		customProgressDialog.show();
		// This runs after show, so each start makes the shared dialog non-cancelable again, even
		// after an earlier setPCancelable(true).
		customProgressDialog.setCancelable(false);
	}

	public static void setPCancelable(boolean flag) {
		customProgressDialog.setCancelable(flag);
	}
	
	public static void stopProgressDialog() {
		if (customProgressDialog != null) {
			customProgressDialog.dismiss();
			customProgressDialog = null;
		}
	}
}
