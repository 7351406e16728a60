/*
 * Drives a Robolectric-run app the way a device would, keeping its own back stack of Screens built
 * from ActivityControllers. Activity and Service starts that the shadow application records become
 * real lifecycles: the Activity below is paused and stopped, and results go back when the top one
 * finishes. settle and waitFor advance the main looper by wall-clock time, calling step, frame and
 * media on each pass until nothing has moved for a while. Intents meant for other apps are logged
 * and kept so answer can reply to them. find, print and screen walk the decor views of the showing
 * dialog, the popups and the top Activity to locate views by id name or text and to render the
 * screen as text.
 */
package com.obrario.edumanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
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
        /**
         * Drives this Activity's lifecycle. finish, rotate and the next startActivity use it to
         * pause, stop, restart, destroy or recreate the Activity.
         */
        final ActivityController<? extends Activity> controller;
        /**
         * Read from the controller when the Screen is built. rotate builds a new Screen after
         * recreate so that this field refers to the rebuilt instance.
         */
        final Activity activity;
        /**
         * The Intent exactly as the app sent it, without the resolved component. finish hands it
         * to receiveResult so that the caller's pending request matches.
         */
        final Intent intent;
        /**
         * -1 when there was no caller Activity or the start was not for a result. finish delivers
         * a result only when this is 0 or more.
         */
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Its shadow records the Activities and Services the app starts, which step consumes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bottom of the stack first; top() is the last element.
     */
    private final List<Screen> stack = new ArrayList<Screen>();
    /**
     * Keyed by class name, so a second start of the same Service reuses its controller and only
     * runs onStartCommand again.
     */
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Lines waiting for drainLog; screen drains them first, so each line is shown once.
     */
    private final List<String> out = new ArrayList<String>();
    /**
     * One MediaPlayer for each VideoView that media has already opened. Being present in this map
     * marks a view as handled, so it is opened only once. play walks these entries.
     */
    private final Map<VideoView, MediaPlayer> players = new HashMap<VideoView, MediaPlayer>();
    /** What each media source holds, as the platform's player would find on opening it (3 s of sound otherwise). */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<DataSource, ShadowMediaPlayer.MediaInfo>();
    /**
     * The last Intent sent outside the app, together with the Activity that sent it. A later
     * external Intent replaces both, and answer clears both after replying.
     */
    private IntentForResult lastExternal;
    private Activity lastExternalFrom;
    /**
     * The toast count already reported by screen; a toast line is printed only when the count has
     * grown.
     */
    private int toasts;
    /**
     * Index of the next DownloadManager request that screen has not yet printed.
     */
    private int downloads;
    /**
     * Key plus post time of each notification already printed, so the same notification posted
     * again with a new time prints again.
     */
    private final java.util.Set<String> notified = new java.util.HashSet<String>();
    /**
     * How many of the shadow's cumulative started-service Intents have been handed to
     * startService. It is also passed as the start id.
     */
    private int serviceStarts;

    public Phone() {
        Server.start();
        // getExternalStorageState then reports MEDIA_MOUNTED, so storage checks see a writable
        // card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The native graphics runtime sets up its class references on first use; done here on the
        // main thread, from a stream and from a file as the app decodes, so image decoding on the
        // app's worker threads does not race to do it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x2 ARGB PNG at quality 100, reused for the stream decode and both file decodes below.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.decodeStream(new ByteArrayInputStream(png.toByteArray()));
        try {
            // A bounds-only decode and a full decode from a real temporary file, which is deleted
            // afterwards. If the file cannot be written, the constructor fails with
            // IllegalStateException.
            File file = File.createTempFile("warmup", ".png");
            Files.write(file.toPath(), png.toByteArray());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            BitmapFactory.decodeFile(file.getPath(), new BitmapFactory.Options());
            file.delete();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Each AudioRecord the app opens reads from a new Microphone at that record's own sample
        // rate.
        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
        // Players look up the media map, which media fills with each video's real duration and a 0
        // ms preparation delay. Any other source gets 3000 ms of sound with a 100 ms preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(3000, 100)));
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** The microphone: a soft 440 Hz tone of 16-bit mono PCM, delivered in real time. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        /**
         * A running sample index across reads, so the sine keeps its phase from one buffer to the
         * next.
         */
        private long samples;

        Microphone(int rate) {
            this.rate = rate;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            // Writes each 16-bit sample low byte first (little-endian) into two bytes. The test i
            // + 1 < size stops before a lone odd byte.
            for (int i = 0; i + 1 < size; i += 2, samples++) {
                // Amplitude 3000 of a possible 32767. At 44100 Hz, sample n has phase
                // 2π·440·n/44100.
                short value = (short) (3000 * Math.sin(2 * Math.PI * 440 * samples / rate));
                buffer[offset + i] = (byte) value;
                buffer[offset + i + 1] = (byte) (value >> 8);
            }
            // Sleeps for as long as the buffer would take to play. For example, 3200 bytes at
            // 16000 Hz is 1600 samples, which gives 1600·1000/16000 = 100 ms, so reads arrive at
            // the pace of a real device.
            sleep(size / 2 * 1000L / rate);
            return size;
        }
    }

    /**
     * The phone's media store, as far as the platform calls it: an Intent leaving an app that
     * targets SDK < 30 has a file:// EXTRA_OUTPUT scanned (MediaStore.scanFile) and replaced by
     * the content Uri this gives; the app that answers writes the file through that Uri.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each registered file's Uri number is its position in this list plus one.
         */
        private final List<File> files = new ArrayList<File>();

        public Bundle call(String method, String arg, Bundle extras) {
            files.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
            return out;
        }

        /**
         * Turns the last path segment back into the list index N-1. The mode string, such as "w"
         * or "rw", is parsed by ParcelFileDescriptor.parseMode.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1),
                    ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Returning true marks the provider as loaded.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * query and the other operations below do nothing and return null or 0; only call and
         * openFile are used.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /** Starts the app from its launcher, as the home screen does. */
    public Phone launch() {
        // The launcher Intent from the package manager, started with no caller, so its Screen
        // never delivers a result.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(main, null, -1);
        settle();
        return this;
    }

    /** Starts one of the app's Activities by an explicit Intent, as `am start` would. */
    public Phone start(String className, Map<String, String> extras) {
        // An explicit component in the app's own package; every extra is a String.
        Intent intent = new Intent().setClassName(app, className);
        for (Map.Entry<String, String> e : extras.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        // The current top is the caller, but the request code is -1, so no result comes back.
        startActivity(intent, top(), -1);
        settle();
        return this;
    }

    /**
     * Null before launch. Methods that read top().getWindow() therefore need a launched app.
     */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** What the phone printed since the last call: Intents sent to other apps. */
    public List<String> drainLog() {
        // Copies and then clears, so each logged line is returned by one call only.
        List<String> copy = new ArrayList<String>(out);
        out.clear();
        return copy;
    }

    /**
     * Null again once answer has used it.
     */
    public IntentForResult lastExternalIntent() {
        return lastExternal;
    }

    // ---- time ----

    /** Lets the app settle: the main looper idles, started components start, replies come in. */
    public void settle() {
        // quietSince resets whenever anything moves. The method returns after 400 ms with nothing
        // moving, or silently gives up 20 s after it started.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // Advances the looper by the wall-clock time since the last pass, so posted delays
            // elapse as in real time; the first pass idles for 0 ms.
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
            frame();
            // Busy if step started, finished or opened something, if the looper still has due
            // tasks, or if a worker thread is running a request. step runs first on every pass
            // because of short-circuiting.
            if (step() || !shadowOf(Looper.getMainLooper()).isIdle() || requestsInFlight()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            }
            // 20 ms between passes lets the app's worker threads make progress.
            sleep(20);
        }
    }

    /**
     * The app's requests and uploads run on the platform's AsyncTask pool: busy while one of its
     * threads runs a task, unless it is reading a reply's body as it comes (a file downloading).
     */
    private static boolean requestsInFlight() {
        // Takes a snapshot of every live thread. The platform's AsyncTask pool names its threads
        // "AsyncTask #N".
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("AsyncTask #") && working(thread.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A thread is working when its stack contains FutureTask.run, meaning a task is running rather
     * than the thread waiting for one.
     */
    private static boolean working(StackTraceElement[] stack) {
        boolean task = false;
        for (StackTraceElement frame : stack) {
            // A ContentLengthInputStream.read frame anywhere means a body is streaming in, such as
            // a download. That thread counts as idle, so a long download does not keep settle
            // running to its 20 s limit.
            if (frame.getClassName().endsWith("ContentLengthInputStream") && frame.getMethodName().equals("read")) {
                return false;
            }
            task |= frame.getClassName().equals("java.util.concurrent.FutureTask") && frame.getMethodName().equals("run");
        }
        return task;
    }

    /** Lets ms milliseconds of app time pass, in real time, then settles. */
    public void waitFor(long ms) {
        // Works in slices of at most 50 ms, so 120 ms becomes 50, 50 and 20. Each slice sleeps in
        // real time, then advances the looper and the playing videos by the same amount.
        long left = ms;
        while (left > 0) {
            long slice = Math.min(50, left);
            sleep(slice);
            shadowOf(Looper.getMainLooper()).idleFor(slice, TimeUnit.MILLISECONDS);
            play(slice);
            frame();
            // step's result is ignored here; the final settle waits until things are quiet.
            step();
            left -= slice;
        }
        settle();
    }

    /** The part of drawing a frame that moves scrolling views (pagers) on: each view's computeScroll. */
    private void frame() {
        // Only the top Screen's views are scrolled; windows below it do not move.
        if (top() != null) {
            computeScroll(top().getWindow().getDecorView());
        }
    }

    /**
     * Visits a parent before its children, depth first.
     */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the loops that call this
            // keep going.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts what the app asked to start and closes what it finished; true when anything moved. */
    private boolean step() {
        boolean moved = false;
        IntentForResult next;
        // Drains every Activity start recorded since the last call. Each one uses the current top
        // as its caller, so a chain of starts stacks in order.
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            startActivity(next.intent, top(), next.requestCode);
            moved = true;
        }
        // The shadow's list only grows, so serviceStarts marks how far it has been handled.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        while (serviceStarts < started.size()) {
            startService(started.get(serviceStarts++));
            moved = true;
        }
        // Walks from the top down, so removing index i does not shift the indices still to visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (s.activity.isFinishing() || s.activity.isDestroyed()) {
                finish(i);
                moved = true;
            }
        }
        // media() comes first so it runs on every pass even when moved is already true.
        return media() || moved;
    }

    private void startActivity(Intent intent, Activity from, int requestCode) {
        // Implicit Intents are resolved by the package manager. Only a match in this app's package
        // is run in-process.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                component = new ComponentName(app, info.activityInfo.name);
            }
        }
        // An Intent with no match, or one for another package, starts nothing. It is logged as
        // "intent: ..." and kept for answer.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            lastExternal = new IntentForResult(intent, requestCode);
            lastExternalFrom = from;
            out.add("intent: " + describe(intent));
            return;
        }
        Class<? extends Activity> type;
        try {
            // The class must be loadable and extend Activity; asSubclass throws ClassCastException
            // otherwise.
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no such Activity: " + component.getClassName());
        }
        // The Activity below is paused before the new one is set up and stopped only afterwards,
        // the platform's order. This is skipped if it is already finishing, since finish will
        // destroy it.
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.activity.isFinishing()) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, new Intent(intent).setComponent(component));
        // The request code is kept only when there is a caller Activity to answer.
        stack.add(new Screen(controller, intent, from == null ? -1 : requestCode));
        controller.setup();
        if (below != null && !below.activity.isFinishing()) {
            below.controller.stop();
        }
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit Service Intents and those for other packages are ignored without any log.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return;
        }
        // The first start creates the Service and caches its controller; later starts reuse it.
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
        // The start id is serviceStarts, which step has already incremented, so the first start
        // gets 1 and the second gets 2.
        controller.withIntent(intent).startCommand(0, serviceStarts);
    }

    private void finish(int index) {
        // Removed first, so wasTop compares against the smaller list. With 3 Screens, finishing
        // index 2 leaves a size of 2, so wasTop is true.
        Screen s = stack.remove(index);
        boolean wasTop = index == stack.size();
        // An Activity the app has already destroyed gets no further lifecycle calls.
        if (!s.activity.isDestroyed()) {
            s.controller.pause().stop().destroy();
        }
        if (wasTop && !stack.isEmpty()) {
            Screen back = stack.get(stack.size() - 1);
            // If the Activity beneath is also finishing, it gets no result and no resume; step's
            // downward loop finishes it next.
            if (back.activity.isFinishing()) {
                return;
            }
            // Delivers the finished Activity's result code and data to the one beneath, matched by
            // the original Intent. A Screen that is not on top when it finishes delivers nothing.
            if (s.requestCode >= 0) {
                shadowOf(back.activity).receiveResult(s.intent, shadowOf(s.activity).getResultCode(),
                        shadowOf(s.activity).getResultIntent());
            }
            // Runs onRestart, onStart and onResume on the Activity that is now in front.
            back.controller.restart().resume();
        }
    }

    /** Turns the phone: the top Activity is destroyed and made again from its saved state. */
    public void rotate() {
        // Needs a launched app. recreate destroys the Activity and builds a new one from its saved
        // state, and the new Screen picks up that instance.
        Screen s = stack.remove(stack.size() - 1);
        s.controller.recreate();
        stack.add(new Screen(s.controller, s.intent, s.requestCode));
        settle();
    }

    // ---- input ----

    public void tap(String idOrText) {
        // If find returns null, click throws IllegalArgumentException.
        click(find(idOrText), idOrText);
    }

    /** Taps the view with that id inside row N of a list (rows repeat their ids). */
    public void tapIn(String listId, int position, String id) {
        AdapterView<?> list = list(listId);
        // Child index is the adapter position minus the first visible one, so position 7 with 5
        // first visible gives child 2. A row off screen gives null and the tap fails.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        click(row == null ? null : find(row, id), id);
    }

    /** The Enter key on the view with that id, as the soft keyboard sends it. */
    public void enter(String id) {
        View view = find(id);
        // The down and up events are each sent as a new KeyEvent, as the keyboard does.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    private void click(View view, String what) {
        // Focusing first mirrors a touch in touch mode, so focus listeners run before the click.
        if (view != null && view.isFocusableInTouchMode()) {
            view.requestFocus();
        }
        // Climbs to the nearest clickable ancestor and stops at the window root, whose parent is
        // not a View.
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // a row that takes no clicks itself: the touch is the list's, on that row
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                // The row is clicked through the list's item-click path at the position the list
                // gives for that view.
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        // Null only when nothing was found. A root that is not clickable still gets performClick.
        if (view == null) {
            throw new IllegalArgumentException("nothing shown to tap: " + what);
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
        // Calls the pager by reflection through getCurrentItem and setCurrentItem(int, boolean).
        // "left" moves to current + 1 and anything else to current - 1, passing false as the
        // second argument.
        int current = (Integer) pager.getClass().getMethod("getCurrentItem").invoke(pager);
        pager.getClass().getMethod("setCurrentItem", int.class, boolean.class)
                .invoke(pager, current + ("left".equals(direction) ? 1 : -1), false);
        settle();
    }

    /** Drags a pull-to-refresh list with a finger: down from its top, or up from its end (scrolled there at once
     * first, so the list is at rest), in small steps through "pull" to "release", and lets go. */
    public void pull(String id, String direction) {
        View view = find(id);
        AdapterView<?> list = view == null ? null : firstList(view);
        if (list == null) {
            throw new IllegalArgumentException("no list shown to pull: " + id);
        }
        boolean up = "up".equals(direction);
        if (list instanceof AbsListView) {
            AbsListView scrolled = (AbsListView) list;
            // First scrolls a whole height at a time, at most 100 times, toward the end being
            // pulled from. "up" scrolls toward the bottom (direction 1) and "down" toward the top.
            for (int i = 0; i < 100 && scrolled.canScrollList(up ? 1 : -1); i++) {
                scrolled.scrollListBy(up ? scrolled.getHeight() : -scrolled.getHeight());
            }
            settle();
        }
        // Each step moves height/80 and there are 40 steps, so the finger travels half the view. A
        // height of 800 gives dy 10 and 400 px, starting from the centre.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, dy = (up ? -1 : 1) * view.getHeight() / 80f;
        long t = SystemClock.uptimeMillis();
        // Events are 16 ms apart, like 60 fps frames. The finger lifts 656 ms after going down, at
        // the last position.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 40; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x, y + dy * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * 41, MotionEvent.ACTION_UP, x, y + dy * 40, 0));
        settle();
    }

    public void type(String id, String text) {
        View view = find(id);
        // The instanceof test also rejects a null view.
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
        // A row with its own click listener is clicked directly, as a touch would. A long click
        // calls the list's long-click listener itself. Any other click goes through
        // performItemClick, where row may be null when off screen.
        if (!longClick && row != null && row.hasOnClickListeners()) {
            row.performClick();
        } else if (longClick) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, itemId);
        } else {
            list.performItemClick(row, position, itemId);
        }
        settle();
    }

    /** The back key, pressed and let go, sent to the window in front as the system sends it. */
    public void back() {
        // The target window is chosen once, before the down event, so the up event goes to the
        // same window even if the down closes it. The order is dialog, then topmost popup, then
        // Activity.
        Dialog dialog = dialog();
        List<View> popups = popups();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(key);
            } else if (!popups.isEmpty()) {
                popups.get(0).dispatchKeyEvent(key);
            } else {
                top().dispatchKeyEvent(key);
            }
        }
        settle();
    }

    /** Touches a slider (a seek bar) at that percent of its track and lets go. */
    public void drag(String id, int percent) {
        View bar = find(id);
        if (bar == null) {
            throw new IllegalArgumentException("nothing shown to drag: " + id);
        }
        // x lies on the track between the paddings. With width 300, padding 10 on each side and
        // 50%, x is 10 + 280·0.5 = 150.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up at the same point, 50 ms apart, at the bar's vertical middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        settle();
    }

    /** The device's location fix and the address its geocoder gives for it. */
    public void gps(double lat, double lon, String province, String city, String district) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix is stamped with the current wall-clock time.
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
        // Limited to the app's own package by setPackage, carrying title and content extras.
        Intent intent = new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
                .setPackage(app.getPackageName()).putExtra("title", title).putExtra("content", content);
        app.sendBroadcast(intent);
        settle();
    }

    /** Answers the last Intent sent to another app with RESULT_OK and the given file. */
    public void answer(String path) throws Exception {
        // Always sends a result Intent whose data is the answered Uri.
        answer(path, true);
    }

    /** As answer; without a result Intent, as many camera apps answer once they wrote EXTRA_OUTPUT. */
    public void answer(String path, boolean resultIntent) throws Exception {
        // Throws unless an external Intent is waiting for an answer.
        if (lastExternal == null || lastExternalFrom == null) {
            throw new IllegalStateException("no Intent to answer");
        }
        File file = new File(path).getAbsoluteFile();
        Uri output = lastExternal.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Uri answer = Uri.fromFile(file);
        if (output != null && "file".equals(output.getScheme())) {
            File target = new File(output.getPath());
            // Creates missing parent directories and replaces an existing file.
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            answer = output;
        } else if (output != null) {
            try (OutputStream stream = app.getContentResolver().openOutputStream(output)) {
                Files.copy(file.toPath(), stream);
            }
            answer = output;
        }
        Intent result = resultIntent ? new Intent().setData(answer) : null;
        Activity from = lastExternalFrom;
        IntentForResult sent = lastExternal;
        // Cleared before the reply, so the same Intent can never be answered twice.
        lastExternal = null;
        lastExternalFrom = null;
        // An Activity that is finishing gets no result, but the Intent still counts as answered.
        if (!from.isFinishing()) {
            shadowOf(from).receiveResult(sent.intent, Activity.RESULT_OK, result);
        }
        settle();
    }

    /** Taps the shown notification with that title, as in the notification shade. */
    public void tapNotification(String title) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification n = shown.getNotification();
            // Compares against String.valueOf, so a notification without a title matches "null".
            // Only the first match is used.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                // An auto-cancel notification is removed before its PendingIntent is sent, as the
                // shade does.
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(shown.getTag(), shown.getId());
                }
                n.contentIntent.send();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no notification shown: " + title);
    }

    public void shot(String path) throws Exception {
        View root = top().getWindow().getDecorView();
        // At least 1x1, since createBitmap rejects a zero size before layout. PNG ignores the
        // quality value.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    // ---- reading the screen ----

    public Dialog dialog() {
        // Only the latest dialog is checked, so an older one still showing beneath a dismissed
        // newer one is not seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The shown view with that id name or exact text: the dialog's first, then the screen's. */
    public View find(String idOrText) {
        Dialog dialog = dialog();
        // The search order is dialog, then popups from the top down, then the top Activity; the
        // first match wins. With nothing shown at all, the result is null.
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), idOrText);
        for (View popup : popups()) {
            found = found != null ? found : find(popup, idOrText);
        }
        return found != null || top() == null ? found : find(top().getWindow().getDecorView(), idOrText);
    }

    /** Showing popup windows of the app, topmost first. */
    private List<View> popups() {
        List<View> popups = new ArrayList<View>();
        if (top() != null) {
            ShadowWindowManagerImpl manager = Shadow.extract(top().getWindowManager());
            for (View view : manager.getViews()) {
                // Matched by class-name prefix, which also covers classes nested in PopupWindow.
                // Inserting at 0 puts the most recently added, topmost window first.
                if (view.getClass().getName().startsWith("android.widget.PopupWindow") && visible(view)) {
                    popups.add(0, view);
                }
            }
        }
        return popups;
    }

    /**
     * A view counts only when shown and partly on screen, or when it has zero size, or when it is
     * a WebView.
     */
    private static boolean visible(View view) {
        // A WebView here lays out no content, so it (and a row holding it) may have no size.
        return view.isShown() && (view.getGlobalVisibleRect(new Rect()) || view.getWidth() == 0 || view.getHeight() == 0
                || view instanceof WebView);
    }

    private View find(View view, String idOrText) {
        // A hidden view's whole subtree is skipped.
        if (!visible(view)) {
            return null;
        }
        // Matches either the id's entry name or the exact text. The search is depth-first in child
        // order, so an ancestor or an earlier sibling wins over later views.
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
        // Throws when nothing shown matches or the match holds no AdapterView.
        View view = find(id);
        AdapterView<?> list = view == null ? null : firstList(view);
        if (list == null) {
            throw new IllegalArgumentException("no list shown: " + id);
        }
        return list;
    }

    /**
     * The view itself if it is a list, otherwise the first list found depth-first in child order.
     */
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
        // Ids whose top byte is 0, like those from View.generateViewId, are not resource ids;
        // 0x7f0a0012 >>> 24 gives 0x7f, so it is looked up. A failed lookup also yields null.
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
        // Pending log lines, such as external Intents, come first.
        for (String line : drainLog()) {
            b.append(line).append('\n');
        }
        Activity top = top();
        b.append("== ").append(top == null ? "(no activity)" : top.getClass().getName()).append('\n');
        if (top != null) {
            print(b, top.getWindow().getDecorView(), "  ");
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            // Set.add returns false for a key and post time already printed, so each posting
            // prints once.
            if (notified.add(shown.getKey() + "@" + shown.getPostTime())) {
                Bundle extras = shown.getNotification().extras;
                b.append("notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                        .append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        // The local variable shadows the counter field, hence this.downloads. Each request's Uri
        // is printed once.
        DownloadManager downloads = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        for (; this.downloads < shadowOf(downloads).getRequestCount(); this.downloads++) {
            b.append("download: ").append(shadowOf(shadowOf(downloads).getRequest(this.downloads)).getUri()).append('\n');
        }
        // Prints only when the count has grown, and then only the latest toast's text, even if
        // several were shown.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            b.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (View popup : popups()) {
            b.append("popup:\n");
            print(b, popup, "  ");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            b.append("dialog:\n");
            print(b, dialog.getWindow().getDecorView(), "  ");
        }
        return b.toString();
    }

    private void print(StringBuilder b, View view, String indent) {
        // A hidden view and everything under it are left out.
        if (!visible(view)) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()).trim()
                : view instanceof WebView ? shown((WebView) view) : null;
        boolean list = view instanceof AdapterView;
        // A line is printed only for a view with an id name or non-empty text, such as: title
        // TextView "Hi" [x]. Children are still visited, one level deeper, even when their parent
        // prints nothing.
        if (id != null || (text != null && !text.isEmpty())) {
            b.append(indent).append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
            if (text != null) {
                b.append(" \"").append(text.replace('\n', ' ')).append('"');
            }
            if (view instanceof WebView) {
                b.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
            }
            if (view instanceof Checkable) {
                b.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
            }
            if (view.isSelected()) {
                b.append(" (selected)");
            }
            b.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // A list's children are labelled "row N" with adapter position N = first visible + i.
            int first = list ? ((AdapterView<?>) view).getFirstVisiblePosition() : 0;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (list) {
                    b.append(indent).append("  row ").append(first + i).append(":\n");
                }
                print(b, group.getChildAt(i), indent + (list ? "    " : "  "));
            }
        }
    }

    /** What a WebView was given: the text of its HTML, or its URL. */
    private static String shown(WebView view) {
        ShadowWebView web = shadowOf(view);
        if (web.getLastLoadDataWithBaseURL() != null) {
            // Replaces style blocks (the (?s) flag lets them span lines) and every tag with
            // spaces, then collapses whitespace. "<p>Hi</p>\n<b>there</b>" gives "Hi there".
            return web.getLastLoadDataWithBaseURL().data.replaceAll("(?s)<style.*?</style>|<[^>]+>", " ")
                    .replaceAll("\\s+", " ").trim();
        }
        // Falls back to the last loaded URL, or "null" when there is none.
        return String.valueOf(web.getLastLoadedUrl());
    }

    // ---- the platform's media player, for VideoViews ----

    /** Opens what a shown VideoView was given, as the platform does: reads the MP4's header for
     * its duration, then calls the view's prepared listener (its error listener when that fails). */
    private boolean media() {
        boolean moved = false;
        List<VideoView> videos = new ArrayList<VideoView>();
        // Only VideoViews in the top Screen's window are opened.
        if (top() != null) {
            videos(top().getWindow().getDecorView(), videos);
        }
        for (VideoView video : videos) {
            ShadowVideoView shadow = shadowOf(video);
            String uri = shadow.getVideoURIString();
            // Skips views that have no Uri yet or are already in players.
            if (uri == null || players.containsKey(video)) {
                continue;
            }
            MediaPlayer player = new MediaPlayer();
            players.put(video, player);
            // Opening a video counts as movement, so settle keeps going.
            moved = true;
            int duration = mp4Duration(uri);
            // When no duration can be read, the error listener gets MEDIA_ERROR_UNKNOWN with
            // MEDIA_ERROR_IO. The player stays in players, so the video is not tried again.
            if (duration < 0) {
                if (shadow.getOnErrorListener() != null) {
                    shadow.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
                continue;
            }
            // Registered before prepare so that the media-info provider gives this duration with
            // no preparation delay.
            media.put(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(duration, 0));
            try {
                player.setDataSource(uri);
                player.prepare();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Makes the view's getDuration report the length read from the file.
            shadow.setDuration(duration);
            if (shadow.getOnPreparedListener() != null) {
                shadow.getOnPreparedListener().onPrepared(player);
            }
            // If the prepared listener started the player, the view is started too.
            if (player.isPlaying()) {
                video.start();
            }
        }
        return moved;
    }

    /** Playing videos move on by ms; one at its end stops and tells its completion listener. */
    private void play(long ms) {
        // Iterates over a copy of the entries, so the map can change while listeners run.
        for (Map.Entry<VideoView, MediaPlayer> e : new ArrayList<Map.Entry<VideoView, MediaPlayer>>(players.entrySet())) {
            VideoView video = e.getKey();
            if (video.isAttachedToWindow() && video.isPlaying()) {
                // Clamps to the end. With a duration of 3000, position 2980 and ms 50, at becomes
                // 3000, so the video pauses and its completion listener fires. Detached or paused
                // videos do not move.
                int at = (int) Math.min(video.getDuration(), video.getCurrentPosition() + ms);
                video.seekTo(at);
                if (at == video.getDuration()) {
                    video.pause();
                    if (shadowOf(video).getOnCompletionListener() != null) {
                        shadowOf(video).getOnCompletionListener().onCompletion(e.getValue());
                    }
                }
            }
        }
    }

    private static void videos(View view, List<VideoView> found) {
        if (view instanceof VideoView) {
            found.add((VideoView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                videos(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The duration in ms from an MP4's moov/mvhd box, read from the head of the file; -1 if none. */
    private static int mp4Duration(String uri) {
        try {
            // The cast needs an http or https Uri; any other scheme, or any failure, is caught and
            // returns -1.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            // Asks for the first 64 KiB. If the server sends the whole file, only the first 65536
            // bytes are read anyway.
            connection.setRequestProperty("Range", "bytes=0-65535");
            byte[] head = new byte[65536];
            int n = 0;
            try (InputStream in = connection.getInputStream()) {
                // Reads until the buffer is full or the stream ends.
                for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; n += r) {
                }
            } finally {
                connection.disconnect();
            }
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(head, 0, n);
            int end = n;
            // Walks boxes, each starting with a 4-byte size and a 4-byte type. ByteBuffer reads
            // big-endian, as MP4 stores them.
            while (b.position() + 8 <= end) {
                int at = b.position();
                int size = b.getInt();
                String type = new String(head, at + 4, 4, "ISO-8859-1");
                b.getInt();
                // For moov, the position is already past its 8-byte header, so the walk steps into
                // its children and is bounded by its end.
                if (type.equals("moov")) {
                    end = Math.min(n, at + size);
                } else if (type.equals("mvhd")) {
                    // After the version byte come 3 flag bytes and the creation and modification
                    // times, 16 bytes in version 1 and 8 in version 0, then the timescale and the
                    // duration. Timescale 600 with duration 3000 gives 5000 ms.
                    boolean v1 = b.get() == 1;
                    b.position(b.position() + 3 + (v1 ? 16 : 8));
                    long scale = b.getInt() & 0xffffffffL;
                    long duration = v1 ? b.getLong() : b.getInt() & 0xffffffffL;
                    return (int) (duration * 1000 / scale);
                } else if (size < 8) {
                    return -1;
                } else {
                    // Skips to the next sibling box. A moov beyond the first 64 KiB ends the loop
                    // with -1.
                    b.position(at + size);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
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
