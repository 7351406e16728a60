/*
 * Holds a text box and a photo grid for a task. The add button opens a system image picker;
 * onActivityResult turns the returned Uri into a file path, appends it to pathList and a
 * downsampled thumbnail to imgList, then refreshes the grid. The grid's adapter wraps imgList
 * itself, so both static lists must grow in step. Neither list is cleared by this class, so picks
 * carry over to later instances. The host reads the result through getContent and getPathList.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.Wrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Text and photos of a task. The picked photos are kept in static lists until the task is
 * published.
 */
public class TaskPhotoFragment extends Fragment implements View.OnClickListener {

    /**
     * Local file paths of the picked photos.
     */
    public static ArrayList<String> pathList = new ArrayList<String>();
    /**
     * Thumbnails of pathList, in the same order.
     */
    public static List<Bitmap> imgList = new ArrayList<Bitmap>();

    /**
     * Request code that onActivityResult matches to recognize the picker's reply.
     */
    private static final int PICK_PHOTO = 1;

    private Activity activity;
    private View view;
    private EditText contentEdit;
    private Button addBtn;
    private GridView photoGrid;
    private CommonAdapter<Bitmap> adapter;

    public ArrayList<String> getPathList() {
        return pathList;
    }

    public String getContent() {
        return contentEdit.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls; a reused view is first detached
        // from its old parent, since adding a view that already has a parent throws.
        if (view != null) {
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(view);
            }
        } else {
            // Inflated with a null parent so the root is not attached here; init runs only on this
            // first inflation, so the adapter and listener are set once.
            view = inflater.inflate(R.layout.task_photo_fragment, null);
            init();
        }

        return view;
    }

    private void init() {
        activity = getActivity();
        contentEdit = (EditText) view.findViewById(R.id.content_edit);
        addBtn = (Button) view.findViewById(R.id.add_photo_btn);
        photoGrid = (GridView) view.findViewById(R.id.photo_grid);
        // The adapter holds the static imgList directly, so later additions appear after
        // notifyDataSetChanged without a new adapter.
        adapter = new PhotoAdapter(activity, imgList);
        photoGrid.setAdapter(adapter);
        addBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_photo_btn:
                // ACTION_GET_CONTENT with an image MIME type lets any picker app answer; the reply
                // comes back to this fragment under PICK_PHOTO.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_PHOTO:
                // A cancelled pick or a reply without a Uri is ignored, and a Uri that yields no
                // file path is dropped, so pathList and imgList always gain entries together.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    String path = getPath(activity, data.getData());
                    if (path != null) {
                        pathList.add(path);
                        // The thumbnail is decoded from the same path, so index i of imgList
                        // matches index i of pathList.
                        imgList.add(getThumbnail(path));
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    /**
     * The file path of a picked image: a file Uri's path, or the DATA column of a content Uri.
     * Null when neither gives one.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already carries the path; any scheme other than file or content falls through
        // and returns null.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Content Uris are asked for the media DATA column, and only the first row is read; a
            // null cursor or an empty result leaves path null.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                // The cursor is closed whether or not it had a row.
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Decodes the image at path down to about 100 px a side.
     */
    public static Bitmap getThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample size while halving again still leaves both sides at least 100 px; for
        // 1600x1200 it goes 2, 4, 8, then stops because 1200/16 is 75, so the thumbnail is
        // 200x150.
        while (options.outWidth / (sampleSize * 2) >= 100 && options.outHeight / (sampleSize * 2) >= 100) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // The second pass applies the sample size; it returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Photo grid over a thumbnail list; nothing is shown while it is empty.
     */
    public static class PhotoAdapter extends CommonAdapter<Bitmap> {

        /**
         * Each grid cell uses grid_image_item and shows one bitmap from the list passed in.
         */
        public PhotoAdapter(Context context, List<Bitmap> list) {
            super(list, context, R.layout.grid_image_item, true);
        }

        @Override
        public void convert(Wrapper<Bitmap> wrapper, Bitmap item, int position, int selectPosition) {
            // The wrapper caches the ImageView by id, so a reused cell skips findViewById.
            ImageView icon = (ImageView) wrapper.getView(R.id.id_item_image);
            icon.setImageBitmap(item);
        }
    }
}
