/*
 * Shows the child areas of the area passed in the Intent under "area" and returns the tapped one
 * to the caller. Children come from AreaTable by the parent's areaCode, and the parent's areaName
 * is the title. A tap sends the row map back as the "area" extra with RESULT_OK and finishes.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.table.AreaTable;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class RegionActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Parent area from the caller; its areaCode selects the rows and its areaName titles the
     * screen.
     */
    private Map area;
    private ViewGroup regionBack;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.region_activity);
        Intent intent = getIntent();
        area = (Map)intent.getSerializableExtra("area");
        listView = (ListView) findViewById(R.id.listView);
        // String.valueOf turns a missing areaCode into the text "null" instead of throwing.
        List<Map>areaList = AreaTable.getInstance().findAreaListByParent(this, String.valueOf(area.get("areaCode")));
        CommonAdapter<Map> adapter = new CommonAdapter<Map>(this, R.layout.region_item, areaList) {
            @Override
            public void convert(Wrapper holder, Map object, int position, int selectPosition) {
                // Each row shows only areaName.
                holder.setText(R.id.cardText, (String) object.get("areaName"));
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        TextView textView = (TextView) findViewById(R.id.titleTextView);
        textView.setText(Utils.getString(area.get("areaName")));
        regionBack = (ViewGroup) findViewById(R.id.finishBtn);
        regionBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back button finishes without calling setResult, so the caller receives
        // RESULT_CANCELED with no data.
        switch (v.getId()){
            case R.id.finishBtn:
                finish();
                break;
        }
    }

    /**
     * The cast to Serializable needs the row map's class to implement it, otherwise a
     * ClassCastException is thrown before any result is set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map map = (Map) parent.getItemAtPosition(position);
        Intent data = new Intent();
            /*
             * 返回数据使用Intent 这里的data 用bundle也可以
             */

        data.putExtra("area", (Serializable) map);
        /*
         * 设置结果，并进行传送
         */
        this.setResult(Activity.RESULT_OK, data);
        finish();
    }

}
