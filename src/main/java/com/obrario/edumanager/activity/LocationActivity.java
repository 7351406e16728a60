/*
 * Lets the user pick the current area from a list of provinces and cities, from areas matched to a
 * location fix, or from a nationwide entry, and either returns to the caller or opens
 * FirstActivity. The area list is loaded through the project's AsyncTask: it is read from
 * AreaTable when the table's metadata says it exists, and otherwise fetched with HttpService,
 * saved, then read back. Only after the list is shown does it ask the application for a location;
 * the registered receiver then fills the located-area row. Every path ends in citySelected, which
 * stores the choice and finishes.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.bean.Area;
import com.obrario.edumanager.bean.HttpTargets;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.Location;
import com.obrario.edumanager.bean.MetaData;
import com.obrario.edumanager.table.AreaTable;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.BSUtils;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LocationActivity extends Activity implements View.OnClickListener,
        EncryptHttpUtils.EncryptHttpHandler, View.OnFocusChangeListener,
        AdapterView.OnItemClickListener, AsyncTask.AsyncTaskHandler {

    /**
     * Request code shared by RegionActivity and LocationSearchActivity; both results arrive with
     * the chosen map under the "area" extra.
     */
    private static final int AREA_REQUEST = 1000;

    /**
     * Targets passed to AsyncTask and switched on in doInBackground and onPostExecute: read only,
     * or save server data and then read.
     */
    private static final int AREA_FIND = 2000;
    private static final int AREA_INSERT_FIND = 2001;

    private LinearLayout finishBtn;
    private EducationApplication application;
    /**
     * True when the caller wants a result; then a new choice sets RESULT_OK instead of opening
     * FirstActivity.
     */
    private boolean forResult;
    private ListView allAreaListView;
    /**
     * Area rows from AreaTable, filled in onPostExecute and given to CityAdapter in initCity.
     */
    List<Map> areas;

    private AutoCompleteTextView searchAuto;
    private ProgressBar progressBar;
    private TextView locationText;
    private LinearLayout locationArea;

    /**
     * Listens for the location broadcast and turns the areas AreaTable matches to the fix into
     * clickable text views.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = (Location) intent.getSerializableExtra("location");
            if (location == null) {
                locationText.setText("定位失败");
            } else {
                List<Map> list = AreaTable.getInstance().findAreaByLocation(context, location);
                if (list.isEmpty()) {
                    locationText.setText("未匹配到定位城市");
                    locationText.setVisibility(View.VISIBLE);
                    locationArea.setVisibility(View.GONE);
                } else {
                    locationText.setVisibility(View.GONE);
                    locationArea.setVisibility(View.VISIBLE);
                    locationArea.removeAllViewsInLayout();
                    // Walks the matches from last to first, so the last match is added first and
                    // appears leftmost.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        Map area = list.get(i);

                        TextView tv = new TextView(context);
                        // Every generated view gets the same id so onClick sends all of them to
                        // the location_content case, and the tag carries which area was tapped.
                        tv.setId(R.id.location_content);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        tv.setLayoutParams(lp);
                        tv.setPadding(10, 20, 20, 20);
                        tv.setTextSize(15);
                        tv.setTextColor(Color.parseColor("#4183f1"));
                        tv.setText(Utils.getString(area.get("areaName")));
                        tv.setBackgroundResource(R.drawable.list_items_eyes_bg);
                        tv.setOnClickListener(LocationActivity.this);
                        tv.setTag(area);
                        locationArea.addView(tv);
                    }
                }
            }
        }
    };
    private View allCountryView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.location_activity);
        ActivityCollector.addActivity(this);
        this.application = (EducationApplication) getApplication();
        this.forResult = getIntent().getBooleanExtra("forResult", false);
        init();
    }

    private void init() {
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        if (forResult) {
            titleTextView.setText(R.string.title_location_change);
        } else {
            titleTextView.setText(R.string.title_location_select);
        }
        // With no current area there is nothing to go back to, so the close button is hidden and
        // the user must choose.
        if (EducationApplication.area == null) {
            finishBtn.setVisibility(View.GONE);
        } else {
            finishBtn.setVisibility(View.VISIBLE);
        }
        allCountryView = findViewById(R.id.allCountry);
        allCountryView.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.loadingPb);

        searchAuto = (AutoCompleteTextView) findViewById(R.id.search_auto);
        searchAuto.setOnFocusChangeListener(this);

        locationText = (TextView) findViewById(R.id.locationText);
        locationArea = (LinearLayout) findViewById(R.id.locationArea);

        locationArea.setVisibility(View.GONE);
        locationText.setVisibility(View.VISIBLE);

        allAreaListView = (ListView) findViewById(R.id.allAreaListView);
        allAreaListView.setOnItemClickListener(this);

        // Registered here and unregistered in onDestroy; the two must stay paired or the receiver
        // leaks or the unregister throws.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obrario.edumanager.locationBroadCast");
        registerReceiver(locationReceiver, intentFilter);

        // The spinner stays up and the list hidden until onPostExecute hands over the rows, or an
        // HTTP failure hides the spinner.
        progressBar.setVisibility(View.VISIBLE);
        allAreaListView.setVisibility(View.GONE);

        // Local data is used when present; otherwise the server list is requested with this
        // activity as handler, and the AREA_LIST branch of httpClientSuccess saves it.
        MetaData metaData = AreaTable.getInstance().checkArea(this);
        if (metaData.isExist()) {
            AsyncTask asyncTask = new AsyncTask(AREA_FIND, this);
            asyncTask.run();
        } else {
            HttpService.areaList(this);
        }
    }

    /**
     * Shows the loaded rows and only then requests a location, so a located area is never shown
     * before the list.
     */
    private void initCity() {
        CityAdapter adapter = new CityAdapter(this, R.layout.city_check_item, areas);
        allAreaListView.setAdapter(adapter);
        allAreaListView.setVisibility(View.VISIBLE);
        application.requestLocation();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(locationReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
                LocationActivity.this.finish();
                break;
            case R.id.allCountry:
                // The nationwide choice has an empty areaCode, which citySelected uses to skip
                // saving it to history.
                Map map = new HashMap();
                map.put("areaCode", "");
                map.put("areaName", "全国");
                citySelected(map);
                break;
            // Drill-down icon on a city row; its tag is the row's map, set in CityAdapter.convert,
            // and RegionActivity returns the chosen sub-area.
            case R.id.areaShowImageView:
                Intent intent = new Intent(LocationActivity.this, RegionActivity.class);
                intent.putExtra("area", (Serializable) v.getTag());
                startActivityForResult(intent, AREA_REQUEST);
                break;
            case R.id.location_content:
                Map areaMap = (Map) v.getTag();
                citySelected(areaMap);
                break;
            default:
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map area = (Map) parent.getItemAtPosition(position);
        citySelected(area);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The search field acts as a button: focus is cleared first so it can gain focus again and
        // reopen the search screen next time.
        if (hasFocus) {
            v.clearFocus();
            Intent intent = new Intent(LocationActivity.this, LocationSearchActivity.class);
            LocationActivity.this.startActivityForResult(intent, AREA_REQUEST);
        }
    }

    /**
     * Builds an Area from the map's string fields and applies it only when its code differs from
     * the current area's. Picking the same area again does nothing but close the screen, so a
     * for-result caller gets no RESULT_OK.
     */
    public void citySelected(Map item) {
        Area area = new Area();
        area.setAreaName(Utils.getString(item.get("areaName")));
        area.setAreaCode(Utils.getString(item.get("areaCode")));
        area.setShortName(Utils.getString(item.get("shortName")));
        area.setLevel(Utils.getString(item.get("level")));
        if (EducationApplication.area == null
                || !EducationApplication.area.getAreaCode().equals(area.getAreaCode())) {
            BSUtils.setCurArea(LocationActivity.this, area);
            // Only entries with a real code go into history, so the nationwide entry is never
            // listed among past choices.
            if (StringUtils.isNotBlank(area.getAreaCode())) {
                AreaTable.getInstance().saveHistoryArea(this, item);
            }
            if (forResult) {
                this.setResult(Activity.RESULT_OK, null);
            } else {
                Intent intent = new Intent(LocationActivity.this, FirstActivity.class);
                LocationActivity.this.startActivity(intent);
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AREA_REQUEST:
                    // Both child activities put the map under "area", so one case serves both;
                    // data is only read when the result is OK.
                    Map map = (Map) data.getSerializableExtra("area");
                    citySelected(map);
                    break;
                default:
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object doInBackground(Object target, AsyncTask task, Object[] params) {
        List<Map> result = null;
        switch ((Integer) target) {
            case AREA_FIND:
                result = AreaTable.getInstance().findAreaList(this);
                break;
            case AREA_INSERT_FIND:
                List<Map> areaList = (List<Map>) params[0];
                // Server data is saved and then read back, so the list always shows table rows in
                // the same shape as the AREA_FIND path.
                AreaTable.getInstance().saveArea(this, areaList);
                result = AreaTable.getInstance().findAreaList(this);
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onProgressUpdate(Object target, Object[] values) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPostExecute(Object target, Object result) {
        // The spinner is hidden for every target, including ones the switch ignores.
        progressBar.setVisibility(View.GONE);
        switch ((Integer) target) {
            case AREA_FIND:
            case AREA_INSERT_FIND:
                areas = (List<Map>) result;
                initCity();
                break;
            default:
                break;
        }
    }

    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult clientResult) {
        // A response that cannot be decrypted is shown as a generic server error.
        progressBar.setVisibility(View.GONE);
        To.showShort(this, R.string.serverError);
    }

    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult clientResult) {
        progressBar.setVisibility(View.GONE);
        if (!clientResult.isSuccess()) {
            To.showShort(this, clientResult.getMessage());
            return;
        }
        JsonResult json = clientResult.getJson();
        if (json == null) {
            To.showShort(this, R.string.serverError);
            return;
        }
        if (!json.isSuccess()) {
            To.showShort(LocationActivity.this, json.getMessage());
            return;
        }
        switch ((Integer) target) {
            case HttpTargets.AREA_LIST:
                List<Map<String, Object>> datas = (List<Map<String, Object>>) json.getData();
                // An empty or missing list starts no task, so the spinner stays hidden and the
                // list stays hidden.
                if (datas != null && !datas.isEmpty()) {
                    AsyncTask asyncTask = new AsyncTask(AREA_INSERT_FIND, this);
                    asyncTask.run(datas);
                    // The spinner is shown again while the save-and-read task runs; its
                    // onPostExecute hides it.
                    progressBar.setVisibility(View.VISIBLE);
                }
                break;
            default:
        }
    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult clientResult) {
        To.showShort(this, clientResult.getMessage());
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {

    }

    /**
     * Draws each row either as a province header or as a city row with an optional drill-down
     * icon.
     */
    class CityAdapter extends CommonAdapter<Map> {

        public CityAdapter(Context context, int LayoutId, List<Map> list) {
            super(context, LayoutId, list);
        }

        @Override
        public void convert(Wrapper<Map> h, Map item, int position, int selectPosition) {
            String level = Utils.getString(item.get("level"));
            String leaf = Utils.getString(item.get("leaf"));
            ViewGroup provinceView = (ViewGroup) h.getView(R.id.provinceView);
            ViewGroup cityView = (ViewGroup) h.getView(R.id.cityView);
            // Level "1" rows are province headers and cannot be drilled into; each branch sets
            // both views' visibility so a row never shows both layouts.
            if ("1".equals(level)) {
                provinceView.setVisibility(View.VISIBLE);
                cityView.setVisibility(View.GONE);
                h.setText(R.id.provinceText, Utils.getString(item.get("areaName")));
            } else {
                View areaShowImg = h.getView(R.id.areaShowImageView);
                areaShowImg.setTag(item);
                areaShowImg.setOnClickListener(LocationActivity.this);
                provinceView.setVisibility(View.GONE);
                cityView.setVisibility(View.VISIBLE);
                h.setText(R.id.cityNameText, Utils.getString(item.get("areaName")));
                // A leaf city has no sub-areas, so its drill-down icon is hidden.
                if ("1".equals(leaf)) {
                    areaShowImg.setVisibility(View.GONE);
                } else {
                    areaShowImg.setVisibility(View.VISIBLE);
                }
            }
        }

    }

}
