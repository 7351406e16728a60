package com.obrario.edumanager;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpUtils.HttpClientResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Lets the main looper run until a reply is in. */
public final class Wait {

    private Wait() {
    }

    /** Runs the main looper (network replies arrive from worker threads) until done is true. */
    public static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A handler for the app's requests that takes their replies in turn. */
    public static class Replies implements EncryptHttpUtils.EncryptHttpHandler {
        private final List<HttpClientResult> results = new ArrayList<HttpClientResult>();

        public <T> void httpClientSuccess(T target, HttpClientResult result) {
            results.add(result);
        }

        public <T> void httpClientError(T target, HttpClientResult result) {
            results.add(result);
        }

        public <T> void httpDownLoadProgressUpdate(T target, long current, long length) {
        }

        public <T> void httpClientEncryptError(T target) {
        }

        public <T> void httpClientDecryptError(T target, HttpClientResult result) {
        }

        /** The next reply, once it is in; a request that got no HTTP answer fails the test. */
        public JsonResult next() throws Exception {
            until(() -> !results.isEmpty());
            HttpClientResult result = results.remove(0);
            assertTrue(result.getMessage(), result.isSuccess());
            return result.getJson();
        }
    }
}
