/*
 * Shows the detail page for one contact, chosen by the userid and usertype extras in the launching
 * Intent. On creation it sends a contact-detail request tagged 3300 and keeps a spinner visible
 * until a callback arrives. A successful response fills in the name, phone, school, class and
 * avatar, and loads the contact's userlist into parentAdapter. The top buttons act on the loaded
 * phone number or open an in-app chat through RongIM. Each row of the list has its own chat, SMS
 * and call buttons, driven by values stored as view tags.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.CircularImage;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Also implements ImageLoadHandler, so avatar bitmaps loaded by ImageUtils come back through
 * imageLoaded and imageLoadError.
 */
public class ContactDetail extends Activity implements View.OnClickListener,
        EncryptHttpUtils.EncryptHttpHandler,ImageUtils.ImageLoadHandler<CircularImage> {
    private EducationApplication application;
    private LinearLayout finishBtn;
    private UserInfo userInfo;
    private String userId;
    private String userType;
    private List list;
    private TextView titleTextView;
    private parentAdapter adapter;
    private ListView listView;
    private ProgressBar loadPb;
    private LinearLayout totalView;

    private TextView nameText;
    private TextView parentMobile1;
    private TextView mobileText;
    private TextView userListText;
    private TextView schoolText;
    private TextView classText;
    private CircularImage image;
    private ImageView chatBtn,callBtn,sendBtn;
    private String realName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_detail_layout);
        init();
    }

    private void init() {
        application = (EducationApplication) getApplication();
        userInfo = application.getUserInfo();
        // The same userId is sent to the server and used as the RongIM chat target for the send
        // button.
        userId = getIntent().getStringExtra("userid");
        userType = getIntent().getStringExtra("usertype");
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        nameText = (TextView) findViewById(R.id.name);
        // The adapter starts with a null list and gets its data only through setList in the 3300
        // response.
        adapter = new parentAdapter(null, this, R.layout.parent_list_item);
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        mobileText = (TextView) findViewById(R.id.mobile);
        userListText = (TextView) findViewById(R.id.userList_text);
        schoolText = (TextView) findViewById(R.id.school_text);
        classText = (TextView) findViewById(R.id.class_text);
        totalView = (LinearLayout) findViewById(R.id.total_view);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText("联系人");
        loadPb = (ProgressBar) findViewById(R.id.loadingPb);
        parentMobile1 = (TextView) findViewById(R.id.parent_mobile1);
        image = (CircularImage) findViewById(R.id.cover_user_photo);
        chatBtn = (ImageView) findViewById(R.id.chat_btn);
        callBtn = (ImageView) findViewById(R.id.call_btn);
        sendBtn = (ImageView) findViewById(R.id.send_btn);
        chatBtn.setOnClickListener(this);
        callBtn.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        HttpService.contactDetail(3300, this, userId, userType, userInfo);
        // The spinner is hidden by httpClientSuccess or httpClientError; the encrypt and decrypt
        // error callbacks leave it showing.
        loadPb.setVisibility(ProgressBar.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
                finish();
                break;
            case R.id.send_btn:
            	// realName is assigned only when the detail response arrives, so a chat opened
            	// before that gets a null display name.
            	RongIM.getInstance().startPrivateChat(this, userId, realName);
                break;
            case R.id.chat_btn:
                // The number is read back from the mobile TextView, so pressing the button before
                // the response has arrived finds blank text and shows a toast instead of starting
                // an Intent.
                String phone1 = mobileText.getText().toString();
                if(StringUtils.isBlank(phone1)){
                    To.showShort(this, "该用户没有留下联系方式");
                    break;
                }
                // Despite its id, this button opens an SMS composer through an smsto: URI rather
                // than an in-app chat.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone1));
                startActivity(sendIntent);
                break;
            case R.id.call_btn:
                String phone2 = mobileText.getText().toString();
                if(StringUtils.isBlank(phone2)){
                    To.showShort(this, "该用户没有留下联系方式");
                    break;
                }
                // ACTION_CALL places the call directly rather than opening the dialer, which needs
                // the CALL_PHONE permission on Android.
                Intent intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone2));
                startActivity(intent1);
                break;
            case R.id.parent1_msg:
                String phone6 = parentMobile1.getText().toString();
                Intent sendIntent1 = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone6));
                startActivity(sendIntent1);
                break;
        }
    }

    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {

    }

    @Override
    public <T> void httpClientSuccess(T t, HttpUtils.HttpClientResult result) {
        loadPb.setVisibility(ProgressBar.GONE);
        // The detail panel is shown on any success callback, even if json turns out to be null;
        // the error callback only hides the spinner.
        totalView.setVisibility(View.VISIBLE);
        // The body is parsed here rather than taken from result.getJson(); if it cannot be parsed,
        // json is null and the panel stays empty.
        JsonResult json = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
        if (json != null) {
            //json失败，服务器给的消息提示
            if (!json.isSuccess()) {
                // A failed result still reaches the switch below, so if its data is a map, that
                // map is displayed as well.
                To.showShort(ContactDetail.this, json.getMessage());
            }
            switch ((Integer) t) {
                case 3300:
                    Map map = (Map) json.getData();
                    if (map != null) {
                        realName = (String) map.get("username");
                        nameText.setText(realName);
                        mobileText.setText((String) map.get("userphone"));
                        // userlist holds maps read by parentAdapter through the keys name, rel,
                        // tel and userid.
                        list = (List) map.get("userlist");
                        adapter.setList(list, true);
                        schoolText.setText((String) map.get("schoolname"));
                        classText.setText((String) map.get("classname"));
                        // The avatar loads asynchronously; the bitmap is applied later in
                        // imageLoaded, or cleared in imageLoadError.
                        String imageUrl = (String)map.get("userimag");
                        if(StringUtils.isNotBlank(imageUrl)){
                            ImageUtils.getInstance(this).loadImg(image, this,imageUrl);
                        }
                        // The tap listener is set even when imageUrl is blank, so GalleryActivity
                        // may receive a single-entry list holding a null or blank URL.
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	ArrayList<String> arrayList = new ArrayList<String>();
                            	// GalleryActivity gets a one-item ArrayList under the extra
                            	// "images".
                            	arrayList.add(imageUrl);
                            	Intent intent = new Intent(ContactDetail.this, GalleryActivity.class);
            					intent.putExtra("images", arrayList);
            					startActivity(intent);
                            }
                        });
                    }
                    break;
            }
        }
    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
        To.showShort(ContactDetail.this, "网络不给力");
        loadPb.setVisibility(ProgressBar.GONE);
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {

    }

    @Override
    public void imageLoaded(CircularImage target, Bitmap bitmap) {
        target.setImageBitmap(bitmap);
    }

    @Override
    public void imageLoadError(CircularImage t) {
        t.setImageBitmap(null);
    }

    /**
     * Builds parent_list_item rows and also acts as the click listener for the three buttons in
     * every row.
     */
    class parentAdapter extends CommonAdapter<Map> implements View.OnClickListener{

        public parentAdapter(List<Map> list, Context context, int LayoutId) {
            super(list, context, LayoutId);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position,
                            int selectPosition) {
            String tel = (String) item.get("tel");
            wrapper.setText(R.id.parent_name1, (String)item.get("name"));
            wrapper.setText(R.id.relation1, (String) item.get("rel"));
            wrapper.setText(R.id.parent_mobile1,(String) item.get("tel"));
            Button parent1_chat = (Button) wrapper.getView(R.id.parent1_chat);
            Button parent1_msg = (Button) wrapper.getView(R.id.parent1_msg);
            Button parent1_phone = (Button) wrapper.getView(R.id.parent1_phone);
            // The SMS and call buttons carry the phone string as their tag, and the chat button
            // carries the whole row map. onClick reads these tags back because a recycled row view
            // may be bound to a different item.
            parent1_msg.setTag(tel);
            parent1_phone.setTag(tel);
            parent1_chat.setTag(item);
            parent1_chat.setOnClickListener(this);
            parent1_msg.setOnClickListener(this);
            parent1_phone.setOnClickListener(this);
        }

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.parent1_chat:
				Map map = (Map)v.getTag();
				if(map != null){
					// The chat target is the row's userid, and the row's name is used as the
					// conversation title.
					RongIM.getInstance().startPrivateChat(ContactDetail.this, (String) map.get("userid"), (String) map.get("name"));
				}
				break;
			case R.id.parent1_msg:
				String phone6 = (String) v.getTag();
                Intent sendIntent1 = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone6));
                startActivity(sendIntent1);
				break;
			case R.id.parent1_phone:
				String phone4 = (String) v.getTag();
                // Like the top call button, this calls the row's tel at once through ACTION_CALL;
                // a null tag gives the URI "tel:null".
                Intent intent2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone4));
                startActivity(intent2);
				break;
			}
			
		}
    }
}
