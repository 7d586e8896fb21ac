package de.dorrevia.mtext.workbench.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.eclipse.swt.widgets.Display;

/**
 * This scheduler ensures that tasks which are registered via {@link DelayedExecuteScheduler#add(Object, Runnable, long, boolean)} with the same
 * key are executed once after the specified idle time, no matter how often they are registered. A task registered again with the same key
 * replaces the previously registered one.
 */
public class DelayedExecuteScheduler extends Thread {
    /**
     * Helper class to hold the runnable to execute, the fire time for the next execution and the information whether the runnable has to be
     * executed within the SWT UI thread or not
     */
    private static class RunnableInfo implements Comparable {
        private final Runnable mRunnable;
        private final long mScheduledAt;
        private final boolean mSWTThread;

        public RunnableInfo(Runnable runnable, long fireAt, boolean swtThread) {
            mRunnable = runnable;
            mScheduledAt = fireAt;
            mSWTThread = swtThread;
        }

        @Override
        public int compareTo(Object o) {
            RunnableInfo other = (RunnableInfo) o;
            // Orders by fire time only, the same ordering as ScheduleAtComparator.
            return mScheduledAt < other.mScheduledAt ? -1 : mScheduledAt == other.mScheduledAt ? 0 : 1;
        }

        public Runnable getRunnable() {
            return mRunnable;
        }

        public long getScheduledAt() {
            return mScheduledAt;
        }

        public boolean isSWTThread() {
            return mSWTThread;
        }
    }

    /**
     * Helper class used for sorting runnable schedules
     */
    private static class ScheduleAtComparator implements Comparator<RunnableInfo> {
        @Override
        public int compare(RunnableInfo o1, RunnableInfo o2) {
            return Long.compare(o1.getScheduledAt(), o2.getScheduledAt());
        }
    }

    private boolean mTerminated;
    private long mDelay;
    // time of the latest scheduled task; reset to Long.MAX_VALUE once all refresh tasks have been executed
    private long mLastScheduleAt = 0;
    private final HashMap<Object, RunnableInfo> mRefreshTasks = new HashMap<Object, RunnableInfo>();
    // tasks that are executed once no refresh task is scheduled any more
    private final List<RunnableInfo> mAfterLastTasks = new ArrayList<RunnableInfo>();
    private final Comparator<RunnableInfo> mScheduleAtComparator = new ScheduleAtComparator();
    /**
     * Built during class initialization. The constructor starts the worker thread, so the
     * scheduler runs as soon as this class is loaded.
     */
    private static final DelayedExecuteScheduler INSTANCE = new DelayedExecuteScheduler();

    private DelayedExecuteScheduler() {
        this("DelayedRefreshWorker");
    }

    private DelayedExecuteScheduler(String name) {
        super(name);
        // A daemon thread never keeps the JVM alive. Lowest priority is enough because the worker
        // only posts tasks to UI threads.
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        // Long.MAX_VALUE means nothing is pending, so the first wait lasts until addSchedule
        // notifies.
        mDelay = Long.MAX_VALUE;
        start();
    }

