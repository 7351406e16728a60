/*
 * Shows the user's saved items of collection type "4" as a list of notices. Each stored row
 * carries a JSON string under "content", which is parsed on every bind to fill the title, class,
 * grade, publisher, time and a type label. The view is inflated once and kept across onCreateView
 * calls. init builds the first adapter, and setAdapter later rebuilds it from a fresh query with
 * the same binding. A tap opens the notice detail screen for a result, and returning with
 * REQUEST_CODE reloads the list; a long press asks for confirmation, then deletes the saved item
 * by its notice id and reloads.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.NoticeDetailActivity;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;

import java.util.List;
import java.util.Map;

public class InformationCollection extends Fragment implements AdapterView.OnItemClickListener, ImageUtils.ImageLoadHandler<ImageView>, AdapterView.OnItemLongClickListener {
    private View view;
    private ListView listView;
    private Activity activity;
    private DataDao dataDao;
    /**
     * Tags detail-screen launches so that onActivityResult reloads the list only when one of them
     * returns.
     */
    private static final int REQUEST_CODE = 1205;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reuse the already inflated view, detaching it from its previous parent
        if (this.view != null) {
            ViewGroup parent = (ViewGroup) this.view.getParent();

            if (parent != null) {
                parent.removeView(this.view);
            }
        } else {
            this.view = inflater.inflate(R.layout.information_collect_fragment, null);
            init();
        }

        return view;
    }

    private void init() {
        // The activity is read here, so init has to run while the fragment is attached, which
        // holds when it is called from onCreateView.
        activity = this.getActivity();
        listView = (ListView) view.findViewById(R.id.listView);
        dataDao = DataDao.getInstance();

        // Rows come back as maps, and only their "content" entry is used, both by the binder and
        // by both click handlers.
        List list = dataDao.findCollectionsByType(activity, "4");

        listView.setAdapter(new CommonAdapter<Map>(list,activity,R.layout.notice_list_item) {
            @Override
            public void convert(Wrapper<Map> helper, Map item, int position, int selectPosition) {
                String noticeInfo = (String) item.get("content");

                // The JSON is parsed again on every bind, so a row costs one parse each time it
                // scrolls into view.
                Map<String,Object> noticeMap = To.parseJSON2Map(noticeInfo);

                helper.setText(R.id.title,(String) noticeMap.get("title"));

                TextView textView = (TextView) helper.getView(R.id.notice_type);

                String datatype = (String) noticeMap.get("datatype");
                String time = (String) noticeMap.get("time");

                helper.setText(R.id.className,(String) noticeMap.get("classname"));
                helper.setText(R.id.gradeName, (String) noticeMap.get("gradename"));
                helper.setText(R.id.publishMan, (String) noticeMap.get("username"));
                helper.setText(R.id.time,time);

                // Exactly one of three fixed labels is chosen: datatype "23" gives the first, "22"
                // the second, and any other value, such as "21", the third.
                if(datatype.equals("23")) {
                    textView.setText("班级通知");
                } else if(datatype.equals("22")) {
                    textView.setText("年级通知");
                } else {
                    textView.setText("校级通知");
                }
            }
        });

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem may give null, in which case the tap does nothing.
        Map map = (Map) parent.getAdapter().getItem(position);

        if(map != null) {
            String noticeInfo = (String) map.get("content");
            Intent intent = new Intent(activity, NoticeDetailActivity.class);
            // The raw JSON string goes to the detail screen unparsed, under the key "map".
            intent.putExtra("map",noticeInfo);
            // Started from the fragment rather than the activity, so the result is delivered to
            // this fragment's onActivityResult.
            startActivityForResult(intent,REQUEST_CODE);
        }
    }

    @Override
    public void imageLoaded(ImageView imageView, Bitmap bitmap) {
        // Image-load callback: shows the loaded bitmap in the given view.
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void imageLoadError(ImageView imageView) {
        // On a failed load the view gets the small loading drawable instead of staying empty.
        imageView.setImageResource(R.drawable.icon_img_loading_small);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the request code is checked; resultCode and data are ignored, so the list reloads
        // even when the detail screen is backed out of.
        switch(requestCode) {
            case REQUEST_CODE :
                setAdapter();
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Map map = (Map) parent.getAdapter().getItem(position);

        if(map == null) {
            // Returning false leaves the press unconsumed.
            return false;
        } else {
            String noticeInfo = (String) map.get("content");
            Map<String,Object> noticeMap = To.parseJSON2Map(noticeInfo);
            // The id is the "noticeid" field inside the parsed content, not a column of the stored
            // row.
            String noticeId = (String)noticeMap.get("noticeid");
            initAlert(noticeId);
        }

        // Returning true consumes the long press, so the item-click handler does not also open the
        // detail screen.
        return true;
    }

    private void initAlert(final String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.fragmentStyle);
        builder.setTitle("提示");
        builder.setMessage("确定要删除收藏吗？");
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deleting must come before setAdapter, since the reload queries the store again;
                // in the other order the removed row would stay on screen.
                dataDao.deleteCollections(activity,"4","0",id);
                setAdapter();
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void setAdapter() {
        dataDao = DataDao.getInstance();

        List list = dataDao.findCollectionsByType(activity, "4");

        // This binder has to match the one in init, or rows would look different after the first
        // reload.
        listView.setAdapter(new CommonAdapter<Map>(list,activity,R.layout.notice_list_item) {
            @Override
            public void convert(Wrapper<Map> helper, Map item, int position, int selectPosition) {
                String noticeInfo = (String) item.get("content");

                Map<String,Object> noticeMap = To.parseJSON2Map(noticeInfo);

                helper.setText(R.id.title,(String) noticeMap.get("title"));

                TextView textView = (TextView) helper.getView(R.id.notice_type);

                String datatype = (String) noticeMap.get("datatype");
                String time = (String) noticeMap.get("time");

                helper.setText(R.id.className,(String) noticeMap.get("classname"));
                helper.setText(R.id.gradeName, (String) noticeMap.get("gradename"));
                helper.setText(R.id.publishMan, (String) noticeMap.get("username"));
                helper.setText(R.id.time,time);

                if(datatype.equals("23")) {
                    textView.setText("班级通知");
                } else if(datatype.equals("22")) {
                    textView.setText("年级通知");
                } else {
                    textView.setText("校级通知");
                }
            }
        });
    }

}
