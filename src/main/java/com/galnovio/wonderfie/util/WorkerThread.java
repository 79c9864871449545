/*
 * A named background thread repeatedly calls a target method with message maps, plus a registry of
 * such threads. The static getInstance() object serves only as the registry: getOrCreateWorker
 * finds or creates workers in its name-to-worker map, and terminate removes them. Producers call
 * enqueue, which adds a message under queueLock and signals; the run loop checks the network,
 * storage, wifi and pause conditions, drains messages into the target, then waits on
 * signalCondition for an interval or a signal. setTarget and the require methods must be called
 * before startWorker. pause, resumeWorker, wake and terminate set a flag and then call
 * notifyWorker.
 */
package com.galnovio.wonderfie.util;

import android.text.TextUtils;

import com.galnovio.wonderfie.account.NetworkMonitor;
import com.galnovio.wonderfie.log.AppLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class WorkerThread extends Thread {

    private Task task;

    private boolean stopped=false;
    final Lock signalLock = new ReentrantLock();
    final Lock queueLock = new ReentrantLock();
    final Condition signalCondition = signalLock.newCondition();
    /**
     * Read only by the worker thread; it is refilled in bulk from inputQueue once it becomes
     * empty.
     */
    final Vector<Map<String, Object>> readyQueue = new Vector<Map<String, Object>>();
    /**
     * Producers append here under queueLock, so enqueue never touches the list the worker is
     * reading.
     */
    Vector<Map<String, Object>> inputQueue = new Vector<Map<String, Object>>();
    Object target;
    Method targetMethod;
    String methodName;
    MessageHandler listener;
    Map<String, Object> params;
    boolean paused = false;
    int intervalMinutes;
    int intervalSeconds;
    boolean finishRequested = false;
    boolean requiresNetwork;
    boolean requiresWifi;
    boolean requiresSdcard;
    private boolean wakeRequested = false;
    /**
     * Set by notifyWorker and enqueue, and cleared at the start of each cycle, so a signal sent
     * while the worker is busy still skips its next indefinite wait.
     */
    private volatile boolean signalPending = false;
    private static WorkerThread instance;
    /**
     * Used only on the singleton returned by getInstance(); each worker's own map stays empty.
     */
    private Map<String, WorkerThread> workers = new HashMap<String, WorkerThread>();
    private String threadName;

    public final void requestFinish() {
        this.finishRequested = true;
    }

    public final void setCompletionListener(
            MessageHandler l) {
        listener = l;
    }

    public static synchronized WorkerThread getInstance() {
        // The singleton is created lazily and is never started, so it serves only as the registry.
        if (instance == null) {
            instance = new WorkerThread();
        }
        return instance;
    }

    public static WorkerThread getOrCreateWorker(String threadName) {
        if (TextUtils.isEmpty(threadName)) {
            // An empty or null name gets a random suffix from 0 to 9999, for example
            // "work_null_1234" or "work__1234", so two such calls may create separate workers or,
            // by chance, share one.
            threadName = "work_" + threadName + "_" + (int) (Math.random() * 10000);
        }
        return getInstance().findOrCreateWorker(threadName);
    }

    public static void notifyAllWorkers() {
        WorkerThread thread = getInstance();
        if (thread.workers == null) {
            thread.workers = new HashMap<String, WorkerThread>();
        }
        synchronized (thread.workers) {
            for ( WorkerThread w : thread.workers.values()) {
                AppLog.info(thread.getClass(), "notify thread:" + w.threadName);
                w.notifyWorker();
            }
        }
    }

    public final void wakeAllWorkers() {
        if (workers == null) {
            workers = new HashMap<String, WorkerThread>();
        }
        synchronized (workers) {
            for ( WorkerThread w : workers.values()) {
                w.wake();
            }
        }
    }

    public final void resumeAllWorkers() {
        if (workers == null) {
            workers = new HashMap<String, WorkerThread>();
        }
        synchronized (workers) {
            for (WorkerThread w : workers.values()) {
                w.resumeWorker();
            }
        }
    }

    private WorkerThread findOrCreateWorker(String name) {
        if (workers == null) {
            workers = new HashMap<String, WorkerThread>();
        }
        synchronized (workers) {
            // Reusing a name returns the existing worker, whose target and settings are kept.
            WorkerThread w = workers.get(name);
            if (w == null) {
                w = new WorkerThread();
                // A fresh worker gets an empty params map, so with nothing queued the target is
                // still called once per cycle with that map.
                w.params = new HashMap<String, Object>();
                w.threadName = name;
                workers.put(name, w);

            }
            return w;
        }
    }

    public final void setTarget(Object target, String methodName) {
        this.target = target;
        this.methodName = methodName;
        // The method is looked up by name with two Map parameter types; run() invokes
        // targetMethod, so this must be set before startWorker.
        this.targetMethod = CommonUtils.findMethod(this.target.getClass(),
                methodName, Map.class, Map.class);
    }

    public final void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public final void setIntervalMinutes(int min) {
        this.intervalMinutes = min;
        // Seconds are derived only while still zero: setIntervalMinutes(5) sets 300, and a later
        // setIntervalMinutes(10) keeps 300.
        if (intervalSeconds == 0) {
            intervalSeconds = intervalMinutes * 60;
        }
    }

    public final void requireNetwork() {
        this.requiresNetwork = true;
    }

    public final void requireWifi() {
        this.requiresWifi = true;
    }

    public final void requireSdcard() {
        this.requiresSdcard = true;
    }

    public final void terminate(boolean clearQueue) {
        if (clearQueue) {
            // Setting paused makes the final cycle skip the message loop, so queued messages are
            // not processed.
            this.paused = true;
        }
        // The loop sees stopped only after the current cycle and its wait end, and it then exits
        // without calling the listener.
        stopped=true;
        this.notifyWorker();
        // Remove from instance
        WorkerThread manager = getInstance();
        String name = this.threadName;
        if (manager.workers == null) {
            manager.workers = new HashMap<String, WorkerThread>();
        }
        synchronized (manager.workers) {
            manager.workers.remove(name);
        }
    }

    public final void pause() {
        paused = true;
        this.notifyWorker();
    }

    public final void resumeWorker() {
        paused = false;
        this.notifyWorker();
    }

    public final void wake() {
        wakeRequested = true;
        this.notifyWorker();
    }

    @Override
    public final void run() {
        while(!stopped){
            boolean wait = false;
            // signalLock stays held for the whole cycle, including target calls, and is released
            // only while awaiting or at the end of the cycle.
            signalLock.lock();
            signalPending = false;
            if (this.requiresNetwork) {
                if (!DeviceInfo.isNetworkConnected()) {
                    AppLog.warn(this.getClass(), "network not available, wait ");
                    wait = true;
                }
            }
            if (this.requiresSdcard) {
                if (!DeviceInfo.isExternalStorageMounted()) {
                    AppLog.warn(this.getClass(), "sdcard not available, wait ");
                    wait = true;
                }
            }
            if (requiresWifi) {
                NetworkMonitor.getInstance();
                if (!NetworkMonitor.isWifiConnected()) {
                    AppLog.warn(this.getClass(), "wifi not available, wait ");
                    wait = true;
                }
            }
            if (paused) {
                wait = true;
            }
            if (!wait) {
                Map<String, Object> msg = this.dequeue();
                // With no queued message, the params map stands in, so an idle worker with params
                // still calls the target every cycle.
                if (msg == null && this.params != null) {
                    msg = this.params;
                }
                while (msg != null) {
                    if (task == null) {
                        CommonUtils.invokeMethod(targetMethod, target, null, msg);
                    }
                    // A pause or wake stops the batch early, and any messages left in readyQueue
                    // wait for the next cycle.
                    if (paused||wakeRequested) {
                        break;
                    }
                    msg = this.dequeue();
                }
            }
            // The worker finishes only after requestFinish, on a cycle that is neither paused nor
            // woken; it then calls the listener with null and exits.
            if (wakeRequested || paused || !this.finishRequested) {
                wakeRequested = false;
                if (this.intervalSeconds == 0) {
                    this.intervalSeconds = intervalMinutes * 60;
                }
                int wt;
                // Example: setIntervalMinutes(5) gives intervalSeconds 300, so the worker waits
                // 300 seconds in the background and 5 seconds in the foreground, because wt is
                // passed as seconds either way.
                if (!DeviceInfo.isAppInForeground()) {
                    wt = this.intervalSeconds;
                } else {
                    wt = this.intervalMinutes;
                }

                try {
                    // A wait of 0 blocks until a signal arrives, with no timeout. A signal skipped
                    // while this cycle ran skips that wait, so its flags are read again at once.
                    if (wt == 0) {
                        if (!signalPending) {
                            signalCondition.await();
                        }
                    }
                    else {
                        signalCondition.await(wt,java.util.concurrent.TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    AppLog.warn(this.getClass(), "InterruptedException");
                }
                signalLock.unlock();
            }
            else{
                if (this.listener != null) {
                    this.listener.handle(null);
                }
                signalLock.unlock();
                break;
            }
        }
    }
    public interface Task {
    }

    public final void notifyWorker() {
        try {
            // The worker holds signalLock except while awaiting, so this signal only takes effect
            // while it waits. Otherwise it is skipped, and signalPending makes the worker skip its
            // next wait.
            signalPending = true;
            if (signalLock.tryLock(50, TimeUnit.MICROSECONDS)){
                try {
                    AppLog.warn(this.getClass(), "notify");
                    signalCondition.signal();
                } catch (Exception e) {
                    AppLog.warn(this.getClass(), "InterruptedException");
                    return;
                } finally {
                    AppLog.warn(this.getClass(), "notifyMsg unlock");
                    signalLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if both queues are empty, and also when readyQueue is empty and queueLock
     * cannot be taken within 50 microseconds; the message is then picked up on a later call.
     */
    private Map<String, Object> dequeue() {
        Map<String, Object> msg = null;
        if (readyQueue.size() == 0) {
            try {
                if (queueLock.tryLock(50, TimeUnit.MICROSECONDS)) {
                    try {
                        readyQueue.addAll(inputQueue);
                        inputQueue.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        queueLock.unlock();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (readyQueue.size() != 0) {
            // Messages come out in the order they were added, because inputQueue is copied in
            // whole and read from the front.
            msg = readyQueue.firstElement();
            if (msg != null) {
                try {
                    readyQueue.remove(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return msg;
    }

    public final void enqueue(Map<String, Object> msg) {
        try {
            // The message is added under queueLock.
            queueLock.lock();
            try {
                inputQueue.add(msg);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                queueLock.unlock();
            }
            signalPending = true;
            // The same short tryLock as notifyWorker: while the worker is busy the signal is
            // dropped, and signalPending stands in for it.
            if (signalLock.tryLock(50, TimeUnit.MICROSECONDS)){
                try {
                    AppLog.warn(this.getClass(), "notify");
                    signalCondition.signal();
                } catch (Exception e) {
                    AppLog.warn(this.getClass(), "InterruptedException");
                    return;
                } finally {
                    AppLog.warn(this.getClass(), "notifyMsg unlock");
                    signalLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final void startWorker() {
        // A thread that has already run and ended is not alive, so start() throws
        // IllegalThreadStateException, which is caught and printed here.
        if (!this.isAlive()) {
            AppLog.warn(this.getClass(), "worker thread start");
            try {
                this.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppLog.warn(this.getClass(), "worker thread already start");
        }
    }

}
