/*
 * Runs delayed tasks off one shared countdown. A single Timer ticks every INTERVAL ms, and each
 * tick lowers the remaining time of every pending task, then removes and submits to a fixed thread
 * pool each task that has reached zero, optionally posting it to the current activity's UI thread.
 * Tasks are keyed by taskId in a concurrent map. An owner activity or fragment gets its tasks
 * dropped when its lifecycle ends. Adding a task schedules the timer only if no tick or scheduling
 * has happened in the last second, and a placeholder keyed Integer.MAX_VALUE fills the map
 * whenever it empties.
 */
package com.galrero.pbmobile.utils;

import android.app.Activity;
import android.app.FragmentManager;

import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.PbBaseFragment;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 基于200ms定时器的延时任务调度工具；任务倒计时结束后提交到线程池执行。
 */
public class PbFrequencyControlUtils {
    /**
     * Eagerly created singleton. The constructor creates the Timer and the thread pool.
     */
    private static final PbFrequencyControlUtils instance = new PbFrequencyControlUtils();

    private PbFrequencyControlUtils() {
        timer = new Timer();

        // Pool size is the processor count plus one, e.g. 9 threads on an 8-core device. The field
        // is final, so a pool recreated after shutdown gets the same size.
        CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;
        executor = Executors.newFixedThreadPool(CORE_POOL_SIZE);
    }

    public static PbFrequencyControlUtils getInstance() {
        return instance;
    }



    /**
     * Written by callers and iterated by the timer thread. The concurrent map lets both happen
     * without ConcurrentModificationException, and ticks see a weakly consistent view.
     */
    private ConcurrentHashMap<Integer, MyTask> taskMap = new ConcurrentHashMap<>();

    /**
     * Replaced by a new Timer when scheduling throws IllegalStateException, which Timer does once
     * it has been cancelled.
     */
    private Timer timer;

    /**
     * Tick period, and the amount taken from each task per tick. On a fresh timer, a task with
     * remainingMillis 500 goes 300, 100, -100 and is submitted on the fourth tick, about 600 ms
     * in.
     */
    public static final int INTERVAL = 200;

    /**
     * Time of the last tick, or of the last scheduling. startTimer reads it to decide whether the
     * timer is still running.
     */
    private volatile long lastTickTime;

    /**
     * Countdown given to the idle placeholder: 20 000 ms, which is 100 ticks.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int idleTimeout = 20 * 1000;

    /**
     * 线程池大小：CPU核数+1
     */
    public final int CORE_POOL_SIZE;
    /**
     * 向线程池提交任务，用于执行具体的任务；
     */
    private ExecutorService executor;

    private boolean tickRunning = false;


    /**
     * remainingMillis is changed by the timer thread on every tick. owner links the task to the
     * activity or fragment whose lifecycle end removes it.
     */
    public static class MyTask {
        /**
         * 待执行的定时事件
         */
        public Runnable task;
        /**
         * 剩余延时（毫秒）
         */
        int remainingMillis;
        /**
         * 任务标识，作为map的key
         */
        public int taskId;
        /**
         * 任务所属的activity 或 fragment，其生命周期结束时移除对应任务
         */
        Object owner;
        /**
         * 默认在主线程执行任务
         */
        boolean runOnUiThread = true;

        public MyTask(int taskId, Runnable task, int remainingMillis) {
            this.taskId = taskId;
            this.task = task;
            this.remainingMillis = remainingMillis;
        }

        public MyTask(int taskId, Runnable task, int remainingMillis, boolean runOnUiThread) {
            this.taskId = taskId;
            this.task = task;
            this.remainingMillis = remainingMillis;
            this.runOnUiThread = runOnUiThread;
        }
    }

    /**********************************************************************************************/
    /************************************       外部调用方法    ************************************
     ***********************************************************************************************/

    /**
     * 添加任务；若已存在相同taskId的任务，则保留原任务
     */
    public void addTaskAtIntervals(MyTask task) {
        // An existing entry keeps the earlier task and its countdown. The newly passed task is
        // dropped.
        taskMap.putIfAbsent(task.taskId, task);

        // Called on every add, but it schedules nothing if the timer ticked within the last
        // second.
        startTimer();
    }

    /**
     * 添加任务，相同taskId时，直接替换
     */
    public void addTaskAndReplaceLastOne(MyTask task) {
        // Replaces any task under the same id, so the countdown restarts from the new task's
        // remainingMillis.
        taskMap.put(task.taskId, task);

        startTimer();
    }


