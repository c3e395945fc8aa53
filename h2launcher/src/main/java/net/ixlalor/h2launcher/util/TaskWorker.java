/*
 * Runs Runnables one at a time, either on a shared background HandlerThread or on the main thread.
 * Each target has its own DeferredHandler, which keeps tasks in a lock-guarded linked list rather
 * than in the Looper's message queue. A post sends a wake-up only when the list goes from empty to
 * one entry, and each handled task schedules the next, so HIGH tasks jump to the front and a LOW
 * head waits for an idle callback. Tasks carry a tag taken from the caller's hashCode so they can
 * be cancelled, and each run is timed by a Watchdog.
 */
package net.ixlalor.h2launcher.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskWorker {

    private static final String LOG_TAG = TaskWorker.class.getSimpleName();

    /**
     * Tag given to tasks posted without a caller; cancelTask with a caller whose hashCode is 0
     * removes these too.
     */
    public static final int DEFAULT_TASK_TAG = 0;

    private static TaskWorker sInstance;
    /**
     * Both factories name threads "BackgroundTaskWorker #n" with separate counters, so the two
     * executor threads can share a name; only this one lowers the priority to MIN_PRIORITY.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BackgroundTaskWorker #" + mCount.getAndIncrement());
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    };
    private static final ThreadFactory sThreadFactoryNormal = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "BackgroundTaskWorker #" + mCount.getAndIncrement());
        }
    };

    /**
     * Each executor has a single thread, so work submitted to it runs serially in submission
     * order.
     */
    private static final ExecutorService sLowPriorityExecutor = Executors.newSingleThreadExecutor(sThreadFactory);
    private static final ExecutorService sNormalPriorityExecutor = Executors.newSingleThreadExecutor(sThreadFactoryNormal);

    private static final HandlerThread sWorkerThread = new HandlerThread(LOG_TAG);

    static {
        // Started in the static initializer, before any instance exists, because the instance
        // field initializer calls getLooper, which returns null for a thread that has not been
        // started.
        sWorkerThread.start();
    }

    private final DeferredHandler mWorkerHandler = new DeferredHandler(sWorkerThread.getLooper());
    private final DeferredHandler mUIHandler = new DeferredHandler(Looper.getMainLooper());
    /**
     * Set by notifyWorkerThread and consumed by pauseWorkerThread; read and written only while
     * holding the sWorkerThread monitor.
     */
    private boolean mWorkerThreadNotified;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls do not build
     * two instances, each with its own task lists.
     */
    public static synchronized TaskWorker get() {
        if (sInstance == null)
            sInstance = new TaskWorker();
        return sInstance;
    }

    public static ExecutorService getLowPriorityExecutor() {
        return sLowPriorityExecutor;
    }

    public static ExecutorService getNormalPriorityExecutor() {
        return sNormalPriorityExecutor;
    }

    private TaskWorker() {
    }

    public void postAtFrontOfQueue(Runnable runnable) {
        // HIGH is pushed onto the front of the worker list, so it runs before every waiting task,
        // though not before one already running.
        mWorkerHandler.post(new TagRunnable(DEFAULT_TASK_TAG, Priority.HIGH, runnable));
    }

    public void post(Runnable runnable) {
        mWorkerHandler.post(new TagRunnable(DEFAULT_TASK_TAG, Priority.NORMAL, runnable));
    }

    public void post(Object caller, Runnable runnable) {
        // The tag is the caller's hashCode, so two callers with equal hash codes share a tag and
        // cancel each other's tasks.
        mWorkerHandler.post(new TagRunnable(caller.hashCode(), Priority.NORMAL, runnable));
    }

    public void cancelTask(Object caller) {
        // Removes only tasks still waiting in either list; a task already taken out for running is
        // not stopped.
        mWorkerHandler.cancelRunnable(caller.hashCode());
        mUIHandler.cancelRunnable(caller.hashCode());
    }
  
    /**
     * Note: This clears every pending task on both the worker and UI queues,
     * including tasks posted by other callers.
     */
    public void clearPendingTask() {
        Logger.i(LOG_TAG, "clear pending jobs in TaskWorker");
        synchronized (mWorkerHandler.mRunnableQueue) {
            mWorkerHandler.mRunnableQueue.clear();
        }
        synchronized (mUIHandler.mRunnableQueue) {
            mUIHandler.mRunnableQueue.clear();
        }
    }

    public void postUI(Runnable runnable) {
        mUIHandler.post(new TagRunnable(DEFAULT_TASK_TAG, Priority.NORMAL, runnable));
    }

    public void postUI(Object caller, Runnable runnable) {
        mUIHandler.post(new TagRunnable(caller.hashCode(), Priority.NORMAL, runnable));
    }

    public void postUIIdle(Runnable runnable) {
        // LOW tasks are appended like NORMAL ones; they differ only on reaching the head, where
        // they wait for the looper to go idle instead of being sent as a message.
        mUIHandler.post(new TagRunnable(DEFAULT_TASK_TAG, Priority.LOW, runnable));
    }

    public void postUIIdle(Object caller, Runnable runnable) {
        mUIHandler.post(new TagRunnable(caller.hashCode(), Priority.LOW, runnable));
    }

    public int getWorkerThreadId() {
        return sWorkerThread.getThreadId();
    }

    /**
     * Blocks whichever thread calls this until notifyWorkerThread runs, or returns at once if it
     * ran since the last pause. Called from a task on the worker queue, it stalls every later task.
     */
    public void pauseWorkerThread() {
        synchronized (sWorkerThread) {
            try {
                while (!mWorkerThreadNotified) {
                    sWorkerThread.wait();
                }
                // Clearing the flag consumes one notification, so each notifyWorkerThread releases
                // one pause; an interrupt skips this and returns with the flag unchanged.
                mWorkerThreadNotified = false;
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "sWorkerThread is interrupted.");
            }
        }
    }

    public void notifyWorkerThread() {
        synchronized (sWorkerThread) {
            mWorkerThreadNotified = true;
            // notify wakes one waiter, and the flag also covers a notify that arrives before the
            // pause starts.
            sWorkerThread.notify();
        }
    }

    public enum Priority {
        HIGH, NORMAL, LOW
    }

    /**
     * Pairs one Handler with a list of pending tasks; the list holds the order, and a message or
     * idle callback only triggers taking the head.
     */
    private class DeferredHandler {
        private final MessageQueue mMessageQueue;
        private final Impl mHandler;
        private LinkedList<TagRunnable> mRunnableQueue = new LinkedList<TagRunnable>();

        public DeferredHandler(Looper looper) {
            if (Looper.myLooper() == null) {
                // Looper.myQueue needs a looper on the calling thread, so one is prepared when
                // missing; mMessageQueue is therefore the queue of the thread constructing
                // TaskWorker, and LOW idle handlers are added there.
                Looper.prepare();
            }
            mMessageQueue = Looper.myQueue();
            mHandler = new Impl(looper);
        }

        public void post(TagRunnable runnable) {
            synchronized (mRunnableQueue) {
                if (runnable.mPriority == Priority.HIGH) {
                    mRunnableQueue.addFirst(runnable);
                } else {
                    mRunnableQueue.add(runnable);
                }
                // A size of one means the list was empty and nothing is scheduled; otherwise the
                // running or scheduled task schedules the next. Example: posting A then B sends
                // one message for A, and B is scheduled after A runs.
                if (mRunnableQueue.size() == 1) {
                    scheduleNextLocked();
                }
            }
        }

        private void scheduleNextLocked() {
            if (mRunnableQueue.size() > 0) {
                TagRunnable peek = mRunnableQueue.getFirst();
                if (peek.mPriority == Priority.LOW) {
                    mMessageQueue.addIdleHandler(mHandler);
                } else {
                    // handleMessage never checks this what value; any message just means take the
                    // head.
                    mHandler.sendEmptyMessage(20401);
                }
            }
        }

        public void cancelRunnable(long lTag) {
            synchronized (mRunnableQueue) {
                for (Iterator<TagRunnable> iterator = mRunnableQueue.iterator(); iterator.hasNext(); ) {
                    TagRunnable tagRunnable = iterator.next();
                    if (lTag == tagRunnable.mTag) {
                        iterator.remove();
                    }
                }
            }
        }

        private class Impl extends Handler implements MessageQueue.IdleHandler {
            Watchdog mWatchdog = new Watchdog();

            public Impl(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                TagRunnable r;
                synchronized (mRunnableQueue) {
                    // A message can arrive after the list was cleared or cancelled, in which case
                    // nothing runs and nothing is rescheduled.
                    if (mRunnableQueue.size() == 0) {
                        return;
                    }
                    // The task is removed under the lock but run outside it, so other threads can
                    // post or cancel while it runs.
                    r = mRunnableQueue.removeFirst();
                }
                // Passes the call stack recorded at post time, so a slow-task log points at the
                // code that posted the task.
                mWatchdog.startTracing(r.mCallStack);
                r.run();
                mWatchdog.endTracing();
                synchronized (mRunnableQueue) {
                    // Chains to the next task only after this one ends, which keeps tasks on one
                    // handler strictly one at a time.
                    scheduleNextLocked();
                }
            }

            @Override
            public boolean queueIdle() {
                // Runs the head task; returning false unregisters this idle handler until
                // scheduleNextLocked adds it again.
                handleMessage(null);
                return false;
            }
        }

    }

    private class TagRunnable implements Runnable {
        public long mTag;
        public Priority mPriority;
        Runnable mRunnable;
        String mCallStack;

        public TagRunnable(long tag, Priority priority, Runnable r) {
            mTag = tag;
            mPriority = priority;
            mRunnable = r;
            // Captured when the task is created, on the posting thread.
            mCallStack = Logger.getCallStack(Watchdog.CALL_STACK_LEVEL);
        }

        @Override
        public void run() {
            mRunnable.run();
        }

    }
}
