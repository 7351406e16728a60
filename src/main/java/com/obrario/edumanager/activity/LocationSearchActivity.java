/*
 * Searches stored areas by name, starting with and falling back to the list of past choices.
 * Pressing Enter runs the search, or reloads history when the text is blank, swaps the adapter's
 * list and hides the keyboard. Tapping a row returns its map under the "area" extra with RESULT_OK
 * and closes, which the caller's onActivityResult reads.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.table.AreaTable;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.Wrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LocationSearchActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnKeyListener {

    private AutoCompleteTextView searchTextView;
    private ViewGroup regionBack;
    private ListView listView;
    private TextView historySearch;
    
    private SearchAdapter searchAdapter;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.location_search);
        // historySearch must be bound before searchHistory runs on the next lines, because that
        // call sets its label.
        historySearch = (TextView) findViewById(R.id.historySearch);
        listView = (ListView) findViewById(R.id.listView);
        searchAdapter = new SearchAdapter(this, R.layout.region_item, searchHistory());
        listView.setAdapter(searchAdapter);
        listView.setOnItemClickListener(this);
        
        regionBack = (ViewGroup) findViewById(R.id.finishBtn);
        regionBack.setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.titleTextView);
        textView.setText(R.string.title_location_search);
        searchTextView = (AutoCompleteTextView) findViewById(R.id.searchTextView);
        searchTextView.setOnKeyListener(this);
        searchTextView.requestFocus();
    }

    /**
     * Sets the heading to the search-results label as a side effect, so the label always matches
     * the list that follows.
     */
    private List<Map> searchArea(String search) {
        historySearch.setText("搜索结果");
        return AreaTable.getInstance().searchAreaList(this, search);
    }

    /**
     * Sets the heading to the history label and returns past choices from AreaTable.
     */
    private List<Map> searchHistory() {
        historySearch.setText("历史切换");
        return AreaTable.getInstance().searchHistory(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
                LocationSearchActivity.this.finish();
                break;
            default:
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map area = (Map) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("area", (Serializable) area);
        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        // Only key-up runs the search, so one press searches once rather than on both down and up.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            String search = searchTextView.getText().toString();
            List<Map> areas = null;
            if (StringUtils.isBlank(search)) {
                areas = searchHistory();
            } else {
                areas = searchArea(search);
            }
            searchAdapter.setList(areas);
            v.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            // Returning true consumes Enter's key-up, so the text field does not handle it itself.
            result = true;
        }
        return result;
    }

    class SearchAdapter extends CommonAdapter<Map> {
        
        /**
         * Replaces the adapter's list and notifies the ListView so it redraws with the new rows.
         */
        private void setList(List<Map> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        public SearchAdapter(Context context, int LayoutId, List<Map> list) {
            super(context, LayoutId, list);
        }

        /**
         * Each row shows only the area's name; the whole map stays the item returned by
         * onItemClick.
         */
        @Override
        public void convert(Wrapper<Map> h, Map item, int position, int selectPosition) {
            h.setText(R.id.cardText, (String) item.get("areaName"));
        }

    }

}
