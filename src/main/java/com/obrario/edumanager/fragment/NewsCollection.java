/*
 * Lists the user's saved items of collection type "0" as news entries, parsing the JSON under each
 * row's "content" to show its title and intro. The view is inflated once and reused. init builds
 * the first adapter, and setAdapter rebuilds it from a fresh query with the same binding. A tap
 * parses the entry and opens the news detail screen for a result, and returning with REQUEST_CODE
 * reloads the list. A long press asks for confirmation, then deletes the saved item by its
 * "newsid" field and reloads.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.NewsDetailActivity;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class NewsCollection extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private View view;
    private ListView listView;
    private Activity activity;
    private DataDao dataDao;
    /**
     * Tags detail launches so that onActivityResult reloads the list only when one of them
     * returns.
     */
    private static final int REQUEST_CODE = 1111;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reuse the already inflated view, detaching it from its previous parent
        if (this.view != null) {
            ViewGroup parent = (ViewGroup) this.view.getParent();

            if (parent != null) {
                parent.removeView(this.view);
            }
        } else {
            this.view = inflater.inflate(R.layout.news_collect_fragment, null);
            init();
        }

        return view;
    }

    private void init() {
        activity = this.getActivity();
        listView = (ListView) view.findViewById(R.id.listView);
        dataDao = DataDao.getInstance();

        // Only each row's "content" entry is read, by the binder and by both click handlers.
        List list = dataDao.findCollectionsByType(activity, "0");

        listView.setAdapter(new CommonAdapter<Map>(list,activity,R.layout.dz_news_item_text) {
            @Override
            public void convert(Wrapper<Map> helper, Map item, int position, int selectPosition) {
                String newsInfo = (String) item.get("content");

                // The JSON is parsed again on every bind, so each row shown costs one parse.
                Map<String,Object> newsMap = To.parseJSON2Map(newsInfo);

                helper.setText(R.id.title,(String) newsMap.get("title"));
                helper.setText(R.id.desc,(String) newsMap.get("intro"));
            }
        });

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map map = (Map) parent.getAdapter().getItem(position);

        if(map != null) {
            String newsInfo = (String) map.get("content");
            Map<String,Object> infoMap = To.parseJSON2Map(newsInfo);
            Intent intent = new Intent(activity, NewsDetailActivity.class);
            // Unlike the notice list, this passes the parsed map rather than the JSON string, cast
            // to Serializable for the extra.
            intent.putExtra("map", (Serializable) infoMap);
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent,REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code and data are ignored, so any return from the detail screen reloads the
        // list.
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
            // Returning false leaves the press unconsumed when the adapter gives no row.
            return false;
        } else {
            String newsInfo = (String) map.get("content");
            Map<String,Object> infoMap = To.parseJSON2Map(newsInfo);
            // The id is the "newsid" field inside the parsed content.
            String newsId = (String) infoMap.get("newsid");

            initAlert(newsId);
        }

        // Returning true consumes the long press, so the tap handler does not also open the detail
        // screen.
        return true;
    }

    private void setAdapter() {
        dataDao = DataDao.getInstance();

        List list = dataDao.findCollectionsByType(activity, "0");

        // This binder has to match the one in init, so rows look the same after a reload.
        listView.setAdapter(new CommonAdapter<Map>(list,activity,R.layout.dz_news_item_text) {
            @Override
            public void convert(Wrapper<Map> helper, Map item, int position, int selectPosition) {
                String newsInfo = (String) item.get("content");

                Map<String,Object> newsMap = To.parseJSON2Map(newsInfo);

                helper.setText(R.id.title,(String) newsMap.get("title"));
                helper.setText(R.id.desc,(String) newsMap.get("intro"));
            }
        });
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
                // Deleting must come before setAdapter, because the reload queries the store
                // again; in the other order the removed row would still be listed.
                dataDao.deleteCollections(activity,"0","0",id);
                setAdapter();
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
