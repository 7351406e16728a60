/*
 * Builder stores a message and two button texts and listeners, then fills them into the
 * custom_dialog layout and returns a dialog in the CustomDialog style. The setters only store
 * values and nothing is inflated before create, so they must all be called first. Each button
 * passes its click to its listener with the dialog and the matching DialogInterface button
 * constant. This code never dismisses the dialog, so a listener must do that if the dialog should
 * close.
 */
package com.obrario.edumanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrario.edumanager.R;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			// dialog is final so the click listeners below can capture it.
			final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			((TextView) layout.findViewById(R.id.dialog_message)).setText(message);

			Button positiveButton = (Button) layout.findViewById(R.id.dialog_positive_btn);
			positiveButton.setText(positiveText);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Called without a null check, so setPositiveButton must be given a listener
					// before create.
					positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});

			Button negativeButton = (Button) layout.findViewById(R.id.dialog_negative_btn);
			negativeButton.setText(negativeText);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same precondition: setNegativeButton needs a listener.
					negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
