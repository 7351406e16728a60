/*
 * Lets a user link a child account by entering the child's number and name and picking a
 * relationship from a list, then sending the form to the server. The relationship list comes from
 * the DataDao cache, or from request 2700 when the cache gives nothing. The reply to 2700 both
 * stores the list and fills relationList. The submit button sends request 5300 under a progress
 * dialog. Every reply and network failure goes to httpClientSuccess or httpClientError, which tell
 * the requests apart by their Integer index. relationId stays unset until a row is chosen in the
 * relation dialog, so submitting is refused before then.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AddChildActivity extends Activity implements View.OnClickListener, EncryptHttpUtils.EncryptHttpHandler {
    private EducationApplication educationApplication;
    private LinearLayout finishBtn;
    private TextView titleTextView;
    private EditText numberEdit;
    private EditText nameEdit;
    private TextView relationText;
    /**
     * Raw list of maps, each read for its "name" and "id" keys; null means the list has not been
     * loaded yet.
     */
    private List relationList;
    private Button commitBtn;
    /**
     * Set only by the relation dialog; while it is blank, submission is refused.
     */
    private String relationId;
    private DataDao dataDao;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_child_layout);
        init();
    }

    private void init() {
        educationApplication = (EducationApplication) getApplication();
        dataDao = DataDao.getInstance();
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        numberEdit = (EditText) findViewById(R.id.number_edit);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        relationText = (TextView) findViewById(R.id.relation_text);
        commitBtn = (Button) findViewById(R.id.commit_btn);
        commitBtn.setOnClickListener(this);
        relationText.setOnClickListener(this);
        titleTextView.setText("添加孩子");
        // 先读本地缓存的关系列表，没有时再向服务器查询
        String json = dataDao.findRelation(this);
        // A null result here is what triggers the server query below.
        relationList = JsonUtils.jsonToObject(json, ArrayList.class);
        if (relationList == null) {
            // No progress dialog is started for this query. Its reply both caches the list and
            // fills relationList.
            HttpService.queryBaseInfo(2700, this, educationApplication.getUserInfo());
        }
        finishBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.relation_text:
                // relationList stays null until request 2700 succeeds, so a tap before the reply only
                // shows a hint.
                if (relationList == null) {
                    To.showShort(this, "没有可以选择的关系");
                } else {
                    showRelationDialog();
                }
                break;
            case R.id.commit_btn:
                String userCode = numberEdit.getText().toString();
                String username = nameEdit.getText().toString();
                // StringUtils.isBlank treats null, empty and whitespace-only text as blank, so a
                // relation that was never picked (relationId still null) is caught here along with
                // empty fields.
                if (StringUtils.isBlank(userCode) || StringUtils.isBlank(username) || StringUtils.isBlank(relationId)) {
                    To.showShort(this, "必填信息不能为空");
                } else {
                    HttpService.relChild(5300, this, userCode, username, relationId, educationApplication.getUserInfo());
                    // The dialog is started right after the request is queued; both the success
                    // and the error callback stop it.
                    MyProgressDialog.startDialog(this, "正在提交....");
                }
                break;
            case R.id.finishBtn:
                finish();
                break;
        }
    }
    // **************************************************************************网络处理*********************************************************************//

    @Override
    public <T> void httpClientEncryptError(final T index) {

    }

    @Override
    public <T> void httpClientDecryptError(final T index, final HttpUtils.HttpClientResult result) {

    }

    @Override
    public <T> void httpClientSuccess(final T index, final HttpUtils.HttpClientResult result) {
        // This runs for every index, including 2700, which started no dialog.
        MyProgressDialog.stopProgressDialog();
        // A body that does not parse into JsonResult gives null and a generic server-error toast.
        JsonResult json = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
        if (json == null) {
            To.showShort(this, "服务器处理异常");
            return;
        }
        if (!json.isSuccess()) {
            To.showShort(this, json.getMessage());
            return;
        }
        // index is the Integer given when the request was sent: 2700 for the relation list, 5300
        // for linking the child.
        switch ((Integer) index) {
            case 2700:
                Map data = (Map) json.getData();
                // The list sits under "childparent" in the data map; storing it as JSON lets the
                // next visit skip the query.
                List list = (List) data.get("childparent");
                dataDao.insertRelation(this, JsonUtils.toJson(list));
                relationList = list;
                break;
            case 5300:
                // Only a toast is shown; the form keeps its values, so the same request can be
                // sent again.
                To.showShort(this, "关联成功，等待孩子确认");
                break;
        }
    }

    @Override
    public <T> void httpClientError(final T index, final HttpUtils.HttpClientResult result) {
        // There is no retry, so a failed 2700 leaves relationList null and the relation picker
        // shows its hint.
        To.showShort(this, "网络不给力");
        MyProgressDialog.stopProgressDialog();
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(final T index, final long curByte, final long totalByte) {

    }
    // **********************************************************************对话框******************************************************************************//
    private void showRelationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.my_dialog_style);
        if (relationList.size() == 0 || relationList == null) {
            return;
        }
        RelationAdapter adapter = new RelationAdapter(relationList, this, R.layout.goods_list_item);
        // Row 0 is drawn as checked at first, but relationId changes only when a row is tapped, so
        // opening and then cancelling the dialog leaves the earlier choice in place.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Example: tapping the second row (which = 1) copies that map's "name" into the
                // label and its "id" into relationId, then closes the dialog.
                Map map = (Map) relationList.get(which);
                relationText.setText((String) map.get("name"));
                relationId = (String) map.get("id");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // **********************************************************************对话框适配器*********************************************************************//
    class RelationAdapter extends CommonAdapter<Map> {
        public RelationAdapter(final List<Map> list, final Context context, final int LayoutId) {
            super(list, context, LayoutId);
        }

        @Override
        public void convert(final Wrapper<Map> wrapper, final Map item, final int position, final int selectPosition) {
            // Only the name is drawn, in the row's android.R.id.text1 view; the id is read only
            // when a row is selected.
            wrapper.setText(android.R.id.text1, (String) item.get("name"));
        }
    }
}
