/*
 * Binds homework rows (title, subject, date) through CommonAdapter and opens TaskDetailActivity
 * for the tapped row. The adapter itself is the click listener on every row view. addData appends
 * a further page of rows through addList.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.TaskDetailActivity;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.Wrapper;

import java.util.List;
import java.util.Map;

/**
 * Homework rows of one class, page by page. A tap on a row opens its detail.
 */
public class TaskListAdapter extends CommonAdapter<Map> implements View.OnClickListener {

	private Context context;

	public TaskListAdapter(Context context, List list) {
		super(list, context, R.layout.task_list_item);
		this.context = context;
	}

	/**
	 * 添加数据
	 * @param newList 要添加的数据
	 */
	public void addData(List newList) {
		addList(newList, true);
	}

	@Override
	public void convert(Wrapper<Map> wrapper, Map item, int position, int selectPosition) {
		wrapper.setText(R.id.task_title, (String) item.get("tasktitle"));
		wrapper.setText(R.id.subject_name, "科目：" + item.get("subjectname"));
		wrapper.setText(R.id.time_text, "发布于：" + item.get("date"));
		// Set on every bind. onClick reads the row's Map back from this view's tag, which it casts
		// to a Wrapper.
		wrapper.getView().setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The tag is cast to Wrapper<Map>, so each row view passed here must carry its Wrapper as
		// the tag.
		Map item = ((Wrapper<Map>) v.getTag()).getData();
		Intent intent = new Intent(context, TaskDetailActivity.class);
		intent.putExtra("taskId", (String) item.get("taskid"));
		intent.putExtra("subjectid", (String) item.get("subjectid"));
		intent.putExtra("date", (String) item.get("date"));
		// The subject name travels under the key "name". The task id is passed under "taskId".
		intent.putExtra("name", (String) item.get("subjectname"));
		context.startActivity(intent);
	}
}
