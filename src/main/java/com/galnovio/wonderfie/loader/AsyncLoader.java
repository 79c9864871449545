/*
 * Runs a subclass's fetch either on the calling thread or on a new thread, then hands the
 * LoadResult to a ResponseCallback. Forced requests keep one PendingTask per request id and cancel
 * any earlier task with the same id. They deliver on the activity's UI thread only while the task
 * is still live and the activity is not finishing. Non-forced requests call fetch and then the
 * callback synchronously.
 */
package com.galnovio.wonderfie.loader;

import android.app.Activity;
import android.util.SparseArray;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;

public abstract class AsyncLoader {
    Activity activity;
    /**
     * Filled by load and emptied on the UI thread after delivery, or when a newer task with the
     * same id replaces an entry.
     */
    SparseArray<PendingTask> pendingTasks = new SparseArray<>();
    private ResponseCallback listener;

    public AsyncLoader(Activity activity) {
        this.activity = activity;
    }

    public final Activity getActivity(){
        return activity;
    }

    public abstract LoadResult fetch(int requestId,LoadRequest request);

    public final void load(int requestId,final LoadRequest request, ResponseCallback listener){
        // The latest listener is kept in a field for the synchronous path. The thread path uses
        // the copy held by its PendingTask, so a later load does not redirect an earlier result.
        this.listener = listener;
        if (request.isForce()){
            // 显示加载进度
            if (request.isShowProgress()) {
                WFApp.getInstance().showProgress(activity, request.getProgressMessage(), request.isProgressCancelable());
            }
            // 取消其他存在的相同请求
            PendingTask other = pendingTasks.get(requestId);
            if (other != null){
                other.cancel();
                pendingTasks.remove(requestId);
            }
            // 运行线程
            final PendingTask task = new PendingTask(requestId,request,listener);
            pendingTasks.put(requestId, task);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final LoadResult result = fetch(task.requestId,task.request);
                    if (activity == null || activity.isFinishing() || task.cancelled){
                        AppLog.info(this.getClass(), "activity is finishing,return");
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because cancel can run between the
                            // background check and the moment this runs.
                            if (task.cancelled) {
                                return;
                            }
                            pendingTasks.remove(task.requestId);
                            if (task.request.isShowProgress()) {
                                WFApp.getInstance().dismissProgress();
                            }
                            // A kicked-out result still dismisses the progress dialog and removes
                            // the task, but it never reaches the listener.
                            if (result != null && result.isKickedOut()) {
                                // 已被登出，不回调
                                return;
                            }
                            if (task.listener != null){
                                task.listener.onResult(result);
                            }
                        }
                    });
                }
            }).start();

        } else {
            LoadResult result = fetch(requestId,request);
            if (this.listener != null){
                this.listener.onResult(result);
            }
        }
    }


    final class PendingTask {
        boolean cancelled = false;
        int requestId;
        LoadRequest request;
        ResponseCallback listener;

        public PendingTask(int requestId, LoadRequest request, ResponseCallback listener) {
            this.requestId = requestId;
            this.request = request;
            this.listener = listener;
        }

        public final void cancel(){
            this.cancelled = true;
            this.listener = null;
        }
    }
}
