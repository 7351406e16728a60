/*
 * Builds a list whose first row, when there is focus data, is a carousel of focus items, and whose
 * other rows each show one resource map. The base class decides whether setFocusView or
 * getOthersView draws a given position. The carousel's BookFocusAdapter is built once from the
 * focus list and kept until reset clears it, because the base class reuses a single cached focus
 * view. Rows load a 100×100 thumbnail asynchronously and keep only the newest result for each
 * image view; tapping a row opens BookDetailActivity with that row's resourceid and map.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

import org.apache.commons.lang.StringUtils;

/**
 * <pre>class: com.obrario.edumanager.adapter.BookListAdapter.java</pre>
 * <p>
 * Description:资源列表的展示适配器
 * </p>
 * 
 */
public class BookListAdapter extends AbstractFocusListAdapter
		implements CarouselLayout.Delegate, ImageUtils.ImageLoadHandler<BookListAdapter.ImageLoadTarget>, View.OnClickListener {

	private Context context;

	// 焦点图的适配器
	private BookFocusAdapter focusAdapter;
	
	private List<Map> resourceList;

	/**
	 * 构造器
	 */
	public BookListAdapter(Context context) {
		// Starts with no focus data and no row data; content arrives later through reset.
		super(context, null, null);

		this.context = context;
	}


	/**
	 * 构造器
	 * 
	 * @param focusList
	 * @param resourceList
	 */
	public BookListAdapter(Context context, List<Map> focusList, List<Map> resourceList, List newsList) {
		super(context, focusList, resourceList);
		this.context = context;
		
		// 此说明也无数据
		this.focusAdapter = null;
		this.resourceList = newsList;
	}
	
	


	/**
	 * 设置数据并进行刷新
	 * @param newFocusList
	 * @param newOtherList
	 */
	public void reset(List<Map> newFocusList, List<Map> newOtherList) {
		// 重置焦点图的数据adapter
		this.focusAdapter = null;

		// Clearing focusAdapter first makes the next setFocusView build a carousel adapter over
		// the new focus list, and passing true redraws the list at once.
		super.reset(newFocusList, newOtherList, true);
	}

	@Override
	public int getFocusViewFromResource() {
		return R.layout.book_items_focus;
	}

	@Override
	public void setFocusView(int position, View focusView) {
		
		CarouselLayout layout = (CarouselLayout) focusView.findViewById(R.id.focusLayout);
		
		layout.setVisibility(View.VISIBLE);
		
		// At the focus position the base getItem returns the whole focus list rather than one
		// element, which is why this is cast to a List.
		@SuppressWarnings("unchecked")
		List<Map> focusList = (List<Map>) getItem(position);
		
		//初始化焦点图的adapter且之前未曾初始化
		if ( focusAdapter == null) {
			// 仅仅在有焦点列表时初始化，否则不显示
			focusAdapter = new BookFocusAdapter(context, focusList);
			// The adapter is attached only when it is newly created. Later calls keep the one
			// already set on the cached carousel, so focus data changed without reset does not
			// reach it.
			layout.setAdapter(focusAdapter);
			
		}
		
		// Set on every call, always to this adapter.
		layout.setDelegate(this);
	}

	
	@Override
	public View getOthersView(int position, View convertView) {
		//如果convertView为null，创建一个新的View
		if (convertView == null) {
			// Only a freshly inflated row gets its click listener and a two-level Wrapper. The
			// outer Wrapper holds the text layout and the row's data, and the inner one holds the
			// individual field views.
			convertView = LayoutInflater.from(context).inflate(R.layout.book_items, null);
			
			Wrapper wrapper = new Wrapper();
			wrapper.textLayout = (ViewGroup) convertView.findViewById(R.id.textLayout);
			Wrapper child = new Wrapper();
			child.title = (TextView) wrapper.textLayout.findViewById(R.id.title);
			child.desc = (TextView) wrapper.textLayout.findViewById(R.id.desc);
			child.readCount = (TextView) wrapper.textLayout.findViewById(R.id.read_person);
			child.downCount = (TextView) wrapper.textLayout.findViewById(R.id.down_person);
			child.type = (TextView) wrapper.textLayout.findViewById(R.id.book_type);
			child.resourceType=(TextView)wrapper.textLayout.findViewById(R.id.typeName);
			child.imgLayout = (FrameLayout) wrapper.textLayout.findViewById(R.id.image_layout);
			child.smallImage = (ImageView) wrapper.textLayout.findViewById(R.id.image);
			wrapper.textChild = child;
			convertView.setOnClickListener(this);
			convertView.setTag(wrapper);
		}

		Wrapper wrapper = (Wrapper) convertView.getTag();
		// 此时需要处理的数据
		Map book = (Map) getItem(position);
		// Stored on every bind because the listener was attached only once, at creation; onClick
		// reads this field to find the map the row shows now.
		wrapper.data = book;

		// 使用Wrapper保留数据
		wrapper.textLayout.setVisibility(View.VISIBLE);
		
		wrapper.textChild.title.setText((String)book.get("resourcename"));
		wrapper.textChild.desc.setText((String)book.get("resourceintro"));
		wrapper.textChild.readCount.setText(book.get("viewnum")+"人看过");
		wrapper.textChild.downCount.setText(book.get("downnum") + "人下载过");
		String resourceType=(String)book.get("resourcetype");
		wrapper.textChild.type.setText(resourceType);
		String imageUrl = (String) book.get("imageurl");
		// A blank or whitespace-only URL counts as no image. The thumbnail frame is then hidden
		// and the type is shown as text instead, so a type of X appears as [X].
		if(StringUtils.isNotBlank(imageUrl)){
			wrapper.textChild.resourceType.setVisibility(View.GONE);
			wrapper.textChild.imgLayout.setVisibility(View.VISIBLE);

			// The request time stored here is compared in imageLoaded with the time kept in the
			// image view's tag.
			ImageLoadTarget ilt = new ImageLoadTarget();
			wrapper.textChild.type.setText(resourceType);
			ilt.requestTime = new Date().getTime();
			ilt.imageView = wrapper.textChild.smallImage;
			ImageUtils.getInstance(context)
					.loadImg(ilt, this, imageUrl, 100, 100);
		}else{

			wrapper.textChild.imgLayout.setVisibility(View.GONE);
			wrapper.textChild.resourceType.setVisibility(View.VISIBLE);
			wrapper.textChild.resourceType.setText("["+resourceType+"]");
		}

		return convertView;
	}

	class Wrapper<T> {

		/**
		 * 标题栏位
		 */
		public ViewGroup textLayout;

		/**
		 * 子视图的Wrapper
		 */
		public Wrapper textChild;

		/**
		 * 标题
		 */
		public TextView title;

		/**
		 * 描述
		 */
		public TextView desc;

		/**
		 * 阅读人数
		 */
		public TextView readCount;

		/**
		 * 下载人数
		 */
		public TextView downCount;

		/**
		 * 书簿类型
		 */
		public TextView type;

		/**
		 * 图片布局
		 */
		public FrameLayout imgLayout;

		/**
		 * 小图标
		 */
		public ImageView smallImage;

		/**
		 * 资源类型
		 */
		public TextView resourceType;

		
		/**
		 * Wrapper 所附带的数据
		 */
		public T data;
	}

	@Override
	public void carouseLayoutOnItemClick(
			com.obrario.edumanager.widget.CarouselLayout.Adapter adapter,
			int position) {
		
	}
	
	class ImageLoadTarget {
		public ImageView imageView;
		public long requestTime;
	}

	@Override
	public void imageLoaded(BookListAdapter.ImageLoadTarget target, Bitmap bitmap) {
		ImageView imageView = target.imageView;
		
		// 只显示最新一次请求的图片
		Long curTime = (Long) imageView.getTag();
		// For example, a recycled row requests at 100 ms and then at 200 ms. If the 200 result
		// lands first, the tag becomes 200 and the 100 result is ignored.
		if (curTime == null || target.requestTime >= curTime) {
			imageView.setTag(target.requestTime);
			imageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void imageLoadError(BookListAdapter.ImageLoadTarget target) {
		ImageView imageView = target.imageView;
		
		// 只显示最新一次请求的结果
		Long curTime = (Long) imageView.getTag();
		// The placeholder is applied only when the failed request is no older than the last result
		// shown.
		if (curTime == null || target.requestTime >= curTime) {
			imageView.setTag(target.requestTime);
			imageView.setImageResource(R.drawable.icon_img_loading_small);
		}
	}


	@Override
	public void onClick(View v) {
		// The view's tag is the outer Wrapper set in getOthersView, and its data field holds the
		// row's map.
		Wrapper wrapper = (Wrapper) v.getTag();
		Map book = (Map) wrapper.data;
		
		String dId = (String) book.get("resourceid");
		
		Intent intent = new Intent(context, BookDetailActivity.class);
		intent.putExtra("materialId", dId);
		intent.putExtra("map", (Serializable) book);
		context.startActivity(intent);
	}


}
