/*
 * Shows contacts in sections for a pinned-header picker, using the same section Map shape: "name"
 * is the header and "content" is the list of contact Maps. Each row shows a name and a photo, plus
 * a check mark when its Map is in selectList. updateChecked replaces the selection and updateData
 * replaces the data, and each one refreshes the view. Photo loads use an inner callback that
 * forwards to this adapter's imageLoaded or imageLoadError, but only while the row's tag still
 * names the photo that was requested.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.GalleryActivity;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.widget.CircularImage;
import com.obrario.edumanager.widget.SectionedBaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MyRyPinnedAdapter extends SectionedBaseAdapter implements
		ImageUtils.ImageLoadHandler<CircularImage> {
	private List<Map> mapList;
	private Context context;
	/**
	 * The selected contact Maps. It stays null when the two-argument constructor is used, and then
	 * every check mark is hidden.
	 */
	private List<Map> selectList;

	public MyRyPinnedAdapter(List<Map> mapList, Context context) {
		this.mapList = mapList;
		this.context = context;

	}
   public MyRyPinnedAdapter(List<Map> mapList, Context context,List selectList) {
		this.mapList = mapList;
		this.context = context;
		this.selectList=selectList;
				
	}
	public void updateData(List list) {
		this.mapList = list;
		notifyDataSetChanged();
	}
	
	/**
	 * Keeps the passed list itself, not a copy.
	 */
	public void updateChecked(List list) {
		this.selectList = list;
		notifyDataSetChanged();
	}

	public boolean isEmpty() {
		return (mapList == null || mapList.size() == 0);
	}

	public Object getItem(int section, int position) {

		if (isEmpty() || position == -1) {
			return null;
		}
		// Each section Map needs a "content" List, which is indexed by position.
		List list = (List) mapList.get(section).get("content");
		return list.get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {

		return isEmpty() ? 0 : mapList.size();
	}

	@Override
	public int getCountForSection(int section) {
		if (isEmpty()) {
			return 0;
		}
		List list = (List) mapList.get(section).get("content");

		return list.size();
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		View view=null;
		if (isEmpty()) {
			view = LayoutInflater.from(context).inflate(
					R.layout.listview_empty, null);
		} else {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.ry_contact_list_item, null);
				holder.userNameText = (TextView) convertView
						.findViewById(R.id.name);
				holder.circularImage = (CircularImage) convertView
						.findViewById(R.id.cover_user_photo);
				holder.checkedImg = (ImageView) convertView
						.findViewById(R.id.item_checked_btn);
				convertView.setTag(holder);

			}
			holder = (ViewHolder) convertView.getTag();

			List list = (List) mapList.get(section).get("content");
			final Map map = (Map) list.get(position);
			String phone = (String) map.get("usertel");
			String userName = (String) map.get("username");
			holder.userNameText.setText(userName);
			final String photo = (String) map.get("userimg");

			// The row starts from the placeholder and remembers its photo, so a blank userimg
			// shows no earlier contact's photo and a late load for an earlier contact is dropped.
			holder.circularImage.setTag(photo);
			holder.circularImage.setImageResource(R.drawable.icon_img_loading_small);
			if (StringUtils.isNotBlank(photo)) {
				ImageUtils.getInstance(context).loadImg(holder.circularImage,
						new ImageUtils.ImageLoadHandler<CircularImage>() {
							@Override
							public void imageLoaded(CircularImage target, Bitmap bitmap) {
								// Compares the tag with the requested photo to ignore a result the
								// row no longer wants. For example, a row rebound from a.jpg to
								// b.jpg ignores a bitmap for a.jpg that arrives afterwards.
								if (photo.equals(target.getTag())) {
									MyRyPinnedAdapter.this.imageLoaded(target, bitmap);
								}
							}

							@Override
							public void imageLoadError(CircularImage target) {
								// A failure for a photo the row no longer shows leaves the current
								// placeholder or image as it is.
								if (photo.equals(target.getTag())) {
									MyRyPinnedAdapter.this.imageLoadError(target);
								}
							}
						}, photo, 100, 80);
			}
			
			// A null or empty selection hides the mark without a lookup. Otherwise contains
			// compares Maps with equals, so a Map matches a selected one that holds the same
			// entries.
			if(selectList==null || selectList.size()==0){
				holder.checkedImg.setVisibility(View.GONE);
			}else{
				if (selectList.contains(map)) {
					holder.checkedImg
							.setVisibility(View.VISIBLE);

				} else {
					holder.checkedImg
							.setVisibility(View.GONE);
				}
			}
				
			

			// The listener is created again on each bind to capture this row's photo, and the
			// gallery receives a one-element list.
			holder.circularImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> arr = new ArrayList<String>();
					arr.add(photo);
					Intent intent = new Intent(context,GalleryActivity.class);
					intent.putExtra("images", arr);
					context.startActivity(intent);
				}
			});

		
			view = convertView;

		}
		return view;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		View view = null;
		if (isEmpty()) {
			view = LayoutInflater.from(context).inflate(
					R.layout.listview_empty, null);
		} else {
			LinearLayout layout = null;
			if (convertView == null) {
				// New headers are inflated through the parent's context. A recycled header is
				// reused as a LinearLayout, and only its text is set again.
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				layout = (LinearLayout) inflater.inflate(
						R.layout.header_item, null);
			} else {
				layout = (LinearLayout) convertView;
			}
			TextView textView = (TextView) layout.findViewById(R.id.textItem);
			textView.setText((String) mapList.get(section).get("name"));

			view = layout;
		}
		return view;
	}

	/**
	 * Called through the inner handler, and only after the tag check has passed.
	 */
	@Override
	public void imageLoaded(CircularImage target, Bitmap bitmap) {
		target.setImageBitmap(bitmap);
	}

	@Override
	public void imageLoadError(CircularImage target) {
		target.setImageResource(R.drawable.icon_img_loading_small);
	}

	/**
	 * Caches the three views of a row, which are looked up once per inflated row.
	 */
	class ViewHolder {
		CircularImage circularImage;
		TextView userNameText;
		ImageView checkedImg;
	}

}
