/*
 * Shows the collections stored locally in DataDao under type "3" as an image-and-text list; each
 * row keeps its resource as a JSON string in its content field. That JSON is parsed with
 * To.parseJSON2Map when a row is bound, and again when it is tapped or long-pressed. A tap opens
 * BookDetailActivity for a result, and the list is reloaded from DataDao on return. A long press
 * asks for confirmation, deletes that resource's entry and reloads. Every reload builds a new
 * adapter through setAdapter.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.BookDetailActivity;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 学习资源页，收藏页面
 *
 */
public class StudyCollection extends Fragment implements ImageUtils.ImageLoadHandler<ImageView>,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
    private View view;
    private ListView listView;
    private Activity activity;
    private DataDao dataDao;
    
    /**
     * Request code for the book detail screen; onActivityResult reloads only for this code,
     * whatever the result code.
     */
    private static final int REQUEST_CODE = 1200;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        if(view != null){
            ViewGroup group = (ViewGroup) view.getParent();
            if(group != null){
                group.removeView(view);
            }
            return view;
        }
        view = inflater.inflate(R.layout.study_collect_fragment, null);
        init();
        return view;
    }
    
    private void init(){
        dataDao = DataDao.getInstance();
        activity = getActivity();
        listView = (ListView) view.findViewById(R.id.listView);
        // Only type "3" entries are loaded, and the same type is used for reload and delete.
        List<Map> list = dataDao.findCollectionsByType(activity,"3");
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        setAdapter(list);
    }

    @Override
    public void imageLoaded(ImageView target, Bitmap bitmap) {
        target.setImageBitmap(bitmap);  
    }

    @Override
    public void imageLoadError(ImageView target) {
        // On a failed load the picture is cleared rather than left showing an earlier bitmap.
        target.setImageBitmap(null);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        Map map = (Map) parent.getAdapter().getItem(position);
        if(map == null) return;
        String content = (String) map.get("content");
        // resourceid becomes materialId, and the whole parsed map is passed as well; the
        // Serializable cast requires parseJSON2Map to return a serializable map.
        Map<String,Object> map2 = To.parseJSON2Map(content);
        String materialId = (String) map2.get("resourceid");
        Intent intent = new Intent(activity,BookDetailActivity.class);
        intent.putExtra("materialId", materialId);
        intent.putExtra("map", (Serializable)map2);
        startActivityForResult(intent, REQUEST_CODE);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloading after the detail screen makes the list match what DataDao holds at that
        // moment.
        if(requestCode == REQUEST_CODE){
            List<Map> list = dataDao.findCollectionsByType(activity,"3");
            setAdapter(list);
        }
    }
    
    private void setAdapter(List list){
        // A fresh adapter is set on each call, so the rows are exactly the list passed in.
        listView.setAdapter(new CommonAdapter<Map>(list, activity, R.layout.study_item_imagetext ) {
            @SuppressWarnings("rawtypes")
            @Override
            public void convert(Wrapper wrapper, Map item, int position, int selectPosition) {
                String json = (String) item.get("content");
                Map<String,Object> map = To.parseJSON2Map(json);
                wrapper.setText(R.id.title, (String)map.get("resourcename"));
                wrapper.setText(R.id.desc, (String)map.get("resourceintro"));
                // downnum and viewnum are read as strings and given count suffixes; for example,
                // "12" shows as "12次下载".
                String downNum = (String) map.get("downnum");
                String viewNum = (String) map.get("viewnum");
                wrapper.setText(R.id.down_person, downNum + "次下载");
                wrapper.setText(R.id.read_person, viewNum + "人看过");
                String type = (String) map.get("resourcetype");
                wrapper.setText(R.id.book_type, type);
                ImageView imageView = (ImageView)wrapper.getView(R.id.image);
                String imageUrl = (String) map.get("imageurl");
                if(StringUtils.isNotBlank(imageUrl)){
                    // Loaded with the fragment as callback, so imageLoaded or imageLoadError fills
                    // this row's ImageView.
                    ImageUtils.getInstance(activity).loadImg(imageView, StudyCollection.this, imageUrl,480, 320);
                }else{
                    // A recycled row would otherwise keep another item's picture.
                    imageView.setImageResource(R.drawable.icon_img_loading_small);
                }
            }
        } );
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        Map map = (Map) parent.getAdapter().getItem(position);
        // A row with no map leaves the long press unconsumed.
        if(map == null) return false;
        String content = (String) map.get("content");
        Map<String,Object> map2 = To.parseJSON2Map(content);
        String materialId = (String) map2.get("resourceid");
        initAlert(materialId);
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }
    
    private void initAlert(final String id){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity,R.style.fragmentStyle);
        dialog.setTitle("提示");
        dialog.setMessage("确定要删除收藏吗？");
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
        });
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Deletes by type "3" and the resource id, then rebuilds the list from DataDao so
               // the removed row disappears.
               dataDao.deleteCollections(activity, "3", "0", id);
               List<Map> list = dataDao.findCollectionsByType(activity,"3");
               setAdapter(list);
               dialog.dismiss();
            }
        });
        dialog.show();
   }

}
