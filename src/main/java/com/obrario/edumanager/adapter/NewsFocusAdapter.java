/*
 * Feeds the news carousel. Each page shows a news Map's "title" over the image at its "imagepath",
 * and a tap opens NewsDetailActivity with that Map. Pages are recycled through a Wrapper stored as
 * the view's tag. Each image request is wrapped in an ImageLoadTarget stamped with the time of the
 * request. The callbacks compare that stamp with the one last stored on the ImageView, so an older
 * result is dropped once a newer one has been applied.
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
import com.obrario.edumanager.activity.NewsDetailActivity;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.widget.CarouselLayout;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NewsFocusAdapter implements CarouselLayout.Adapter,ImageUtils.ImageLoadHandler<NewsFocusAdapter.ImageLoadTarget>,View.OnClickListener {
	private Context context;
	private List<Map> list;

	public NewsFocusAdapter(Context context, List<Map> list) {
		this.list = list;
		this.context = context;
	}

	public boolean isEmpty() {
		return (list == null ? true : list.isEmpty());
	}

	@Override
	public View getView(int position, View view) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.dz_news_item_focus, null);
			Wrapper wrapper = new Wrapper();
			wrapper.title = (TextView) view.findViewById(R.id.title);
			wrapper.image = (ImageView) view.findViewById(R.id.image);
			wrapper.vg=(ViewGroup) view.findViewById(R.id.imgViewGroup);			
			view.setTag(wrapper);
		}

		Wrapper wrapper = (Wrapper) view.getTag();
		Map news = list.get(position);
		wrapper.vg.setOnClickListener(this);
		// The tag carries the whole news Map. onClick sends it as the "map" extra, which requires
		// the Map to be Serializable.
		wrapper.vg.setTag(news);
		wrapper.title.setText((String) news.get("title"));
		
		String imageUrl = (String) news.get("imagepath");
		if (!TextUtils.isEmpty(imageUrl)) {
			ImageLoadTarget ilt = new ImageLoadTarget();
			// Millisecond stamp. Two requests made in the same millisecond compare equal, and both
			// results are applied.
			ilt.requestTime = new Date().getTime();
			ilt.imageView = wrapper.image;
			ImageUtils.getInstance(context).loadImg(ilt, this,
					imageUrl, 480, 320);
		}
		return view;
	}

	@Override
	public int getCount() {
		return list != null && !list.isEmpty() ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (list != null && !list.isEmpty()) ? list.get(position) : 0;
	}

	@Override
	public void imageLoaded(ImageLoadTarget target, Bitmap bitmap) {
		ImageView imageView = target.imageView;
		Long curTime = (Long) imageView.getTag();
		// Only a result older than the stored stamp is dropped. For example, with requests at 100
		// and 200 where the 200 result lands first, the tag becomes 200 and the later 100 result
		// returns here. If 100 lands first, it is shown until 200 replaces it.
		if (curTime != null && target.requestTime < curTime) {
			return;
		}
		imageView.setTag(target.requestTime);
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void imageLoadError(ImageLoadTarget target) {
		ImageView imageView = target.imageView;
		Long curTime = (Long) imageView.getTag();
		if (curTime != null && target.requestTime < curTime) {
			return;
		}
		// The error path stores its stamp too, so an older success that arrives after a newer
		// failure is dropped.
		imageView.setTag(target.requestTime);
		imageView.setImageResource(R.drawable.icon_img_loading_small);
	}
	class Wrapper {
		public TextView title;
		public ImageView image;
		public ViewGroup vg;
	}
	class ImageLoadTarget {
		public long requestTime;
		public ImageView imageView;
	}
	@Override
	public void onClick(View v) {
		Map news = (Map) v.getTag();
		Intent intent = new Intent(context, NewsDetailActivity.class);
		intent.putExtra("map", (Serializable)news);
		context.startActivity(intent);
		
	}
	
}
