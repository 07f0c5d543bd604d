/*
 * Robolectric tests of the network gate in PbTradeUtils, screen security and window sizing in
 * PbActivityUtils, and the task scheduling of PbFrequencyControlUtils, all run from a
 * PbWebViewActivity built by page(). Scheduled tasks append a label to ran, and the checks rest on
 * which labels appear and in what order. waitFor polls while draining the main looper, so tasks
 * handed to the UI thread get to run. The scheduler is a singleton, so each test uses its own task
 * ids.
 */
package com.galrero.pbmobile.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.PbBaseFragment;
import com.galrero.pbmobile.trade.utils.PbTradeUtils;
import com.galrero.pbmobile.web.PbWebViewActivity;
import com.galrero.uimanager.data.PbGlobalData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The utilities from a page that uses them (the web page, a PbBaseActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PbStartupUtilsTest {

    /**
     * A minimal PbBaseFragment with a bare TextView as its view, used only to switch its shown
     * state.
     */
    public static class ProbeFragment extends PbBaseFragment {
        @Override
        public View initView() {
            // mActivity is the host activity, which the view is built with.
            return new TextView(mActivity);
        }
    }

    /**
     * A synchronized list, because timer threads append to it while the test thread reads it.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void appStarted() {
        PbApplication.APP_STATUS = 1; // as the start page leaves it
    }

    /**
     * Builds the web page with a "url" extra and runs it through setup, which creates, starts and
     * resumes it.
     */
    private static ActivityController<PbWebViewActivity> page() {
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1:1/none");
        return Robolectric.buildActivity(PbWebViewActivity.class, intent).setup();
    }

    /**
     * Returns without asserting, so a condition that is always false turns it into a timed wait
     * that keeps draining the looper.
     */
    private static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end && !done.getAsBoolean()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Wraps the MyTask constructor, which takes an id, a runnable, a delay in milliseconds and a
     * flag.
     */
    private static PbFrequencyControlUtils.MyTask task(int id, Runnable r, int millis, boolean ui) {
        return new PbFrequencyControlUtils.MyTask(id, r, millis, ui);
    }

    @Test
    public void wtRequestHeldBackWhileNetworkDown() {
        page();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // the page's receiver records a lost connection
        shadowOf(cm).setActiveNetworkInfo(null);
        // The broadcast goes to the application, and the page's receiver records the change once
        // the looper is drained.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PbGlobalData.getInstance().getNetWorkStatus());

        // With false, the gate refuses the request without showing any dialog.
        assertFalse(PbTradeUtils.checkNetWorkBeforeWtRequest(false, null));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // With true, the same refusal shows a hint dialog.
        assertFalse(PbTradeUtils.checkNetWorkBeforeWtRequest(true, null));
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals("交易连接断开，请稍后再试!", textOf(hint));

        // connection back
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected wifi network restores the global status, and the gate then lets the request
        // through.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PbGlobalData.getInstance().getNetWorkStatus());
        assertTrue(PbTradeUtils.checkNetWorkBeforeWtRequest(true, null));
    }

    /**
     * Reads the text of the first child of the dialog's content view, which is where the hint text
     * is placed.
     */
    private static String textOf(Dialog dialog) {
        View content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        return ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString();
    }

    @Test
    public void tasksKeptReplacedAndDroppedWithHiddenFragment() throws Exception {
        PbWebViewActivity activity = page().get();
        ProbeFragment fragment = new ProbeFragment();
        // commitNow attaches the fragment synchronously, so it is added before screen security is
        // hooked to it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // the fragment's shown state drives screen security
        PbActivityUtils.screenSecureForFragment(fragment);
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        // Hiding the fragment clears FLAG_SECURE, and showing it sets the flag again.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        activity.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        PbFrequencyControlUtils utils = PbFrequencyControlUtils.getInstance();
        // same id: the first task and its countdown stay
        utils.addTaskAtIntervals(task(7001, () -> ran.add("kept"), 400, true));
        // This second task with id 7001 is ignored, so "dropped" never runs even though its delay
        // is 0.
        utils.addTaskAtIntervals(task(7001, () -> ran.add("dropped"), 0, true));
        // same id with replacement: the new task and its countdown win
        utils.addTaskAndReplaceLastOne(task(7002, () -> ran.add("old"), 5000, false));
        // Replacing 7002 cancels "old" and its 5000 ms countdown, so only "new" runs, after 200
        // ms.
        utils.addTaskAndReplaceLastOne(task(7002, () -> ran.add("new"), 200, false));
        // a task of a fragment that stops being shown never runs
        utils.addSingleTaskInSpecificIntervalWithFragmentLifecycle(task(7003, () -> ran.add("fragment"), 400, true), fragment);
        // Hiding the fragment removes task 7003 before its 400 ms have passed.
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();

        waitFor(3000, () -> ran.contains("kept") && ran.contains("new"));
        // An extra 400 ms in which any late "dropped", "old" or "fragment" run would show up.
        waitFor(400, () -> false);
        // "new" comes before "kept" because 200 ms ends before 400 ms.
        assertEquals(java.util.Arrays.asList("new", "kept"), new ArrayList<>(ran));
    }

    @Test
    public void activityStopClearsSecureFlagAndDropsItsTasks() throws Exception {
        ActivityController<PbWebViewActivity> secured = page();
        PbActivityUtils.screenSecureForActivity(secured.get(), true);
        // The flag is set through the main looper, so it is only visible after draining.
        shadowOf(Looper.getMainLooper()).idle();
        int flags = secured.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        secured.pause().stop();
        // Stopping the activity clears the flag.
        assertEquals(0, secured.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        ActivityController<PbWebViewActivity> other = page();
        PbFrequencyControlUtils.getInstance().addSingleTaskInSpecificIntervalWithActivityLifecycle(
                task(7004, () -> ran.add("activity"), 400, false), other.get());
        shadowOf(Looper.getMainLooper()).idle();
        other.pause().stop();
        // One second is well past the 400 ms delay, so an empty list shows the task was removed
        // and not merely late.
        waitFor(1000, () -> false);
        assertTrue(ran.isEmpty());

        // window sizing against the display width and height
        Dialog dialog = new Dialog(other.get());
        // A ratio of 0.5 makes the width half the display width, by the same integer division the
        // assertion uses.
        PbActivityUtils.setupWindowSize(other.get(), dialog.getWindow(), 0.5f, -1f);
        android.graphics.Point size = new android.graphics.Point();
        ((WindowManager) other.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        assertEquals(size.x / 2, dialog.getWindow().getAttributes().width);
        // The same with the roles swapped: the height becomes half the display height.
        PbActivityUtils.setupWindowSize(other.get(), dialog.getWindow(), -1f, 0.5f);
        assertEquals(size.y / 2, dialog.getWindow().getAttributes().height);
        assertFalse(PbActivityUtils.getHardInfo(other.get()).isEmpty());
        assertTrue(PbActivityUtils.isForeground(other.get()));
    }

    @Test
    public void tasksAddedBeforeTheFirstTickShareOneTimer() throws Exception {
        PbFrequencyControlUtils utils = PbFrequencyControlUtils.getInstance();
        // a timer that has not ticked yet: its thread is busy until both tasks are added
        ReflectionHelpers.<java.util.Timer>getField(utils, "timer").cancel();
        java.util.Timer fresh = new java.util.Timer();
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        fresh.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                try {
                    // Blocks the fresh timer's only thread until the latch is released, so no tick
                    // can happen while the tasks are added.
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            }
        }, 0);
        // Gives the blocking task time to start on the timer thread.
        Thread.sleep(50);
        ReflectionHelpers.setField(utils, "timer", fresh);
        // Zero stands for a scheduler that has not ticked yet.
        ReflectionHelpers.setField(utils, "lastTickTime", 0L);

        utils.addTaskAtIntervals(task(7005, () -> ran.add("first"), 1000, false));
        utils.addTaskAtIntervals(task(7006, () -> ran.add("second"), 1000, false));
        // Releasing the latch frees the timer thread, and the ticks for both tasks begin.
        busy.countDown();
        // one tick every 200 ms: a 1000 ms countdown runs on the 6th tick, not before
        waitFor(700, () -> false);
        assertTrue(ran.isEmpty());
        // Both tasks run on one timer, and both labels arrive within 3 s.
        waitFor(3000, () -> ran.size() == 2);
        assertEquals(2, ran.size());
    }
}