    /**
     * 启动时钟任务
     */
    private synchronized void startTimer() {
        // A tick or a scheduling within the last second means the timer is alive, so nothing new
        // is scheduled. lastTickTime starts at 0, so the first call always schedules.
        if (System.currentTimeMillis() - lastTickTime > 1000) {
            // Stamped before scheduling, so an add that arrives before the first tick does not
            // schedule a second timer task.
            lastTickTime = System.currentTimeMillis();
            try {
                // No initial delay and a period of INTERVAL. scheduleAtFixedRate runs missed ticks
                // in a burst after a stall.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            runDueTasks();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, INTERVAL);
            } catch (IllegalStateException e) {
                // Same tick task, scheduled on a fresh Timer after the old one refused it.
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            runDueTasks();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, INTERVAL);
            }
        }
    }

    /**
     * 针对fragment指定间隔的单任务定时器，伴随fragment的生命周期
     */
    public void addSingleTaskInSpecificIntervalWithFragmentLifecycle(MyTask task, PbBaseFragment fragment) {
        task.owner = fragment;
        // The removal listener is registered only when the fragment does not already report this
        // scheduler as its listener owner, so repeated adds do not stack listeners. Hiding the
        // fragment drops all of its tasks. A null fragment leaves the task without an owner.
        if (null != fragment && this != fragment.getOwnerOfListenerObj()) {
            fragment.setLifeChangedListenner((isShown) -> {if (!isShown) removeTasksOwnedBy(fragment);}, this);
        }
        addTaskAtIntervals(task);
    }

    /**
     * 针对activity指定间隔的单任务定时器，设置@link PbLifecycleFragment 添加到Activity中，获取到生命周期回调
     */
    public void addSingleTaskInSpecificIntervalWithActivityLifecycle(MyTask task, Activity activity) {
        task.owner = activity;
        if (null != activity) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            // A fragment tagged "empty" is added only if none is found. When one already exists,
            // which can include one added by the other helpers that use this tag, no stop listener
            // is attached for this activity.
            if (null == fragmentManager.findFragmentByTag("empty")) {
                PbLifecycleFragment fragment = new PbLifecycleFragment();
                fragmentManager.beginTransaction().add(fragment, "empty").commit();
                fragment.setActivityLifeChangedListener(new PbInterfaceActivityLifeChanged() {
                    @Override
                    public void onActivityResume(Activity activity) {
                    }

                    @Override
                    public void onActivityStop(Activity activity) {
                        // Stopping drops all of this activity's tasks, including those not yet
                        // due.
                        removeTasksOwnedBy(activity);
                    }
                });
            }

        }
        addTaskAtIntervals(task);
    }




    /**
     * 移除属于指定owner的所有任务
     */
    private void removeTasksOwnedBy(Object owner) {
        // Removing entries while iterating is allowed on a ConcurrentHashMap. Owners are compared
        // by identity, so only tasks added with this exact object are removed.
        for (Map.Entry<Integer, MyTask> entry : taskMap.entrySet()) {
            MyTask pending = entry.getValue();

            // 只移除属于该owner的任务
            if (null == pending || null == pending.owner || pending.owner != owner) {
                continue;
            }
            taskMap.remove(entry.getKey());
        }
    }


    /**********************************************************************************************/
    /*************************************       具体实现    ************************************
     ***********************************************************************************************/

    /**
     * 每个时钟周期调用：到期的任务移出并提交执行，未到期的任务剩余时间减去INTERVAL；
     * 无任务时放入一个不执行的占位任务
     */
    private void runDueTasks() {
        // Lets startTimer see the timer as alive.
        lastTickTime = System.currentTimeMillis();

        // A shut-down pool is replaced by a new one of the same size before any submission.
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newFixedThreadPool(CORE_POOL_SIZE);
        }

        tickRunning = true;

        for (Map.Entry<Integer, MyTask> entry : taskMap.entrySet()) {
            MyTask pending = entry.getValue();

            // 允许子map中的每一个数据自主进行间隔间不断减去200
            if (pending.remainingMillis <= 0) {
                // Once the placeholder's countdown ends, it is neither run nor removed. It stays
                // in the map and is skipped on every later tick.
                if (pending.taskId == Integer.MAX_VALUE) {
                    continue;
                }

                // Removed before submission. Ticks run one after another on the Timer thread, so
                // the next tick cannot submit the task again.
                taskMap.remove(entry.getKey());

                if (null != pending.task) {
                    if (pending.runOnUiThread) {
                        // The current activity is read when the task falls due. If there is none,
                        // a UI task runs directly on a pool thread.
                        Activity activity = PbActivityStack.getInstance().currentActivity();
                        if (null != activity) {
                            // The pool thread only posts the runnable. The task itself runs on the
                            // activity's main thread.
                            executor.submit(() -> activity.runOnUiThread(pending.task));
                        } else {
                            executor.submit(pending.task);
                        }
                    } else {
                        executor.submit(pending.task);
                    }
                }
            } else {
                // A task not yet due loses INTERVAL per tick and can go below zero. It is
                // submitted on the tick after it reaches zero or less.
                pending.remainingMillis -= INTERVAL;
            }
        }

        // An empty map gets the placeholder with idleTimeout as its countdown.
        if (taskMap.size() == 0)
            taskMap.put(Integer.MAX_VALUE,
                    new MyTask(Integer.MAX_VALUE, null, idleTimeout));
    }
}
