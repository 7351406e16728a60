package com.obrario.edumanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/**
 * Plays the phone's part for the app under Robolectric: starts the launcher Activity, then every
 * Activity and Service the app starts, hands results back, lets time pass on the main looper,
 * and reads and touches the screen. It uses only the platform's API and view ids, never the
 * app's classes. Used by the tests and by {@link AppRunner} (./run).
 */
public class Phone {

    /** One Activity on the stack, with the request code and Intent it was started with. */
    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<Screen>();
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    private final List<String> out = new ArrayList<String>();
    private IntentForResult lastExternal;
    private Activity lastExternalFrom;
    private int toasts;
    private int serviceStarts;

    public Phone() {
        Server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        warmUpImages();
    }

    /**
     * Native graphics can abort the JVM when its first image decodes run on worker threads (the
     * app's image loader): one decode of a file on the main thread comes first.
     */
    private static void warmUpImages() {
        try {
            File png = File.createTempFile("warmup", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            android.graphics.BitmapFactory.decodeFile(png.getPath());
            png.delete();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Starts the app from its launcher, as the home screen does. */
    public Phone launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(main, null, -1);
        settle();
        return this;
    }

    /** Starts one of the app's Activities by an explicit Intent, as `am start` would. */
    public Phone start(String className, Map<String, String> extras) {
        Intent intent = new Intent().setClassName(app, className);
        for (Map.Entry<String, String> e : extras.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        startActivity(intent, top(), -1);
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** What the phone printed since the last call: Intents sent to other apps. */
    public List<String> drainLog() {
        List<String> copy = new ArrayList<String>(out);
        out.clear();
        return copy;
    }

    public IntentForResult lastExternalIntent() {
        return lastExternal;
    }

    // ---- time ----

    /** Lets the app settle: the main looper idles, started components start, replies come in. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
            if (step() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            }
            sleep(20);
        }
    }

    /** Lets ms milliseconds of app time pass, in real time, then settles. */
    public void waitFor(long ms) {
        long left = ms;
        while (left > 0) {
            long slice = Math.min(50, left);
            sleep(slice);
            shadowOf(Looper.getMainLooper()).idleFor(slice, TimeUnit.MILLISECONDS);
            step();
            left -= slice;
        }
        settle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts what the app asked to start and closes what it finished; true when anything moved. */
    private boolean step() {
        boolean moved = false;
        IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            startActivity(next.intent, top(), next.requestCode);
            moved = true;
        }
        List<Intent> started = shadowOf(app).getAllStartedServices();
        while (serviceStarts < started.size()) {
            startService(started.get(serviceStarts++));
            moved = true;
        }
        if (top() != null && frame(top().getWindow().getDecorView())) {
            moved = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (s.activity.isFinishing() || s.activity.isDestroyed()) {
                finish(i);
                moved = true;
            }
        }
        return moved;
    }

    /** One screen frame: views scrolling by animation (pagers, scroll views) move on, as drawing does. */
    private static boolean frame(View view) {
        int x = view.getScrollX(), y = view.getScrollY();
        view.computeScroll();
        boolean moved = x != view.getScrollX() || y != view.getScrollY();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                moved |= frame(((ViewGroup) view).getChildAt(i));
            }
        }
        return moved;
    }

    private void startActivity(Intent intent, Activity from, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                component = new ComponentName(app, info.activityInfo.name);
            }
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            lastExternal = new IntentForResult(intent, requestCode);
            lastExternalFrom = from;
            out.add("intent: " + describe(intent));
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no such Activity: " + component.getClassName());
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.activity.isFinishing()) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, new Intent(intent).setComponent(component));
        stack.add(new Screen(controller, intent, from == null ? -1 : requestCode));
        controller.setup();
        if (below != null && !below.activity.isFinishing()) {
            below.controller.stop();
        }
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        try {
            if (controller == null) {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(type, intent).create();
                services.put(component.getClassName(), controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no such Service: " + component.getClassName());
        }
        controller.withIntent(intent).startCommand(0, serviceStarts);
    }

    private void finish(int index) {
        Screen s = stack.remove(index);
        boolean wasTop = index == stack.size();
        if (!s.activity.isDestroyed()) {
            s.controller.pause().stop().destroy();
        }
        if (wasTop && !stack.isEmpty()) {
            Screen back = stack.get(stack.size() - 1);
            if (back.activity.isFinishing()) {
                return;
            }
            if (s.requestCode >= 0) {
                shadowOf(back.activity).receiveResult(s.intent, shadowOf(s.activity).getResultCode(),
                        shadowOf(s.activity).getResultIntent());
            }
            back.controller.restart().resume();
        }
    }

    // ---- input ----

    public void tap(String idOrText) {
        View view = find(idOrText);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing shown to tap: " + idOrText);
        }
        view.performClick();
        settle();
    }

