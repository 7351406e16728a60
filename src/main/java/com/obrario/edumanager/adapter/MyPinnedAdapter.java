/*
 * Shows contacts in sections for a pinned-header list. Each element of mapList is a section Map:
 * its "name" is the header text and its "content" is a List of contact Maps. getItemView fills in
 * the name, phone number and photo of a row. It also sets tap handlers for viewing the photo,
 * sending a text message, calling and opening a RongIM private chat, and shows the unread count of
 * that private conversation. Photos load asynchronously through ImageUtils, which calls back into
 * this adapter's imageLoaded and imageLoadError. updateData replaces the section list and
 * refreshes the view.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MyPinnedAdapter extends SectionedBaseAdapter implements
		ImageUtils.ImageLoadHandler<CircularImage> {
	private List<Map> mapList;
	private Context context;

	public MyPinnedAdapter(List<Map> mapList, Context context) {
		this.mapList = mapList;
		this.context = context;

	}

	/**
	 * Keeps the passed list itself, so the caller's list and this adapter share the same data.
	 */
	public void updateData(List list) {
		this.mapList = list;
		notifyDataSetChanged();
	}

	public boolean isEmpty() {
		return (mapList == null || mapList.size() == 0);
	}

	public Object getItem(int section, int position) {

		// Returns null for position -1 and when there is no data at all. Otherwise it indexes into
		// the section's "content" list.
		if (isEmpty() || position == -1) {
			return null;
		}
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
		// Each section Map needs a "content" List. A section without one cannot be counted here.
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
				convertView = inflater.inflate(R.layout.contact_list_item, null);
				holder.phoneText = (TextView) convertView
						.findViewById(R.id.mobile);
				holder.userNameText = (TextView) convertView
						.findViewById(R.id.name);

				holder.unReadMessage = (TextView) convertView
						.findViewById(R.id.rc_unread_message);
				holder.circularImage = (CircularImage) convertView
						.findViewById(R.id.cover_user_photo);
				holder.chatImage = (ImageView) convertView
						.findViewById(R.id.item_chat_btn);
				holder.chatPrivate = (ImageView) convertView
						.findViewById(R.id.item_chat_private);
				holder.phoneCall = (ImageView) convertView
						.findViewById(R.id.item_phone_btn);
				convertView.setTag(holder);

			}
			// The holder is read back from the tag, so fresh rows and recycled rows go through the
			// same binding below.
			holder = (ViewHolder) convertView.getTag();

			List list = (List) mapList.get(section).get("content");
			final Map map = (Map) list.get(position);
			final String phoneText = (String) map.get("usertel");
			String userName = (String) map.get("username");
			holder.userNameText.setText(userName);
			holder.phoneText
					.setText((String) map.get("usertel"));

			final String photo = (String) map.get("userimg");

			// A blank userimg requests no image load.
			if (StringUtils.isNotBlank(photo)) {
				ImageUtils.getInstance(context).loadImg(holder.circularImage,
						this, photo, 100, 80);
			}

			// The listeners are created again on every bind. They capture this row's photo, phone
			// number and Map, not the values of the contact that a recycled view showed before.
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

			holder.chatImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// SENDTO with an smsto: URI opens a messaging app addressed to the contact's
					// usertel.
					Intent phoneNoIntent = new Intent("android.intent.action.SENDTO",
							Uri.parse("smsto:" + phoneText));
					context.startActivity(phoneNoIntent);
				}
			});
			
			holder.phoneCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// ACTION_CALL places the call directly instead of opening the dialer, and it
					// needs the CALL_PHONE permission.
					Intent phoneNoIntent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + phoneText));
					context.startActivity(phoneNoIntent);
				}
			});

			holder.chatPrivate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The chat is keyed by the contact's userid, and username is used as the chat
					// title.
					RongIM.getInstance().startPrivateChat(context, (String) map.get("userid"),
							(String) map.get("username"));
				}
			});

			
			// The badge is shown only when the count is neither 0 nor -1. For example, a count of
			// 3 shows "3", while 0 or -1 hides the badge.
			if(RongIMClient.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, (String) map.get("userid"))!=0
					&& RongIMClient.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, (String) map.get("userid"))!=-1){
				holder.unReadMessage.setVisibility(View.VISIBLE);
				holder.unReadMessage.setText(RongIMClient.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, (String) map.get("userid"))+"");
			}else{
				holder.unReadMessage.setVisibility(View.GONE);
			}
		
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
				// reused as a LinearLayout, and only its text is replaced.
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

	@Override
	public void imageLoaded(CircularImage target, Bitmap bitmap) {
		target.setImageBitmap(bitmap);
	}

	@Override
	public void imageLoadError(CircularImage target) {
		target.setImageResource(R.drawable.icon_img_loading_small);
	}

	/**
	 * Caches the row's views, which are looked up once per inflated row.
	 */
	class ViewHolder {
		CircularImage circularImage;
		TextView userNameText, phoneText, unReadMessage;
		ImageView chatImage;
		ImageView phoneCall;
		ImageView chatPrivate;
	}

}
