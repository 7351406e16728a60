/*
 * Runs queued file downloads in the background, with at most concurCount running at once. Static
 * helpers start the service with an action code and a map holding a seqId; onStartCommand updates
 * that row in MyDownLoadTable, posts an Event on the default EventBus, then calls initRunningData.
 * That pass cancels tasks on stop or delete and fills free slots with new DownLoadAsyncTask
 * instances, keyed by seqId in runningData. Each task streams an HTTP body into a local file,
 * resuming from the file's length, reports progress to the table and the bus, removes itself from
 * runningData, and on finishing or cancelling sends RUN so the next pass fills the slot it freed.
 */
package com.obrario.edumanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.obrario.edumanager.table.MyDownLoadTable;
import com.obrario.edumanager.utils.SDCardUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyDownLoadService extends Service {
    /**
     * These codes serve both as intent actions and as Event actions; the static helpers here never
     * send PROCESS or DONE, which are only posted on the bus.
     */
    public final static int RUN = 1000;
    public final static int START = 1001;
    public final static int STOP = 1002;
    public final static int DEL = 1003;
    public final static int DONE = 1004;
    public final static int PROCESS = 1005;

    /**
     * Upper bound on entries in runningData when initRunningData works out how many new tasks to
     * start.
     */
    private int concurCount = 2;
    /**
     * Milliseconds that must pass in the read loop before speed and progress are recomputed and
     * published.
     */
    private int refreshRate = 500;
    /**
     * Size in bytes of the read buffer, so each read writes at most 10240 bytes to the file.
     */
    private int saveBuffer = 10240;

    public static void stopDownLoading(Context context, String seqId) {
        HashMap<String, String> downInfo = new HashMap<>();
        downInfo.put("seqId", seqId);
        sendIntent(context, STOP, downInfo);
    }

    /**
     * A null seqId reaches initRunningData as blank, which cancels every running task instead of
     * one.
     */
    public static void stopDownLoading(Context context) {
        stopDownLoading(context, null);
    }

    public static void startDownLoading(Context context) {
        startDownLoading(context, null);
    }

    public static void startDownLoading(Context context, String seqId) {
        HashMap<String, String> downInfo = new HashMap<>();
        downInfo.put("seqId", seqId);
        sendIntent(context, START, downInfo);
    }

    public static void delDownLoadInfo(Context context, String seqId) {
    	 HashMap<String, String> downInfo = new HashMap<>();
         downInfo.put("seqId", seqId);
         sendIntent(context, DEL, downInfo);
    }
    
    /**
     * RUN carries no map; onStartCommand's switch never reads downInfo for RUN, so the null is not
     * dereferenced.
     */
    public static void runDownLoading(Context context) {
        sendIntent(context, RUN, null);
    }
    
    /**
     * HashMap is Serializable, so it travels as a serializable extra and is read back with
     * getSerializableExtra.
     */
    private static void sendIntent(Context context, int action, HashMap downInfo) {
        Intent service = new Intent(context, MyDownLoadService.class);
        service.putExtra("action", action);
        service.putExtra("downInfo", downInfo);
        context.startService(service);
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        if (this.runningData == null) {
            // Tasks remove themselves from their worker threads while passes run on the main one.
            runningData = new ConcurrentHashMap<>();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent without an action yields 0, which hits the default branch: no table change,
        // but a scheduling pass still runs.
        int action = intent.getIntExtra("action", 0);

        Map<String, Object> downInfo = (Map<String, Object>) intent.getSerializableExtra("downInfo");

        String seqId = null;

        switch (action){
            case START:
                seqId = (String) downInfo.get("seqId");
                // START only marks the row waiting and announces it; the task itself is started,
                // if a slot is free, by the scheduling pass below.
                MyDownLoadTable.getInstance().changeDownLoadStatus(this, seqId, MyDownLoadTable.STATUS_WAITING);
                EventBus.getDefault().post(new Event(START, seqId));
                break;

            case STOP:
                seqId = (String) downInfo.get("seqId");
                MyDownLoadTable.getInstance().changeDownLoadStatus(this, seqId, MyDownLoadTable.STATUS_STOP);
                EventBus.getDefault().post(new Event(STOP, seqId));
                break;

            case DEL:
                seqId = (String) downInfo.get("seqId");
                MyDownLoadTable.getInstance().deleteDownLoadInfo(this, seqId);
                EventBus.getDefault().post(new Event(DEL, seqId));
                break;

            default:
                break;
        }

        // Every action, RUN included, ends in a scheduling pass, so stopping, deleting or
        // finishing a download can start the next one.
        initRunningData(action, seqId);

        // START_NOT_STICKY keeps the system from restarting the service on its own after it is
        // killed.
        return Service.START_NOT_STICKY;
    }

    private Map<String, DownLoadAsyncTask> runningData;

    /**
     * Cancels first, then fills free slots. Example: concurCount 2, one task in runningData and
     * five rows returned gives count 2 - 1 = 1, so one task starts; if runningData already holds
     * two or more, count is zero or negative and none start.
     */
    private synchronized void initRunningData(int action, String seqId) {

        switch (action){
            case STOP:
            case DEL:
                // A blank seqId cancels every task in runningData. cancel(true) does not remove
                // the entry; a task leaves the map only when its worker thread reaches
                // runningData.remove, so until then it still counts against concurCount.
                if (StringUtils.isBlank(seqId)) {
                    Collection<DownLoadAsyncTask> collection = runningData.values();
                    Iterator<DownLoadAsyncTask> iterator = collection.iterator();
                    DownLoadAsyncTask _downLoad;
                    while (iterator.hasNext()){
                        _downLoad = iterator.next();
                        if (_downLoad != null) {
                            _downLoad.cancel(true);
                        }
                    }
                } else {
                    DownLoadAsyncTask _downLoad = runningData.get(seqId);
                    if (_downLoad != null) {
                        _downLoad.cancel(true);
                    }
                }
                break;

            case START:
            default:
                break;
        }

        // The seqIds currently held in runningData are passed with the query for rows that can
        // run.
        List<Map> dataList = MyDownLoadTable.getInstance().findCanRunningData(this, runningData.keySet().toArray());

        if (dataList != null && !dataList.isEmpty()) {
            int count = concurCount - runningData.size();
            if (count > dataList.size()) {
                count = dataList.size();
            }

            Map _downInfo;
            for (int i = 0; i < count; i++) {

                _downInfo = dataList.get(i);

                DownLoadAsyncTask _downLoad = new DownLoadAsyncTask(this, _downInfo);

                // Keyed by the row's seqId as a string, the same key getId returns when the task
                // removes itself.
                runningData.put(_downInfo.get("seqId").toString(), _downLoad);

                // The thread pool executor lets up to concurCount tasks download in parallel,
                // where plain execute would queue them one after another.
                _downLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * A code that is never set stays 0, equal to RES_DOWNLOAD_INTERRUPT, so a result returned
     * without setCode reads as interrupted.
     */
    class DownResult {
        public static final int RES_DOWNLOAD_SUCCESS = 200;
        public static final int RES_DOWNLOAD_CANCEL = 201;
        public static final int RES_CANNOT_ACCESS = -1;
        public static final int RES_CANNOT_CREATE_FILE = 1;
        public static final int RES_DOWNLOAD_INTERRUPT = 0;

        private int code;
        private String msg;
        private Object data;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

    }


    public static class Event {

        private boolean success;
        private int action;
        private String msg;
        private Object data;

        public Event(int action, boolean success, String msg, Object data){
            this.action = action;
            this.success = success;
            this.msg = msg;
            this.data = data;
        }

        /**
         * This constructor marks the event successful and leaves msg null.
         */
        public Event(int action, Object data){
            this.action = action;
            this.success = true;
            this.data = data;
        }

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getMessage() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

    /**
     * The info map is the row handed over by the table; the task writes progress and status into
     * it and posts that same map as Event data.
     */
    class DownLoadAsyncTask extends AsyncTask<Object, Map, DownResult> {
        private Context context;

        private Map info;

        private final String TAG = "DownLoadAsyncTask";

        public DownLoadAsyncTask(Context context, Map info){
            this.context = context;
            this.info = info;
        }

        private String getId(){
            return (String) this.info.get("seqId");
        }

        private String getPath(){
            return (String) this.info.get("path");
        }

        private String getUserId(){
            return (String) this.info.get("userId");
        }

        private String getDownUrl(){
            return (String) this.info.get("downUrl");
        }

        /**
         * Writes the numbers to the table and mirrors them into info. percent is a fraction, not a
         * percentage: fileSize 2048 and curSize 512 give 0.25; being float division, a fileSize of
         * 0 yields NaN or Infinity instead of throwing.
         */
        private void updateProgressInfo(long fileSize, long curSize, float speed){
            MyDownLoadTable.getInstance().updateDownLoadInfo(
                    this.context, this.getId(), fileSize, curSize, speed);

            this.info.put("fileSize", fileSize);
            this.info.put("curSize", curSize);
            this.info.put("speed", speed);

            float percent = (float)curSize / (float)fileSize;
            this.info.put("percent", percent);
        }

        private void updateStatus(String status){
            MyDownLoadTable.getInstance().changeDownLoadStatus(this.context, this.getId(), status);
            this.info.put("status", status);
        }

        @Override
        protected void onPostExecute(DownResult result) {
            // AsyncTask calls onCancelled instead of this for cancelled tasks; both trigger the
            // next scheduling pass, so the slot a task frees is filled again.
            MyDownLoadService.runDownLoading(this.context);
        }

        @Override
        protected void onCancelled(DownResult result) {
            MyDownLoadService.runDownLoading(this.context);
        }

        //进行UI操作
        @Override
        protected void onProgressUpdate(Map[] values) {
            // Runs on the main thread after publishProgress; the values array is ignored and the
            // shared info map is posted instead.
            EventBus.getDefault().post(new Event(PROCESS, this.info));
        }

        @Override
        protected DownResult doInBackground(Object[] params) {

            // The row is set to downloading and announced once before any file or network work, so
            // listeners see the task start.
            updateStatus(MyDownLoadTable.STATUS_DOWNLOADING);
            EventBus.getDefault().post(new Event(PROCESS, this.info));

            DownResult downResult = new DownResult();

            String filePath = getPath();

            // Without a stored path the file goes to materialDir/userId/seqId, and the path is
            // saved back so a later resume writes to the same file.
            if (StringUtils.isBlank(filePath)) {
                File materialDir = SDCardUtils.getMaterialDir(context);
                File _f = new File(materialDir, String.format("%s/%s", this.getUserId(), this.getId()));
                filePath = _f.getAbsolutePath();
                MyDownLoadTable.getInstance().saveFilePath(this.context, this.getId(), filePath);
            }

            final File file = new File(filePath);

            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            String _downUrl = getDownUrl();
            if (!StringUtils.isBlank(_downUrl) && _downUrl.startsWith("http://")) {

                final long startOffset;

                if (file.exists()) {
                    startOffset = file.length();
                    if (_downUrl.indexOf("?") == -1) {
                        _downUrl = String.format("%s?offset=%s", _downUrl, startOffset);
                    } else {
                        _downUrl = String.format("%s&offset=%s", _downUrl, startOffset);
                    }
                } else {
                    try {
                        // A failed createNewFile sets the row to stop and frees the slot before
                        // returning, since no request is made.
                        file.createNewFile();
                        startOffset = 0;
                    } catch (IOException e) {
                        e.printStackTrace();
                        downResult.setCode(DownResult.RES_CANNOT_CREATE_FILE);
                        downResult.setMsg("无法在本地创建文件");
                        updateStatus(MyDownLoadTable.STATUS_STOP);
                        runningData.remove(getId());
                        return downResult;
                    }
                }

                final HttpGet httpGet = new HttpGet(_downUrl);
                final HttpClient client = new DefaultHttpClient();
                try {
                    // handleResponse runs inside execute on this worker thread; any IOException it
                    // throws reaches the catch below.
                    downResult = client.execute(httpGet, new ResponseHandler<DownResult>() {
                        @Override
                        public DownResult handleResponse(HttpResponse resp) throws IOException {
                            DownResult _downResult = new DownResult();

                            HttpEntity entity = resp.getEntity();

                            // The response must carry a file-size header holding the total size,
                            // else it fails as the server being unreachable does. The size is
                            // compared with curSize, which includes startOffset.
                            Header sizeHeader = resp.getFirstHeader("file-size");
                            if (resp.getStatusLine().getStatusCode() >= 300 || sizeHeader == null) {
                                throw new HttpResponseException(resp.getStatusLine().getStatusCode(), "无法访问资源");
                            }
                            long fileSize = Long.parseLong(sizeHeader.getValue());

                            // curSize starts at the resume offset, so progress and the final
                            // success check count the whole file, not just this session's bytes.
                            long curSize = startOffset;

                            InputStream is = null;
                            RandomAccessFile raf = null;

                            try {
                                is = entity.getContent();

                                raf = new RandomAccessFile(file, "rw");
                                // Seeking to the offset makes new bytes follow the part already on
                                // disk instead of overwriting it.
                                if (startOffset > 0) {
                                    raf.seek(startOffset);
                                }
                                // curSize是字节数
                                int len = -1;
                                byte[] buffer = new byte[saveBuffer];
                                // 用于计算下载速度
                                long st = System.currentTimeMillis();
                                // Bytes read since the last progress report, used only for the
                                // speed figure and reset after each report.
                                long _curSize = 0;
                                long _st;
                                float speed = 0;

                                while ((len = is.read(buffer)) != -1) {
                                    raf.write(buffer, 0, len);
                                    curSize = (curSize + len);
                                    _curSize = (_curSize + len);

                                    // 计算下载速度(KB/s)
                                    _st = System.currentTimeMillis() - st;
                                    if (_st >= refreshRate) {
                                        // Integer arithmetic, divided first: 51200 bytes over 500
                                        // ms gives 51200 / 500 = 102, times 1000 = 102000, divided
                                        // by 1024 = 99, so speed is 99.0 KB/s with the fraction
                                        // dropped.
                                        speed = _curSize / _st * 1000L / 1024L;
                                        _curSize = 0;
                                        st = System.currentTimeMillis();

                                        updateProgressInfo(fileSize, curSize, speed);

                                        // publishProgress with no values only schedules
                                        // onProgressUpdate on the main thread.
                                        publishProgress();
                                    }
                                    // Cancellation is checked after each chunk is written, so at
                                    // most one buffer is written after cancel is called.
                                    if (isCancelled()) {
                                        _downResult.setCode(DownResult.RES_DOWNLOAD_CANCEL);
                                        break;
                                    }
                                }
                                // A final update after the loop records the last bytes even when
                                // less than refreshRate has passed since the previous report.
                                updateProgressInfo(fileSize, curSize, speed);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException _e) {
                                _e.printStackTrace();
                                // A read or write failure returns with the code unset, which reads
                                // as RES_DOWNLOAD_INTERRUPT, and the switch below then leaves the
                                // status alone.
                                _downResult.setMsg("资源下载中断");
                                return _downResult;
                            } finally {
                                try {
                                    if (raf != null) {
                                        raf.close();
                                    }
                                    // On cancel the request is aborted so the connection is not
                                    // read to its end.
                                    if (isCancelled()){
                                        //中断请求
                                        httpGet.abort();
                                    }
                                } catch (IOException _e) {
                                    _e.printStackTrace();
                                }
                            }

                            // Success only when the bytes on disk reach the size header; a
                            // cancelled or short stream keeps CANCEL or the unset code.
                            if (curSize >= fileSize) {
                                _downResult.setCode(DownResult.RES_DOWNLOAD_SUCCESS);
                            }

                            return _downResult;
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException reaching here, including an unreachable server or an error
                    // reply, becomes RES_CANNOT_ACCESS, and the row is set back to stop.
                    downResult = new DownResult();
                    downResult.setCode(DownResult.RES_CANNOT_ACCESS);
                    downResult.setMsg("无法访问资源");
                }

                // Only RES_CANNOT_ACCESS and success change the row; a cancel or interrupt leaves
                // it as the stop or start path set it.
                switch (downResult.getCode()) {
                    case DownResult.RES_CANNOT_ACCESS:
                        updateStatus(MyDownLoadTable.STATUS_STOP);
                        break;
                    case DownResult.RES_DOWNLOAD_SUCCESS:
                        updateStatus(MyDownLoadTable.STATUS_DONE);
                        EventBus.getDefault().post(new Event(DONE, this.getId()));
                        break;
                    default:
                        break;
                }

                // Freeing the slot here, on the worker thread, happens before onPostExecute or
                // onCancelled sends RUN, so the next pass sees one fewer running task.
                runningData.remove(getId());

                return downResult;
            } else {
                downResult = new DownResult();
                downResult.setCode(DownResult.RES_CANNOT_ACCESS);
                downResult.setMsg("无法访问资源");

                runningData.remove(getId());

                return downResult;
            }
        }
    }

}
