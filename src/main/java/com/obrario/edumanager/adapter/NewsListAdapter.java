/*
 * Builds the news list on AbstractFocusListAdapter by filling two hooks. setFocusView fills the
 * carousel slot, where getItem returns the list of focus Maps. getOthersView binds an ordinary
 * row, where getItem returns a single news Map. The carousel's NewsFocusAdapter is created once
 * per data set, and reset discards it so that it is rebuilt from the new focus list. Tapping a
 * carousel page opens NewsDetailActivity with that page's "url", and tapping a row opens it with
 * the row's whole Map.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.NewsDetailActivity;
import com.obrario.edumanager.widget.CarouselLayout;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NewsListAdapter extends AbstractFocusListAdapter implements
		CarouselLayout.Delegate, View.OnClickListener {
	private Context context;
	private NewsFocusAdapter focusAdapter;

	public NewsListAdapter(Context context) {
		// Starts with no focus data and no news data.
		super (context, null, null);
		this.context = context;
	}

	public NewsListAdapter(Context context, List<Map> focusList,
			List<Map> newsList) {
		super(context, focusList, newsList);
		this.context = context;
		this.focusAdapter = null;
	}

	public void reset(List<Map> focusList, List<Map> newsList) {
		// Cleared first, so that the next setFocusView builds a NewsFocusAdapter over the new
		// focus list instead of keeping the old one.
		this.focusAdapter = null;
		super.reset(focusList, newsList, true);
	}

	@Override
	public int getFocusViewFromResource() {
		return R.layout.dz_news_items_focus;
	}

	@Override
	public void setFocusView(int position, View focusView) {
		CarouselLayout layout = (CarouselLayout) focusView
				.findViewById(R.id.focusLayout);

		List<Map> focusList = (List<Map>) getItem(position);
		// The carousel adapter is attached only when none exists yet. Later calls keep it and only
		// attach this class as the delegate again.
		if (focusAdapter == null) {
			focusAdapter = new NewsFocusAdapter(context, focusList);
			layout.setAdapter(focusAdapter);
		}
		layout.setDelegate(this);
	}

	@Override
	public View getOthersView(int position, View convertView) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.dz_news_items, null);
			Wrapper wrapper = new Wrapper();
			wrapper.textLayout = (ViewGroup) convertView
					.findViewById(R.id.textLayout);
			Wrapper textChild = new Wrapper();
			textChild.title = (TextView) wrapper.textLayout
					.findViewById(R.id.title);
			textChild.desc = (TextView) wrapper.textLayout
					.findViewById(R.id.desc);
			textChild.typeName = (TextView) wrapper.textLayout
					.findViewById(R.id.typeName);
			textChild.time = (TextView) wrapper.textLayout
					.findViewById(R.id.time);
			
			wrapper.textChild = textChild;
			convertView.setTag(wrapper);
			// The click listener is set once, when the row is inflated. The row's current Map is
			// stored in wrapper.data, so a recycled row opens the item it currently shows.
			convertView.setOnClickListener(this);
		}
		Wrapper wrapper = (Wrapper) convertView.getTag();
		Map news = (Map) getItem(position);
		wrapper.data = news;
		wrapper.textChild.title.setText((String) news.get("title"));
		wrapper.textChild.desc.setText((String) news.get("intro"));
		
		String time = (String)news.get("edittime");
		if(StringUtils.isNotBlank(time)){
			// Keeps the first 10 characters. For example, a "yyyy-MM-dd HH:mm:ss" value is cut to
			// its "yyyy-MM-dd" part.
			wrapper.textChild.time.setText(time.substring(0, 10));
		}
		String type = (String)news.get("typename");
		// A blank typename falls back to the fixed label "[e家]". Otherwise the type name is
		// wrapped in brackets, so "notice" becomes "[notice]".
		if(StringUtils.isBlank(type)){
			wrapper.textChild.typeName.setText("[e家]");
		}else{
			wrapper.textChild.typeName.setText("["+type+"]");
		}
		
		return convertView;
	}

	/**
	 * One class serves two roles. The outer Wrapper uses data, textLayout and textChild, and
	 * textChild is a second Wrapper that holds the four TextViews.
	 */
	class Wrapper<T> {
		public T data;
		TextView title;
		TextView desc;
		TextView typeName;
		TextView time;
		ViewGroup textLayout;
		Wrapper textChild;
	}

	@Override
	public void carouseLayoutOnItemClick(CarouselLayout.Adapter adapter, int position) {
		Intent intent = new Intent(context, NewsDetailActivity.class);
		// A carousel tap sends only the page Map's "url", converted to a String. A row tap sends
		// the whole Map instead.
		intent.putExtra("url", ((Map) adapter.getItem(position)).get("url")
				.toString());
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		Wrapper wrapper = (Wrapper) v.getTag();
		Map news = (Map) wrapper.data;
		Intent intent = new Intent(context, NewsDetailActivity.class);
		intent.putExtra("map", (Serializable) news);
		context.startActivity(intent);
	}
}
