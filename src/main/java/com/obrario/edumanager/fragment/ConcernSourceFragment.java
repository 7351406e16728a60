/*
 * Lists resources with a title, intro, view and download counts, a type, and either a cover image
 * or a bracketed type label. Tapping a row opens BookDetailActivity with the resource id and the
 * whole row map. The inflated view is cached and reused, and loadData stores the list and pushes
 * it to the adapter only once init() has created it. The fragment itself is the image loader's
 * callback: a loaded bitmap goes into the row's ImageView and hides the spinner, and a failed load
 * gets a placeholder.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.BookDetailActivity;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 展示关注资源页面
 */
public class ConcernSourceFragment extends Fragment implements ImageUtils.ImageLoadHandler<ImageView>, AdapterView.OnItemClickListener {
    private PullToRefreshListView listView;
    private Activity activity;
    private ProgressBar loadPb;
    private View view;

    /**
     * The adapter stays null until init(), and loadData uses that to tell whether the views exist
     * yet.
     */
    SourceAdapter adapter = null;
    private List resource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.concern_fragment, null);
            init();
        }
        return view;
    }

    private void init() {
        activity = getActivity();
        // The adapter is built directly over any list stored earlier, which may still be null.
        adapter = new SourceAdapter(activity, R.layout.study_item_imagetext, resource);
        listView = (PullToRefreshListView) view.findViewById(R.id.refresh_listView);
        listView.setShowIndicator(false);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        loadPb = (ProgressBar) view.findViewById(R.id.loadPb);
        // The spinner is hidden here only if loadData already supplied a list; otherwise loadData
        // hides it later.
        if (resource != null) {
            loadPb.setVisibility(View.GONE);
        }
    }

    /**
     * A list given before onCreateView is kept for init(). The list elements are used as Map. The
     * spinner is hidden once the list is there, even when it is empty.
     */
    public void loadData(List resource) {
        this.resource = resource;
        if (adapter != null) {
            adapter.setList(resource, true);
            loadPb.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the list's own adapter, so the position and the item match even if
        // the list wraps its adapter with header rows.
        Map map = (Map) (parent.getAdapter().getItem(position));
        if (map != null) {
            // "resourceid" must hold a String or null, or this cast throws.
            String dId = (String) map.get("resourceid");
            Intent intent = new Intent(activity, BookDetailActivity.class);
            intent.putExtra("materialId", dId);
            // The map is passed in the extras as a Serializable, so at runtime it must be a
            // serializable map, such as a HashMap, or the cast throws.
            intent.putExtra("map", (Serializable) map);
            startActivity(intent);
        }
    }

    /**
     * Adapter
     */
    class SourceAdapter extends CommonAdapter<Map> {

        public SourceAdapter(Context context, int LayoutId, List<Map> list) {
            super(context, LayoutId, list);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position, int selectPosition) {
            TextView resourceTypeText = (TextView) wrapper.getView(R.id.typeName);
            wrapper.setText(R.id.title, Utils.getString(item.get("resourcename")));
            wrapper.setText(R.id.desc, Utils.getString(item.get("resourceintro")));
            wrapper.setText(R.id.read_person, Utils.getString(item.get("viewnum")) + "人看过");
            wrapper.setText(R.id.down_person, Utils.getString(item.get("downnum")) + "人下载");
            String type = Utils.getString(item.get("typeresource"));

            FrameLayout img_frame = (FrameLayout) wrapper.getView(R.id.image_layout);
            wrapper.setText(R.id.book_type, type);

            String imageUrl = Utils.getString(item.get("resourceimg"));
            ImageView imageView = (ImageView) wrapper.getView(R.id.image);
            // Both branches set the visibility of the image frame and of the type label, because
            // recycled rows keep whatever visibility the previous item left.
            if (StringUtils.isNotBlank(imageUrl)) {
                img_frame.setVisibility(View.VISIBLE);
                resourceTypeText.setVisibility(View.GONE);
                // The fragment is passed as the handler, so the result of the load arrives at
                // imageLoaded or imageLoadError with this row's ImageView.
                ImageUtils.getInstance(activity).loadImg(imageView, ConcernSourceFragment.this, imageUrl);
            } else {
                img_frame.setVisibility(View.GONE);
                resourceTypeText.setVisibility(View.VISIBLE);
                resourceTypeText.setText("[" + type + "]");
            }
        }
    }

    @Override
    public void imageLoaded(ImageView target, Bitmap bitmap) {
        target.setImageBitmap(bitmap);
        // Every image that loads also hides the list's spinner.
        loadPb.setVisibility(View.GONE);
    }

    @Override
    public void imageLoadError(ImageView target) {
        // A failed load shows the small loading placeholder instead of leaving the image of a
        // recycled row.
        target.setImageResource(R.drawable.icon_img_loading_small);
    }
}