    @Override
    public void run() {
        // terminate() interrupts the wait. The InterruptedException is swallowed and this
        // condition then ends the loop.
        while (!isTerminated()) {
            boolean isEmpty = false;

            synchronized (mRefreshTasks) {
                // Taken before waiting, so after an interrupt this value decides whether the
                // after-last tasks run.
                isEmpty = isEmpty();
                try {
                    do {
                        // wait releases the mRefreshTasks monitor, so addSchedule can register
                        // tasks and notifyAll to wake the worker.
                        mRefreshTasks.wait(mDelay);
                        // keep waiting as long as no refresh task is registered
                    } while (mRefreshTasks.isEmpty());

                    Iterator<Map.Entry<Object, RunnableInfo>> it = mRefreshTasks.entrySet().iterator();
                    ArrayList<RunnableInfo> remove = new ArrayList<RunnableInfo>();
                    // Tasks whose fire time is now or earlier are due; later ones stay in the map.
                    long now = System.currentTimeMillis();

                    while (it.hasNext()) {
                        Map.Entry<Object, RunnableInfo> entry = it.next();
                        RunnableInfo run = entry.getValue();

                        if (now >= run.getScheduledAt()) {
                            remove.add(run);
                            it.remove();
                        }
                    }

                    // sort the remove collection, because the refresh tasks should be called in chronological order (the sort order of the
                    // map can be different)
                    Collections.sort(remove, mScheduleAtComparator);

                    for (int i = 0; i < remove.size(); i++) {
                        RunnableInfo runnableInfo = remove.get(i);
                        // Only posts to the SWT or AWT event queue, so the lock is held just for
                        // posting, not while the task runs.
                        runScheduleTask(runnableInfo);
                    }

                    // no refresh task is left, so reset the last schedule indicator
                    if (mRefreshTasks.isEmpty()) {
                        // Long.MAX_VALUE tells addAfterCurrentLast and addSchedule that there is
                        // no reference time.
                        mLastScheduleAt = Long.MAX_VALUE;
                    }

                    // adapt the wait interval for the next refresh task execution
                    calculateDelay();
                    // Recomputed after dispatch. After-last tasks run only when no refresh task is
                    // left.
                    isEmpty = isEmpty();
                } catch (InterruptedException e) {
                }
            }

            // the after last tasks are executed outside the mRefreshTasks synchronized block, and only if no refresh task is scheduled
            synchronized (mAfterLastTasks) {
                // Run in insertion order, then cleared, so each after-last task is dispatched
                // once.
                if (isEmpty && !mAfterLastTasks.isEmpty()) {
                    for (RunnableInfo runInfo : mAfterLastTasks) {
                        runScheduleTask(runInfo);
                    }
                    mAfterLastTasks.clear();
                }
            }
        }
    }

    /**
     * The SWT path uses Display.asyncExec, the other path uses SwingUtilities.invokeLater. Both
     * return at once.
     */
    private void runScheduleTask(RunnableInfo runnableInfo) {
        if (runnableInfo.isSWTThread()) {
            Display.getDefault().asyncExec(runnableInfo.getRunnable());
        } else {
            SwingUtilities.invokeLater(runnableInfo.getRunnable());
        }
    }

    /**
     * Schedules a refresh task with the specified key, the SWT UI thread will be used for the task execution. The default delay time of
     * <code>300</code> ms is used.
     *
     * @param key
     * @param runnable
     */
    public void add(Object key, Runnable runnable) {
        add(key, runnable, 300, true);
    }

    /**
     * Add the task runnable with the specified key to the scheduler. The SWT UI thread or the Java AWT event dispatch thread can be used to
     * execute the task.
     * 
     * @param key
     * @param runnable
     * @param delay
     * @param swtThread
     *            if <code>true</code>, then the task is executed in the Display.getDefault().asyncExec context, otherwise in the
     *            SwingUtilities.invokeLater context
     */
    public void add(Object key, Runnable runnable, long delay, boolean swtThread) {
        long now = System.currentTimeMillis();
        // Example: now 1000 and delay 300 give a fire time of 1300. Adding again with the same key
        // before then moves the time later, so a burst of adds runs the task once, 300 ms after
        // the last add.
        long scheduleAt = now + delay;
        addSchedule(key, runnable, scheduleAt, swtThread);
    }

    private void addSchedule(Object key, Runnable runnable, long scheduleAt, boolean swtThread) {
        synchronized (mRefreshTasks) {
            RunnableInfo info = new RunnableInfo(runnable, scheduleAt, swtThread);
            // put replaces an earlier task with the same key, including its runnable and thread
            // choice.
            mRefreshTasks.put(key, info);

            // The latest fire time only grows, except after the reset to Long.MAX_VALUE, when any
            // new time replaces it.
            if (mLastScheduleAt == Long.MAX_VALUE || scheduleAt > mLastScheduleAt) {
                mLastScheduleAt = scheduleAt;
            }

            // The worker is woken so it waits again with the new shortest delay.
            calculateDelay();
            mRefreshTasks.notifyAll();
        }
    }

