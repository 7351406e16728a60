/*
 * Feeds a CarouselLayout with one page per map in the list. getView inflates a page or reuses one,
 * keeps the page's child views in a Wrapper stored as its tag, and starts an asynchronous image
 * load whose result comes back through imageLoaded or imageLoadError. Each page's clickable image
 * group carries its map as a tag, so onClick can open BookDetailActivity with that item's
 * resourceid and the whole map.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.BookDetailActivity;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.widget.CarouselLayout;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <pre>class: com.obrario.edumanager.adapter.BookFocusAdapter.java</pre>
 * <p>Description:资源焦点图的适配器
 * </p>
 *
 */
public class BookFocusAdapter implements CarouselLayout.Adapter, ImageUtils.ImageLoadHandler<BookFocusAdapter.ImageLoadTarget>, View.OnClickListener {
	
	class Wrapper {
		public ImageView image;
		public TextView title;
		public ViewGroup vg;
		public View bottomLayout;
	}
	
	/**
	 * Pairs the image view with the moment its load was requested, so a later callback can tell
	 * whether its result is older than the one already shown.
	 */
	class ImageLoadTarget {
		public ImageView imageView;
		public long requestTime;
	}
	
	
	private List<Map> list;
	
	private Context context;
	
	
	public BookFocusAdapter(Context context, List<Map> list) {
		this.list = list;
		this.context = context;
	}


	@Override
	public boolean isEmpty() {
		return list == null ? true : list.isEmpty();
	}

	@Override
	public View getView(int position, View view) {
		if (view == null) {
			// Only a fresh page is inflated and given a Wrapper; a reused page keeps the Wrapper
			// already stored in its tag.
			view = LayoutInflater.from(context).inflate(R.layout.dz_news_item_focus, null);
			
			Wrapper wrapper = new Wrapper();
			wrapper.title = (TextView) view.findViewById(R.id.title);
			wrapper.image = (ImageView) view.findViewById(R.id.image);
			wrapper.vg = (ViewGroup) view.findViewById(R.id.imgViewGroup);
			wrapper.bottomLayout = view.findViewById(R.id.bottom_layout);
			view.setTag(wrapper);
		}
		
		Wrapper wrapper = (Wrapper) view.getTag();
		wrapper.bottomLayout.setBackgroundColor(this.context.getResources().getColor(
				android.R.color.transparent));

		
		Map news = list.get(position);
		// Listener and tag are set on every bind, so a recycled page opens the item it now shows,
		// not the one it was first built for.
		wrapper.vg.setOnClickListener(this);
		wrapper.vg.setTag(news);
		wrapper.title.setText("");
		String imageUrl = (String) news.get("imageurl");
		
		// An empty or null URL starts no request and leaves the image view as it was.
		if (!TextUtils.isEmpty(imageUrl)) {
			
			ImageLoadTarget ilt = new ImageLoadTarget();
			// Request time in milliseconds, later compared with the time stored in the image
			// view's tag.
			ilt.requestTime = new Date().getTime();
			ilt.imageView = wrapper.image;
			ImageUtils.getInstance(context)
					.loadImg(ilt, this, imageUrl, 480, 320);
		}
		
		return view;
	}

	@Override
	public int getCount() {
		return list != null && !list.isEmpty() ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null && !list.isEmpty() ? list.get(position) : 0;
	}

	@Override
	public void imageLoaded(ImageLoadTarget target, Bitmap bitmap) {
		ImageView imageView = target.imageView;
		
		// The tag holds the request time of the last result applied, and a result is shown only if
		// its request is at least that recent. For example, with requests at 100 and 200 ms, if
		// the 200 result arrives first the tag becomes 200 and the later 100 result is dropped.
		Long curTime = (Long) imageView.getTag();
		if (curTime == null || target.requestTime >= curTime) {
			imageView.setTag(target.requestTime);
			imageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void imageLoadError(ImageLoadTarget target) {
		ImageView imageView = target.imageView;
		
		Long curTime = (Long) imageView.getTag();
		// Uses the same check as imageLoaded, so a failure from an older request never replaces a
		// newer image with the placeholder.
		if (curTime == null || target.requestTime >= curTime) {
			imageView.setTag(target.requestTime);
			imageView.setImageResource(R.drawable.icon_img_loading_small);
		}
	}

	@Override
	public void onClick(View v) {
		Map book = (Map) v.getTag();
		String dId = (String) book.get("resourceid");
		
		Intent intent = new Intent(context, BookDetailActivity.class);
		intent.putExtra("materialId", dId);
		// The map must be Serializable at run time for this cast to succeed.
		intent.putExtra("map", (Serializable) book);
		context.startActivity(intent);
	}




}
