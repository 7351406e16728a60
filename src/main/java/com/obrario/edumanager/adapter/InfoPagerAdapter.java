/*
 * Supplies one carousel page per image URL in arr, each page showing the same title over its
 * image, and opens a gallery when a page is tapped. getView inflates a page, colours its bottom
 * bar by isTransparent, puts the page's URL on the click area as its tag and starts an
 * asynchronous load through ImageUtils. The load reports back through imageLoaded or
 * imageLoadError on this adapter. onClick reads the tag back to pick the gallery's starting image.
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
import com.obrario.edumanager.activity.GalleryActivity;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.widget.CarouselLayout;

import java.util.ArrayList;

/**
 * 轮播图片适配器
 */
public class InfoPagerAdapter implements ImageUtils.ImageLoadHandler<ImageView>, CarouselLayout.Adapter,View.OnClickListener{
 
	private Context context;
	/**
	 * Raw list whose elements must be String URLs: getView casts each one to String and onClick
	 * passes the list as a String array list extra.
	 */
	private ArrayList  arr;
	private String  title;
	private boolean isTransparent=false;
	public InfoPagerAdapter(Context context, ArrayList arr ,String title, boolean isTransparent) {
		this.context = context;
		this.arr = arr;
		this.title=title;
		this.isTransparent=isTransparent;
	}

	public boolean isEmpty() {
		return (arr == null || arr.size() == 0);
	}

	public int getCount() {
		return arr.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public void imageLoaded(ImageView target, Bitmap bitmap) {
		target.setImageBitmap(bitmap);
	}

	public void imageLoadError(ImageView target) {
		target.setImageResource(R.drawable.icon_img_loading_small);
	}
	
	@Override
	public View getView(int position, View view) {
		// The passed view is ignored and a new page is inflated on every call, so each page has
		// its own click area and image target.
		view = LayoutInflater.from(context).inflate(
				R.layout.dz_news_item_focus, null);	
		TextView text =( TextView) view.findViewById(R.id.title);
	    ImageView image = (ImageView) view
				.findViewById(R.id.image);
	    
	    ViewGroup vg=(ViewGroup) view.findViewById(R.id.imgViewGroup);
	    View bottomRel=view.findViewById(R.id.bottom_layout);
	    if(isTransparent){
	    	bottomRel.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
	    }else{
	    	bottomRel.setBackgroundColor(context.getResources().getColor(R.color.bottom_layout_color));
	    }
	    
	    final String imageUrl = (String) arr.get(position);
		vg.setOnClickListener(this);
		vg.setTag(imageUrl);
	    text.setText(title);
	     // A null or empty URL requests no load and leaves the layout's own image in place.
	     if(!TextUtils.isEmpty(imageUrl)){
	      ImageUtils.getInstance(context).loadImg(
					image, this, imageUrl, 480, 320);	      
	     }
	    
		return view;
	}
     
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, GalleryActivity.class);
		// The whole list is passed as a String ArrayList, starting at the tapped page's image.
		intent.putStringArrayListExtra("images", arr);
		// indexOf matches by equals, so a URL that appears twice always opens at its first
		// occurrence. For example, tapping the third page of [a, b, a] gives index 0.
		intent.putExtra("ID", arr.indexOf(v.getTag()));
		context.startActivity(intent);
		
	}
}
