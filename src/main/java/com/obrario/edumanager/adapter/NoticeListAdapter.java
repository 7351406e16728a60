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

		// As InformationCollection labels them: "23" a class notice, "22" a grade notice, others
		// a school notice; "1" is homework.
		if (datatype.equals("1")) {
			textView.setText("作业");
		} else if (datatype.equals("23")) {
			textView.setText("班级通知");
		} else if (datatype.equals("22")) {
			textView.setText("年级通知");
		} else {
			textView.setText("校级通知");
		}
	}
}
