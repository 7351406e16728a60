package com.obrario.edumanager.adapter;

import android.content.Context;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.Wrapper;

import java.util.List;
import java.util.Map;

/**
 * Push message rows, page by page: homework (datatype "1") and notices. The host handles taps.
 */
public class NoticeListAdapter extends CommonAdapter<Map> {

	public NoticeListAdapter(List list, Context context) {
		super(list, context, R.layout.notice_list_item);
	}

	/**
	 * 添加数据
	 * @param newList 要添加的数据
	 */
	public void addData(List newList) {
		addList(newList, true);
	}

	@Override
	public void convert(Wrapper<Map> helper, Map item, int position, int selectPosition) {
		helper.setText(R.id.title, (String) item.get("title"));

		TextView textView = (TextView) helper.getView(R.id.notice_type);

		String datatype = (String) item.get("datatype");

		helper.setText(R.id.className, (String) item.get("classname"));
		helper.setText(R.id.gradeName, (String) item.get("gradename"));
		helper.setText(R.id.publishMan, (String) item.get("username"));
		helper.setText(R.id.time, (String) item.get("time"));

		textView.setText("1".equals(datatype) ? "作业" : "通知");
	}
}