    /** Turns the pager shown under that id one page on (left) or back (right), as a swipe does. */
    public void swipe(String id, String direction) throws Exception {
        View pager = find(id);
        if (pager == null) {
            throw new IllegalArgumentException("nothing shown to swipe: " + id);
        }
        int current = (Integer) pager.getClass().getMethod("getCurrentItem").invoke(pager);
        pager.getClass().getMethod("setCurrentItem", int.class, boolean.class)
                .invoke(pager, current + ("left".equals(direction) ? 1 : -1), false);
        settle();
    }

    /**
     * Drags the pull-to-refresh view shown under that id with a finger, and lets go: "down" from the
     * top of its list, "up" from its end (the list is first scrolled to that end).
     */
    public void pull(String id, String direction) {
        View view = find(id);
        AdapterView<?> list = view == null ? null : firstList(view);
        if (list == null) {
            throw new IllegalArgumentException("no list shown to pull: " + id);
        }
        for (int i = 0; i < list.getCount() && list instanceof android.widget.AbsListView; i++) {
            ((android.widget.AbsListView) list).scrollListBy(("up".equals(direction) ? 1 : -1) * list.getHeight());
        }
        settle();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        float step = ("up".equals(direction) ? -1 : 1) * view.getResources().getDisplayMetrics().density * 8;
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 40; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, x, y + 40 * step, 0));
        settle();
    }

    public void type(String id, String text) {
        View view = find(id);
        if (!(view instanceof EditText)) {
            throw new IllegalArgumentException("no text field shown: " + id);
        }
        ((EditText) view).setText(text);
        settle();
    }

    public void row(String id, int position, boolean longClick) {
        AdapterView<?> list = list(id);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long itemId = list.getItemIdAtPosition(position);
        if (longClick) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, itemId);
        } else {
            list.performItemClick(row, position, itemId);
        }
        settle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** The device's location fix and the address its geocoder gives for it. */
    public void gps(double lat, double lon, String province, String city, String district) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(province);
        address.setLocality(city);
        address.setSubLocality(district);
        address.setAddressLine(0, province + city + district);
        address.setLatitude(lat);
        address.setLongitude(lon);
        DeviceGeocoder.address = address;
        settle();
    }

    /** A push text message, delivered to the app's push receiver as the push service would. */
    public void push(String title, String content) {
        Intent intent = new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
                .setPackage(app.getPackageName()).putExtra("title", title).putExtra("content", content);
        app.sendBroadcast(intent);
        settle();
    }

    /** Answers the last Intent sent to another app with RESULT_OK and the given file. */
    public void answer(String path) throws Exception {
        if (lastExternal == null || lastExternalFrom == null) {
            throw new IllegalStateException("no Intent to answer");
        }
        File file = new File(path).getAbsoluteFile();
        Uri output = lastExternal.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Uri answer = Uri.fromFile(file);
        if (output != null && "file".equals(output.getScheme())) {
            File target = new File(output.getPath());
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            answer = output;
        }
        Intent result = new Intent().setData(answer);
        Activity from = lastExternalFrom;
        IntentForResult sent = lastExternal;
        lastExternal = null;
        lastExternalFrom = null;
        if (!from.isFinishing()) {
            shadowOf(from).receiveResult(sent.intent, Activity.RESULT_OK, result);
        }
        settle();
    }

    public void shot(String path) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    // ---- reading the screen ----

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The shown view with that id name or exact text: the dialog's first, then the screen's. */
    public View find(String idOrText) {
        Dialog dialog = dialog();
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), idOrText);
        return found != null || top() == null ? found : find(top().getWindow().getDecorView(), idOrText);
    }

    private static boolean visible(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private View find(View view, String idOrText) {
        if (!visible(view)) {
            return null;
        }
        if (idOrText.equals(idName(view))
                || view instanceof TextView && idOrText.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list shown under that id: the view itself or the first list inside it. */
    public AdapterView<?> list(String id) {
        View view = find(id);
        AdapterView<?> list = view == null ? null : firstList(view);
        if (list == null) {
            throw new IllegalArgumentException("no list shown: " + id);
        }
        return list;
    }

    private static AdapterView<?> firstList(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AdapterView<?> found = firstList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The screen as text: the Activity, its shown views, the latest toast, a showing dialog. */
    public String screen() {
        StringBuilder b = new StringBuilder();
        for (String line : drainLog()) {
            b.append(line).append('\n');
        }
        Activity top = top();
        b.append("== ").append(top == null ? "(no activity)" : top.getClass().getName()).append('\n');
        if (top != null) {
            print(b, top.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            b.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            b.append("dialog:\n");
            print(b, dialog.getWindow().getDecorView(), "  ");
        }
        return b.toString();
    }

    private void print(StringBuilder b, View view, String indent) {
        // Web views are never laid out under Robolectric: shown with no size, they and the rows
        // holding them count as visible.
        if (!visible(view) && !(view.isShown() && (view.getWidth() == 0 || view.getHeight() == 0) && holdsWeb(view))) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()).trim()
                : view instanceof android.webkit.WebView ? webText((android.webkit.WebView) view) : null;
        boolean list = view instanceof AdapterView;
        if (id != null || (text != null && !text.isEmpty())) {
            b.append(indent).append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
            if (text != null) {
                b.append(" \"").append(text.replace('\n', ' ')).append('"');
            }
            if (view instanceof Checkable) {
                b.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
            }
            if (view.isSelected()) {
                b.append(" (selected)");
            }
            b.append(page(view));
            b.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int first = list ? ((AdapterView<?>) view).getFirstVisiblePosition() : 0;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (list) {
                    b.append(indent).append("  row ").append(first + i).append(":\n");
                }
                print(b, group.getChildAt(i), indent + (list ? "    " : "  "));
            }
        }
    }

    /** For a pager: " (page N of M)". */
    private static String page(View view) {
        try {
            java.lang.reflect.Method getAdapter = view.getClass().getMethod("getAdapter");
            int count = (Integer) getAdapter.getReturnType().getMethod("getCount").invoke(getAdapter.invoke(view));
            return " (page " + ((Integer) view.getClass().getMethod("getCurrentItem").invoke(view) + 1) + " of " + count + ")";
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    private static boolean holdsWeb(View view) {
        boolean web = view instanceof android.webkit.WebView;
        for (int i = 0; !web && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            web = holdsWeb(((ViewGroup) view).getChildAt(i));
        }
        return web;
    }

    /** What a web view shows: the address it loaded, or the text of the page it was given. */
    private static String webText(android.webkit.WebView web) {
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        String url = shadowOf(web).getLastLoadedUrl();
        return url != null ? "url=" + url : data == null ? "" : data.data.replaceAll("(?s)<(style|head)>.*?</\\1>|<[^>]*>", " ")
                .replaceAll("\\s+", " ").trim();
    }

    private static String describe(Intent intent) {
        StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            b.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            b.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                b.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return b.toString();
    }
}
