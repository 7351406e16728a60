/*
 * Shows the resource catalog for one book in a pull-to-refresh list, using the list given to
 * loadData. The inflated view is kept in a field, so later onCreateView calls reuse it instead of
 * inflating again, and init() wires the adapter once and shows any list that arrived earlier. Each
 * row shows a title, a number, a size, a type icon and a page count or duration, and it stores
 * that page-or-duration text under "other" in the row's map for the download button to read.
 * Tapping a row opens the video or preview screen. The download button sends the user to login,
 * reports a duplicate, or records the resource in the download table and starts the download
 * service.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.LoginActivity;
import com.obrario.edumanager.activity.PreviewActivity;
import com.obrario.edumanager.activity.VideoActivity;
import com.obrario.edumanager.service.MyDownLoadService;
import com.obrario.edumanager.table.MyDownLoadTable;
import com.obrario.edumanager.utils.BSUtils;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.MapUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CatalogFragment extends Fragment implements AdapterView.OnItemClickListener {
    private View view;
    private PullToRefreshListView listView;
    private CatalogAdapter adapter;
    private ProgressBar loadPb;
    private Activity activity;
    private String bookTitle;
    private List<Map> resourceList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cached view may still be attached to the container of an earlier call, and adding a
        // view that already has a parent throws IllegalStateException, so it is detached first.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.catelog_fragment, null);
            init();
        }
        return view;
    }

    private void init() {
        activity = getActivity();

        // The adapter starts with no list, and rows appear only when loadData hands one over
        // through setList.
        adapter = new CatalogAdapter(activity, R.layout.catelog_list_item, null);

        listView = (PullToRefreshListView) view.findViewById(R.id.refresh_listView);
        listView.setOnItemClickListener(this);
        listView.setShowIndicator(false);
        listView.setAdapter(adapter);

        loadPb = (ProgressBar) view.findViewById(R.id.loadPb);
        // loadData can run before the view exists; it then only stores the title and list, and
        // this call shows them.
        if (resourceList != null) {
            loadData(bookTitle, resourceList);
        }
    }

    /**
     * A list given before onCreateView is kept and shown by init(). The spinner is hidden once
     * data arrives, even when the list is empty.
     */
    public void loadData(String title, List<Map> resourceList) {
        bookTitle = title;
        this.resourceList = resourceList;
        // A null adapter means init() has not run yet, so the stored values wait for it.
        if (adapter == null) {
            return;
        }
        adapter.setList(resourceList, true);
        loadPb.setVisibility(View.GONE);
    }

    /**
     * 目录Adapter
     */
    class CatalogAdapter extends CommonAdapter<Map> implements View.OnClickListener {

        public CatalogAdapter(Context context, int LayoutId, List<Map> list) {
            super(context, LayoutId, list);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position, int selectPosition) {
            wrapper.setText(R.id.title, Utils.getString(item.get("resourcename")));//标题
            // The row number is one-based, so position 0 shows "1".
            wrapper.setText(R.id.itemNum, String.valueOf(wrapper.getPosition() + 1));//序号
            View downLoadBtn = wrapper.getView(R.id.downLoadBtn);//下载按钮
            // The tag carries the row's own map, so the shared click handler knows which resource
            // was pressed and sees the "other" value stored below.
            downLoadBtn.setTag(item);

            downLoadBtn.setOnClickListener(this);

            //设置文件大小
            wrapper.setText(R.id.size_text, Utils.byteShow(MapUtils.getLong(item, "resourcesize")));

            //设置不同类型
            String type = MapUtils.getString(item, "extname");
            // These extension checks ignore case, like the mp4 check below. Any other extension
            // clears the icon a recycled row had.
            if ("ppt".equalsIgnoreCase(type) || "pptx".equalsIgnoreCase(type)) {
                wrapper.setImageResource(R.id.typeImage, R.drawable.icon_dnload_format2);
            } else if ("doc".equalsIgnoreCase(type) || "docx".equalsIgnoreCase(type)) {
                wrapper.setImageResource(R.id.typeImage, R.drawable.icon_dnload_format3);
            } else if ("xls".equalsIgnoreCase(type) || "xlsx".equalsIgnoreCase(type)) {
                wrapper.setImageResource(R.id.typeImage, R.drawable.icon_dnload_format5);
            } else if ("pdf".equalsIgnoreCase(type)) {
                wrapper.setImageResource(R.id.typeImage, R.drawable.icon_dnload_format1);
            } else if ("mp4".equalsIgnoreCase(type)) {
                wrapper.setImageResource(R.id.typeImage, R.drawable.icon_dnload_format4);
            } else {
                wrapper.setImageResource(R.id.typeImage, 0);
            }

            //设置页数或时间
            long second = MapUtils.getLong(item, "resourcelen");
            // For mp4 the "resourcelen" value is read as seconds and formatted as a duration; for
            // every other type it is shown as a page count.
            if ("mp4".equalsIgnoreCase(type)) {
                wrapper.setText(R.id.page_text, Utils.secondShow(second));//秒数转换

                String min = Utils.secondShow(second);
                wrapper.setText(R.id.page_text, min);
                // The text is written back into the data map, so it outlives the recycled row view
                // and is passed to addDownLoadInfo when the button is pressed.
                item.put("other", min);//保存到集合中
            } else {
                String page = item.get("resourcelen") + "页";
                wrapper.setText(R.id.page_text, Utils.getString(page));

                item.put("other", page);//保存到集合中
            }

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.downLoadBtn:
                    // A blank user id counts as not logged in, and the download is not queued.
                    String uid = BSUtils.getUserId();
                    if (StringUtils.isBlank(uid)) {
                        //没有登陆,跳转到登录
                        Intent intent = new Intent(activity, LoginActivity.class);
                        startActivity(intent);//跳转到登录界面
                    } else {
                        Map itemMap = (Map) v.getTag();
                        String dataId = MapUtils.getString(itemMap, "resourceid");

                        //检测是否已经存在下载列表
                        boolean exit = MyDownLoadTable.getInstance().existDownLoadInfo(activity, BSUtils.getUserId(), dataId);
                        if (exit) {
                            To.showLong(activity, "已经存在下载列表中\n您可以打开\"个人中心，离线缓存——已下载栏目查看\"");
                        } else {
                            String type = MapUtils.getString(itemMap, "extname");
                            String downUrl = MapUtils.getString(itemMap, "resourcepath");
                            String subTitle = MapUtils.getString(itemMap, "resourcename");
                            String other = MapUtils.getString(itemMap, "other");

                            if (!StringUtils.isBlank(downUrl) && downUrl.startsWith("http://")) {
                                //添加
                                MyDownLoadTable.getInstance().addDownLoadInfo(activity, BSUtils.getUserId(), dataId, type, downUrl, bookTitle, subTitle, other);
                                To.showLong(activity, "添加成功\n\"您可以打开\"个人中心，离线缓存——已下载栏目\"查看");
                                // The service is started only after the entry has been added to
                                // the table.
                                MyDownLoadService.runDownLoading(activity);
                            } else {
                                To.showShort(activity, "资源无法访问");
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        view.setSelected(true);
        // The item is read through the AdapterView and not through the adapter field, so any
        // header rows the list adds are already counted in the position; a position with no item
        // gives null, and nothing happens.
        Map map = (Map) adapterView.getItemAtPosition(i);
        if (map != null) {
            String type = MapUtils.getString(map, "extname");
            if ("mp4".equalsIgnoreCase(type)) {
                String url = MapUtils.getString(map, "orgfile");
                if (!StringUtils.isBlank(url) && url.startsWith("http://")) {
                    Intent i1 = new Intent(activity, VideoActivity.class);
                    i1.putExtra("uri", url);
                    startActivity(i1);
                } else {
                    To.showShort(activity, "资源无法访问");
                }
            } else {
                String previewUrl = MapUtils.getString(map, "fileshow");
                Intent intent = new Intent(activity, PreviewActivity.class);
                intent.putExtra("fileshow", previewUrl);
                startActivity(intent);
            }
        }
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds with no zero padding. For example,
     * 3725 gives temp 125, hour 1, minute 2 and sec 5, so the result is "1:2:5", and 59 gives
     * "0:0:59".
     */
    public static String cal(int second) {
        int hour = 0;
        int minute = 0;
        int sec = 0;

        int temp = second % 3600;
        if (second >= 3600) {
            hour = second / 3600;
            if (temp != 0) {
                if (temp >= 60) {
                    minute = temp / 60;
                    if (temp % 60 != 0) {
                        sec = temp % 60;
                    }
                } else {
                    sec = temp;
                }
            }
        } else {
            minute = second / 60;
            if (second % 60 != 0) {
                sec = second % 60;
            }
        }
        return hour + ":" + minute + ":" + sec;
    }

}
