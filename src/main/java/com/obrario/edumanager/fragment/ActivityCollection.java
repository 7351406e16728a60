/*
 * Lists the activities saved locally under collection type "1". Each stored row holds its activity
 * as a JSON string in "content", which is parsed to a map for display. The fragment inflates one
 * view and builds its adapter from DataDao in init, then rebuilds it through setAdapter after
 * returning from the detail screen or after a delete. A tap opens NewsDetailActivity with the
 * parsed map, and a long press asks for confirmation before deleting the entry by its "activeid".
 * Both adapters share the ImageUtils callbacks at the bottom.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.NewsDetailActivity;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ActivityCollection extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,ImageUtils.ImageLoadHandler<ImageView>{
	/**
	 * Passed to startActivityForResult in onItemClick and matched in onActivityResult to know the
	 * list must be reloaded.
	 */
	private static final int REQEUST_CODE = 1112;
	private View view;
	private ListView listView;
	private Activity activity;
	private DataDao dataDao;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept when the fragment's view is re-created, so on later calls it is
		// first detached from its old parent, because adding a view that still has a parent throws
		// IllegalStateException. init runs only on the first inflation.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} 
		else {
			view = inflater.inflate(R.layout.activity_collect_fragment, null);
			init();
		}
		return view;
	}

	/**
	 * Must run after view is inflated, since it looks up the ListView inside it.
	 */
	private void init() {
		activity = getActivity();
		listView = (ListView)view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		dataDao = DataDao.getInstance();
		List<Map> list = dataDao.findCollectionsByType(activity, "1");
		listView.setAdapter(new CommonAdapter<Map>(list, activity, R.layout.activity_list_item) {
			@Override
			public void convert(Wrapper<Map> wrapper, Map curBean,int curPosition,int lastPositin) {
				String content = (String) curBean.get("content");
				Map<String,Object> map = To.parseJSON2Map(content);
				String startTime = (String) map.get("activestarttime");
				if(StringUtils.isNotBlank(startTime)){
					wrapper.setText(R.id.month, startTime.substring(5, 7) + "月");
					wrapper.setText(R.id.day, startTime.substring(8, 10));
				}
				
				wrapper.setText(R.id.title, Utils.getString(map.get("activename")));
				wrapper.setText(R.id.desc, Utils.getString(map.get("activeintrol")));
				
				ImageView imageView = (ImageView) wrapper.getView(R.id.list_item_img);
				String url = Utils.getString(map.get("activeimage"));
				// An image is requested only for a non-empty URL, and the result comes back
				// through imageLoaded or imageLoadError on this fragment.
				if(!TextUtils.isEmpty(url)){
					ImageUtils.getInstance(activity).loadImg(imageView, ActivityCollection.this, url, 480, 320);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is the stored collection row, so the activity fields must be parsed out of
		// "content" before they are passed to the detail screen.
		Map curBean = (Map) parent.getAdapter().getItem(position);
		if(curBean != null){
			String content = (String) curBean.get("content");
			Map<String,Object> map = To.parseJSON2Map(content);
			Intent intent = new Intent(activity, NewsDetailActivity.class);
			intent.putExtra("type","activity");
			intent.putExtra("map", (Serializable)map);
			startActivityForResult(intent, REQEUST_CODE);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for this request reloads the list, whatever the resultCode, so changes made
		// on the detail screen appear here.
		if(requestCode == REQEUST_CODE){
			setAdapter();
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,	int position, long id) {
		Map map = (Map) parent.getAdapter().getItem(position);
		if(map == null){
			return false;
		}
		else{
			String content = (String) map.get("content");
			Map<String,Object> contentMap = To.parseJSON2Map(content);
			String id2 = (String) contentMap.get("activeid");
			initAlert(id2);
			return true;
		}
	}
	/**
	 * The delete runs only from the positive button. It removes the type "1" entry with this
	 * activeid through DataDao and then rebuilds the adapter so the row disappears. Cancel only
	 * closes the dialog.
	 */
	private void initAlert(final String id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.fragmentStyle);
		builder.setTitle("提示");
		builder.setMessage("确定要删除收藏吗？");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dataDao.deleteCollections(activity, "1", "0",id);
				setAdapter();
				dialog.dismiss();
			}
		});
		builder.show();
	}
	/**
	 * Rebuilds the adapter from a fresh DataDao query with the same row binding as init, rather
	 * than updating the existing adapter in place.
	 */
	private void setAdapter() {
		List<Map> list = dataDao.findCollectionsByType(activity, "1");
		listView.setAdapter(new CommonAdapter<Map>(list, activity, R.layout.activity_list_item) {
			@Override
			public void convert(Wrapper<Map> wrapper, Map curBean,int curPosition,int lastPositin) {
				String content = (String) curBean.get("content");
				Map<String,Object> map = To.parseJSON2Map(content);
				String startTime = (String) map.get("activestarttime");
				if(StringUtils.isNotBlank(startTime)){
					wrapper.setText(R.id.month, startTime.substring(5, 7) + "月");
					wrapper.setText(R.id.day, startTime.substring(8, 10));
				}
				
				wrapper.setText(R.id.title, Utils.getString(map.get("activename")));
				wrapper.setText(R.id.desc, Utils.getString(map.get("activeintrol")));
				
				ImageView imageView = (ImageView) wrapper.getView(R.id.list_item_img);
				String url = Utils.getString(map.get("activeimage"));
				if(!TextUtils.isEmpty(url)){
					ImageUtils.getInstance(activity).loadImg(imageView, ActivityCollection.this, url, 480, 320);
				}
			}
		});
	}
	@Override
	public void imageLoaded(ImageView view, Bitmap bitmap) {
		view.setImageBitmap(bitmap);
	}
	@Override
	public void imageLoadError(ImageView view) {
		view.setImageResource(R.drawable.icon_img_loading_small);
	}
}
