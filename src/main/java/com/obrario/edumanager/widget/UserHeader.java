/*
 * Turns a circular image into an avatar picker. A click offers camera or gallery, and the picture
 * goes to the system crop activity, which writes a square file that is then shown. Results come
 * back to the host activity, which has to pass them to onActivityResult here. The context has to
 * be an Activity, since each step casts it. Both file paths are set by the click, so the result
 * handling and getImagePath rely on a click having happened first.
 */
package com.obrario.edumanager.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;

import com.obrario.edumanager.utils.SDCardUtils;

import java.io.File;

public class UserHeader extends CircularImage implements View.OnClickListener {

	/**
	 * Request codes given to startActivityForResult; onActivityResult tells the three steps apart
	 * by them, so the host's own requests need other codes.
	 */
	private static final int CAMERA = 1;
	private static final int GALLERY = 2;
	private static final int CROP = 3;

	private File cameraFile;
	private File imageFile;

	public UserHeader(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public UserHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		File dir = SDCardUtils.getPhotoDir(getContext());
		// The camera writes its full photo to the first file, which then becomes the crop input;
		// the crop writes its output to the second.
		cameraFile = new File(dir, "header_camera.jpg");
		imageFile = new File(dir, "header.jpg");
		new AlertDialog.Builder(getContext())
				.setTitle("设置头像")
				.setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Activity activity = (Activity) getContext();
						// Item 0 is the camera; any other item opens the gallery picker.
						if (which == 0) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
							activity.startActivityForResult(intent, CAMERA);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							activity.startActivityForResult(intent, GALLERY);
						}
					}
				})
				.show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed step ends the chain and leaves the shown picture unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case CAMERA:
				crop(Uri.fromFile(cameraFile));
				break;
			case GALLERY:
				// The gallery returns the picked image's Uri in the result intent, and that Uri
				// goes straight to the crop.
				crop(data.getData());
				break;
			case CROP:
				// With return-data false the crop sends no bitmap back, so the result is read from
				// the output file.
				setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
				break;
		}
	}

	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A 1:1 aspect scaled to 200 by 200 pixels keeps the avatar square, and the JPEG is
		// written to imageFile rather than returned.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		((Activity) getContext()).startActivityForResult(intent, CROP);
	}

	public String getImagePath() {
		return imageFile.getAbsolutePath();
	}
}