    /**
     * Schedules a task with the <code>delayAfterLast</code> after the currently last scheduled refresh task. If no refresh task is
     * scheduled, the delay is counted from now. A task registered with the same <code>key</code> is replaced.
     * 
     * @param key
     *            Object that identifies the task that should be scheduled.
     * @param runnable
     *            task that should be executed after all other tasks
     * @param delayAfterLast
     *            delay after the current last task
     * @param swtThread
     *            if <code>true</code>, then the task is executed in the Display.getDefault().asyncExec context, otherwise in the
     *            SwingUtilities.invokeLater context
     */
    public void addAfterCurrentLast(Object key, Runnable runnable, long delayAfterLast, boolean swtThread) {
        long lastScheduleAt = mLastScheduleAt;
        if (isEmpty() || lastScheduleAt == Long.MAX_VALUE) {
            add(key, runnable, delayAfterLast, swtThread);
        } else {
            // Example: last fire time 5000 and delayAfterLast 200 give 5200.
            long scheduleAt = lastScheduleAt + delayAfterLast;
            addSchedule(key, runnable, scheduleAt, swtThread);
        }
    }

    /**
     * Schedules a task after all refresh tasks. The runnable is dispatched immediately, if no refresh tasks are scheduled.
     * 
     * @param runnable
     * @param swtThread
     *            if <code>true</code>, then the task is executed in the Display.getDefault().asyncExec context, otherwise in the
     *            SwingUtilities.invokeLater context
     */
    public void addAfterLast(Runnable runnable, boolean swtThread) {
        // The fire time of 0 is unused, because after-last tasks are driven by emptiness, not by
        // time.
        RunnableInfo runnableInfo = new RunnableInfo(runnable, 0, swtThread);
        synchronized (mRefreshTasks) {
            if (isEmpty()) {
                runScheduleTask(runnableInfo);
            } else {
                synchronized (mAfterLastTasks) {
                    Iterator it = mAfterLastTasks.iterator();
                    while (it.hasNext()) {
                        RunnableInfo existsInfo = (RunnableInfo) it.next();
                        // The same runnable instance, compared by identity, is moved to the end, so it
                        // runs once, after the others.
                        if (existsInfo.getRunnable() == runnable) {
                            it.remove();
                            break;
                        }
                    }
                    mAfterLastTasks.add(runnableInfo);
                }
            }
        }
    }

    /**
     * Add the task after all refresh tasks, but not before the given delay has passed.
     * 
     * @param runnable
     * @param delayAfterLast
     * @param swtThread
     *            if <code>true</code>, then the task is executed in the Display.getDefault().asyncExec context, otherwise in the
     *            SwingUtilities.invokeLater context
     */
    public void addAfterLast(Runnable runnable, long delayAfterLast, boolean swtThread) {
        // A fresh no-op runnable is its own key, so it replaces no other task. It keeps the
        // refresh map non-empty for delayAfterLast ms, which holds back the after-last tasks at
        // least that long.
        Runnable emptyRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        add(emptyRunnable, emptyRunnable, delayAfterLast, false);
        addAfterLast(runnable, swtThread);
    }

    /**
     * Delay until the earliest pending fire time, at least 1 ms, or Long.MAX_VALUE with no tasks.
     * Example: tasks due at now+50 and now+300 give 50. An overdue task gives 1, because wait(0)
     * would wait forever and a negative wait throws.
     */
    private void calculateDelay() {
        long delay = Long.MAX_VALUE;
        long lastTouch = System.currentTimeMillis();

        Iterator<RunnableInfo> it = mRefreshTasks.values().iterator();
        while (it.hasNext()) {
            RunnableInfo next = it.next();
            delay = Math.min(delay, next.mScheduledAt - lastTouch);
        }
        if (delay <= 0) delay = 1;

        mDelay = delay;
    }

    public boolean isTerminated() {
        // Guarded by this object's monitor, not by mRefreshTasks, so it can be read while the
        // worker holds the task lock.
        synchronized (this) {
            return mTerminated;
        }
    }

    public void terminate() {
        synchronized (this) {
            mTerminated = true;
            // if the thread is in wait state, the interrupt ends the wait immediately
            interrupt();
        }
    }

    public long getDelay() {
        return mDelay;
    }

    public static DelayedExecuteScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * @return <code>true</code> if no RunnableInfo instance is scheduled for execution, otherwise <code>false</code>
     */
    public boolean isEmpty() {
        return mRefreshTasks.isEmpty();
    }
}
