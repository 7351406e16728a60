/*
 * Lists the current user's download records from MyDownLoadTable and keeps each row in step with
 * MyDownLoadService events received through EventBus. The "done" argument picks finished or
 * unfinished records, and only the unfinished list takes a click to start or stop and a long click
 * to delete. A row is redrawn either by reloading the whole list or, for progress events, by
 * rebinding just the on-screen Wrapper found by seqId in wrapperSet. The view is inflated once per
 * fragment instance and reused.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.service.MyDownLoadService;
import com.obrario.edumanager.table.MyDownLoadTable;
import com.obrario.edumanager.utils.BSUtils;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.MapUtils;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists the current user's unfinished downloads (or, with the argument "done", the finished
 * ones, which take no clicks) and keeps them in step with MyDownLoadService events.
 */
public class NoDownLoad extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Cached root view, so init and the EventBus registration run only once per fragment instance.
	 */
	private View view;
	private Activity activity;
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On re-creation the cached view is detached from its old parent, because a view that
		// still has a parent cannot be added to a new container.
		if (null != view) {
			ViewGroup vg = (ViewGroup) view.getParent();
			if (null != vg) {
				vg.removeView(view);
			}
		} else {
			view = inflater.inflate(R.layout.no_download_fragment, null);
			init();
			// Registered after init so that listView and its adapter exist before any event
			// arrives.
			EventBus.getDefault().register(this);
		}
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Unregistered in onDestroy rather than onDestroyView, to match the once-per-instance
		// registration above.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private void reloadData(boolean isNotify) {
		@SuppressWarnings("unchecked")
		CommonAdapter<Map> adapter = (CommonAdapter<Map>) listView.getAdapter();
		// Reads the table again each time and passes isNotify through to the adapter.
		adapter.setList(findInfos(), isNotify);
	}

	public void onEventMainThread(MyDownLoadService.Event event) {
		switch (event.getAction()) {
		// Actions 1001–1004 reload and notify; 1005 reloads without notifying and then rebinds
		// only the matching visible row.
		case 1001:
		case 1002:
		case 1003:
		case 1004:
			reloadData(true);
			break;
		case 1005: {
			reloadData(false);
			// 更新相应的Adapter Item
			@SuppressWarnings("unchecked")
			Map<String, Object> newInfo = (Map<String, Object>) event.getData();
			String seqId = MapUtils.getString(newInfo, "seqId");
			reConvertWrapper(seqId);
			break;
		}
		}
	}

	// 是否可见
	private Wrapper<Map> findVisibleWrapper(String seqId) {
		// Scans every wrapper bound so far and returns the first whose data carries seqId, or
		// null; a null seqId throws on equals.
		Wrapper<Map> result = null;
		Iterator<Wrapper<Map>> itt = wrapperSet.iterator();
		while (itt.hasNext()) {
			Wrapper<Map> wrapper = itt.next();
			Map info = wrapper.getData();
			String itemSeqId = MapUtils.getString(info, "seqId");
			if (seqId.equals(itemSeqId)) {
				result = wrapper;
				break;
			}
		}
		return result;
	}

	// 重新转换Item内容
	private void reConvertWrapper(String seqId) {
		// 如果不可见则不更新
		Wrapper<Map> visibleWrapper = findVisibleWrapper(seqId);
		if (null != visibleWrapper) {
			// The wrapper's position picks the freshly reloaded item, so reloadData must run
			// before this.
			int position = visibleWrapper.getPosition();
			@SuppressWarnings("unchecked")
			CommonAdapter<Map> adapter = (CommonAdapter<Map>) listView
					.getAdapter();
			Map item = (Map) adapter.getItem(position);
			visibleWrapper.setData(item);
			bindItemData(visibleWrapper, item);
		}
	}

	private void init() {
		activity = getActivity();
		// Starts the automatic download tasks when the fragment is first built.
		MyDownLoadService.runDownLoading(activity);// 触发自动下载任务
		listView = (ListView) view.findViewById(R.id.listView);
		if (!done()) {
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
		}
		CommonAdapter<Map> adapter = new CommonAdapter<Map>(findInfos(),
				activity, R.layout.download_list_item) {
			@Override
			public void convert(Wrapper<Map> wrapper, Map item, int position,
					int selectPosition) {
				// Records each bound wrapper; because it is a HashSet, binding a recycled wrapper
				// again keeps a single entry.
				wrapperSet.add(wrapper);
				bindItemData(wrapper, item);
			}
		};
		listView.setAdapter(adapter);
	}

	private boolean done() {
		// Returns false when no arguments were set.
		return getArguments() != null && getArguments().getBoolean("done");
	}

	private List<Map> findInfos() {
		MyDownLoadTable global = MyDownLoadTable.getInstance();
		// Uses activity, which init sets before its first call here.
		return done() ? global.findDoneDownLoadInfo(activity, BSUtils.getUserId())
				: global.findUnDoneDownLoadInfo(activity, BSUtils.getUserId());
	}

	private void bindItemData(Wrapper<Map> wrapper, Map item) {
		TextView title = wrapper.getView(R.id.title);
		TextView subTitle = wrapper.getView(R.id.subTitle);
		TextView other = wrapper.getView(R.id.other);
		TextView speedTitle = wrapper.getView(R.id.speedText);
		TextView percentTitle = wrapper.getView(R.id.percentTitle);
		TextView size = wrapper.getView(R.id.size);
		ImageView statusImg = wrapper.getView(R.id.statusImg);
		ImageView typeImg = wrapper.getView(R.id.typeImg);
		ProgressBar progressBar = wrapper.getView(R.id.progressBar);
		// pro bar
		double percent = MapUtils.getDouble(item, "percent");
		// Takes percent as a fraction and keeps two decimals: 0.12345 × 10000 = 1234.5, cut to
		// 1234, then ÷ 100 = 12.34.
		if (percent > 0) {
			percent = (double) ((int) (percent * 10000)) / 100;
		}
		// Caps at 100 so the bar and the label never go past full.
		if (percent > 100) {
			percent = 100;
		}
		progressBar.setMax(100);
		progressBar.setProgress((int) percent);
		// title and other
		long fileSize = MapUtils.getLong(item, "fileSize");
		String fileSizeStr = Utils.byteShow(fileSize);
		title.setText(MapUtils.getString(item, "title"));
		subTitle.setText(MapUtils.getString(item, "subTitle"));
		other.setText(MapUtils.getString(item, "other"));
		percentTitle.setText(String.valueOf(percent) + "%");
		size.setText(fileSizeStr);
		// img
		String type = MapUtils.getString(item, "type");
		// Any other type keeps whatever image the recycled view already shows.
		if ("ppt".equals(type) || "pptx".equals(type)) {
			typeImg.setImageResource(R.drawable.icon_dnload_format2);
		} else if ("doc".equals(type) || "docx".equals(type)) {
			typeImg.setImageResource(R.drawable.icon_dnload_format3);
		} else if ("xls".equals(type) || "xlsx".equals(type)) {
			typeImg.setImageResource(R.drawable.icon_dnload_format5);
		} else if ("pdf".equals(type)) {
			typeImg.setImageResource(R.drawable.icon_dnload_format1);
		} else if ("mp4".equals(type)) {
			typeImg.setImageResource(R.drawable.icon_dnload_format4);
		}
		// status
		String status = MapUtils.getString(item, "status");
		// A switch on a String needs status to be non-null, or it throws NullPointerException.
		switch (status) {
		case MyDownLoadTable.STATUS_WAITING:
			statusImg.setImageResource(R.drawable.icon_wait);
			break;
		case MyDownLoadTable.STATUS_DOWNLOADING:
			statusImg.setImageResource(R.drawable.icon_start);
			break;
		case MyDownLoadTable.STATUS_STOP:
			statusImg.setImageResource(R.drawable.icon_stop);
			break;
		}
		// 显示速度
		if (MyDownLoadTable.STATUS_DOWNLOADING.equals(status)) {
			speedTitle.setVisibility(View.VISIBLE);
			String speedStr = "";
			double speed = MapUtils.getDouble(item, "speed");
			// Values of 1024 and above are shown in MB with two decimals: 2048 gives 2048 / 1024 ×
			// 100 = 200, then 2.0 MB; 512.456 gives 512.45 KB.
			if (speed >= 1024) {
				speed = (double) (int) (speed / 1024 * 100) / 100;
				speedStr = String.format("%s MB", speed);
			} else {
				speed = (double) (int) (speed * 100) / 100;
				speedStr = String.format("%s KB", speed);
			}
			speedTitle.setText(speedStr);
		} else {
			speedTitle.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map info = (Map) parent.getItemAtPosition(position);
		if (null != info) {
			final String seqId = MapUtils.getString(info, "seqId");
			String status = MapUtils.getString(info, "status");
			// A click on a stopped download starts it, and a click on a waiting or running one
			// stops it.
			switch (status) {
			case MyDownLoadTable.STATUS_STOP:
				MyDownLoadService.startDownLoading(activity, seqId);
				break;
			case MyDownLoadTable.STATUS_WAITING:
			case MyDownLoadTable.STATUS_DOWNLOADING:
				MyDownLoadService.stopDownLoading(activity, seqId);
				break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Map info = (Map) parent.getItemAtPosition(position);
		if (null == info) {
			return false;
		} else {
			final String seqId = MapUtils.getString(info, "seqId");
			// The dialog has only a confirm button; dismissing it deletes nothing.
			AlertDialog builder = new AlertDialog.Builder(activity)
					.setTitle("提示").setMessage("确定要删除吗?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyDownLoadService.delDownLoadInfo(activity, seqId);
						}
					}).create();
			builder.show();
		}
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	/* 记录可见的wrapperSet */
	private Set<Wrapper<Map>> wrapperSet = new HashSet<Wrapper<Map>>();

}
