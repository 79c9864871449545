/*
 * Uploads local books as server albums through two WorkerThread queues, both targeting
 * CallBack_book_upload. startUploadAll rebuilds the background queue from BookDao's unsynced books
 * when sync is enabled and a member is logged in. uploadBook puts one book with a UI callback on a
 * separate notification queue and stops the background queue until that worker completes and calls
 * startUploadAll. Each callback wraps its book in an UploadTask, held in currentUpload under
 * uploadLock, so cancelBookUpload, pauseUploadQueue and cancelAllUploads can reach it. An
 * UploadTask sends a manifest of pages and attachments, saves the album number, then uploads the
 * files the response lists, reporting through a MessageHandler or toasts.
 */
package com.galnovio.wonderfie.book.store;

import android.content.ContentValues;
import android.os.Message;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.book.cache.AttachmentCache;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.api.AlbumManager;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookUploadManager {

    /**
     * Only startUploadAll takes this lock.
     */
    private Object lock = new Object();
    /**
     * Created on the first getInstance call.
     */
    private static BookUploadManager instance = null;

    public static BookUploadManager getInstance() {
        if (instance == null) {
            instance = new BookUploadManager();
        }
        return instance;
    }

    private BookUploadManager() {

    }

    /**
     * Uploads one book. cancel sets cancelled, which upload, handleResponse and reportResult check
     * between steps, and also calls the uploader's cancelRequest.
     */
    final class UploadTask {
        /**
         * For each page image, in page order, its parent directory with a trailing slash:
         * a/b/p1.jpg gives "a/b/". handleResponse joins entry i with the i-th name in the
         * response's files list.
         */
        List<String> imagePaths = new ArrayList<String>();
        AlbumManager uploader = new AlbumManager();

        private MyBook book;
        private MessageHandler callback;
        private boolean cancelled = false;
        /**
         * Percentage from 0 to 100, sent as arg1 in callback messages.
         */
        private float progress = 0F;

        public UploadTask(MyBook book, MessageHandler callback) {
            this.book = book;
            this.callback = callback;
        }

        public void setCallback(MessageHandler callback) {
            this.callback = callback;
        }

        public MyBook getBook() {
            return book;
        }

        public void cancel() {
            cancelled = true;
            uploader.cancelRequest();
        }

        /**
         * Builds imgArr with one {fname, fsize} per page, where fsize is File.length, which is 0
         * for a missing file. Builds attachArrs for image-layer attachments. Then it calls
         * addAlbum when the reloaded book has no album number, or updateAlbumDetails otherwise.
         * That call repeats while the result is null or successful, up to 3 times, and stops at
         * the first other result, which goes to handleResponse. Any exception ends the task with
         * only a stack trace.
         */
        public void upload() {
            try {
                JSONArray imgJa = book.getPages();
                int count = imgJa.length();
                final JSONArray imgArr = new JSONArray();
                for (int i = 0; i < count; i++) {
                    String imageFile = imgJa.getString(i);
                    File f = new File(imageFile);
                    imagePaths.add(f.getParentFile().getPath() + "/");
                    JSONObject obj = new JSONObject();
                    obj.put("fname", f.getName());
                    obj.put("fsize", f.length());
                    imgArr.put(obj);
                }
                AppLog.info(getClass(),
                        "img_req:" + imgArr);
                // get Json tags for applicable attach
                final JSONArray attachArrs = new JSONArray();
                // The layers value is a JSON object whose keys are pages and whose values are layer
                // arrays. Only "image" layers add an entry, named by the attach URL and sized from
                // the locally cached file.
                String content = book.getLayers();
                try {
                    JSONObject contentJson = new JSONObject(content);
                    Iterator<String> pages = contentJson.keys();
                    while (pages.hasNext()) {
                        String key = pages.next();
                        List<MagDetailLayer> layers = MagDetailLayer.fromJsonArray(contentJson.getJSONArray(key));
                        for (MagDetailLayer layer : layers) {
                            if ("image".equals(layer.getType())) {

                                LayerExtraImage extra = LayerExtraImage.fromJson(layer.getExtra());
                                String url = extra.getAttach();
                                String attachPath = AttachmentCache.getInstance().resolveAttachmentFile(url);
                                File attachFile = new File(attachPath);
                                JSONObject obj = new JSONObject();
                                obj.put("fname", extra.getAttach());
                                obj.put("fsize", attachFile.length());
                                attachArrs.put(obj);
                            }
                        }
                    }
                } catch (Exception ignore) {
                }

                AppLog.info(getClass(),
                        "attach_req:" + attachArrs);

                if (cancelled) {
                    return;
                }

                BookDao bookDao = new BookDao();
                int count1 = 0;
                LoadResult result = null;
                do {
                    if (cancelled) {
                        return;
                    }
                    // Reloaded on each pass, so an album number saved by an earlier run selects
                    // updateAlbumDetails.
                    book = bookDao.getBookById(book.getId());
                    // An empty album number means the album has no server number yet.
                    if (TextUtils.isEmpty(book.getAlbumNbr())) {
                        result = uploader.addAlbum(book.getTitle(),
                                book.getShareUrl(),
                                book.getConfig(),
                                content,
                                book.isAllowDownload(),
                                imgArr,
                                attachArrs);
                    } else {
                        result = uploader.updateAlbumDetails(
                                book.getTitle(),
                                book.getShareUrl(),
                                content,
                                imgArr,
                                attachArrs,
                                book.getAlbumNbr(),
                                book.isAllowDownload());
                    }
                    if (result == null || result.isSuccess()) {
                        count1++;
                    } else {
                        break;
                    }
                } while (count1 != 3);
                handleResponse(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A null or successful result is reported as it is, and nothing else happens. Otherwise
         * the result's data is the JSON this method works from: its nbr is saved and the cover
         * upload starts. Then stat 1 sets progress to 100, reports, and applies the response
         * through handleUploadResult. Stat 0 uploads the listed files and then the attachments.
         * Any other stat stops after the cover upload.
         */
        private void handleResponse(LoadResult result) {
            try {
                if (result == null || result.isSuccess()) {
                    reportResult(result);
                    return;
                }
                JSONObject rep = (JSONObject) result.getData();
                AppLog.warn(getClass(), rep.toString());
                // The number is stored as book_nbr and as albumNbr before any file upload, so a
                // later run takes the update path.
                String bookCover = CommonUtils.optString(rep, "nbr", "");
                {
                    new BookDao();
                    MyBook book = this.book;
                    try {
                        ContentValues values = new ContentValues();
                        values.put("book_nbr", bookCover);
                        // The where clause is built from the numeric book id, so only this book's
                        // row in book_mstr changes.
                        BookDao.update2("book_mstr", values, "book_seq=" + book.getId(), null);
                        book.setAlbumNbr(bookCover);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                DatabaseHelper.releaseMemory();
                uploader.uploadCoverAsync(book);

                int op = CommonUtils.optInt(rep, "stat", 0);
                if (op == 1) {
                    progress = 100F;
                    reportResult(result);
                    uploader.handleUploadResult(this.book, (JSONObject) result.getData());
                } else if (op == 0) {
                    // files and attachments to upload
                    JSONArray filesArr = rep.has("files") ? rep.getJSONArray("files") : null;
                    JSONArray attachArr = rep.has("attach") ? rep.getJSONArray("attach") : null;
                    // start uploading
                    int fs = filesArr != null ? filesArr.length() : 0;
                    int as = attachArr != null ? attachArr.length() : 0;
                    int size = fs + as;
                    if (size > 0) {
                        float increment = 100f / size;
                        for (int i = 0; i < size; i++) {
                            if (cancelled) {
                                return;
                            }
                            // try 3 times when failed
                            LoadResult loadResult = null;
                            int count = 0;
                            // Same shape as the album call loop: it repeats while the result is
                            // null or successful, at most 3 passes, and breaks at the first other
                            // result.
                            do {
                                if (cancelled) {
                                    return;
                                }
                                if (i < fs) {
                                    // A file index past imagePaths or a name that is not a bare
                                    // file name uploads nothing and leaves loadResult null.
                                    if (filesArr != null && i < imagePaths.size()) {
                                        String fileName = filesArr.getString(i);
                                        if (isPlainFileName(fileName)) {
                                            String imgFile = imagePaths.get(i) + fileName;
                                            loadResult = uploader.uploadContent(imgFile, bookCover);
                                        }
                                    }
                                } else {
                                    if (attachArr != null) {
                                        String url = attachArr.getString(i - fs);
                                        // Attachments are uploaded from their cached copy; when
                                        // that file is absent, loadResult stays null.
                                        String aesPath = AttachmentCache.getInstance().resolveAttachmentFile(url);
                                        AppLog.warn(getClass(), aesPath);
                                         File f = new File(aesPath);
                                         if(f.isFile()) {
                                            loadResult = uploader.uploadAttach(aesPath, bookCover);
                                         }

                                    }
                                }
                                if (loadResult == null || loadResult.isSuccess()) {
                                    count++;
                                } else {
                                    break;
                                }
                            } while (count != 3);

                            if (loadResult != null && !loadResult.isSuccess()) {
                                // uploaded, advance progress
                                if (i == size - 1) {
                                    progress = 100F;
                                } else {
                                    progress += increment;
                                }
                                if (progress == 100F) {
                                    finishUpload(loadResult, bookCover);
                                } else {
                                    reportResult(loadResult);
                                }
                            } else {
                                // retries used up, stop uploading
                                reportResult(loadResult);
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Accepts a single path component only. It rejects empty, ".", "..", any '/' or '\\', and
         * anything File.getName would shorten, so imagePaths.get(i) + name names a file directly
         * in that page's directory.
         */
        private boolean isPlainFileName(String name) {
            return !TextUtils.isEmpty(name)
                    && !".".equals(name)
                    && !"..".equals(name)
                    && name.indexOf('/') < 0
                    && name.indexOf('\\') < 0
                    && name.equals(new File(name).getName());
        }

        /**
         * Calls fetchStat up to 3 times back to back, with no delay. The first non-empty response
         * is applied to the book and the given result is reported. If all three are empty, a
         * network-error result is reported instead. A non-JSON response throws to handleResponse's
         * catch.
         */
        private void finishUpload(LoadResult result, String nbr)
                throws JSONException {
            int count = 0;
            do {
                String response = uploader.fetchStat(nbr);
                if (!TextUtils.isEmpty(response)) {
                    uploader.handleUploadResult(this.book, new JSONObject(response));
                    reportResult(result);
                    return;
                }
                count++;
            } while (count != 3);
            result = ApiClient.errorResult(WFApp.getInstance().getString(R.string.wf_basic_network_error));
            reportResult(result);
        }

        /**
         * Does nothing once cancelled. Code 998 or 997 also stops the background queue. With a
         * callback, the message carries progress truncated to int as arg1 and the result as obj.
         * Without one, only 998 and 997 show anything, as the space-full and space-expired toasts.
         */
        private void reportResult(LoadResult result) {
            if (!cancelled) {
                if (result != null && (result.getCode() == 998
                        || result.getCode() == 997)) {
                    stopBookUpload();
                }
                if (callback != null) {
                    Message msg = new Message();
                    msg.arg1 = (int) progress;
                    msg.obj = result;
                    callback.handle(msg);
                } else if (result != null) {
                    if (result.getCode() == 998) {
                        String msg = WFApp.getInstance().getString(R.string.wf_book_space_full);
                        WFApp.getInstance().showToast(msg);
                    } else if (result.getCode() == 997) {
                        String msg = WFApp.getInstance().getString(R.string.wf_book_space_expire);
                        WFApp.getInstance().showToast(msg);
                    }
                }
            }
        }
    }

    /**
     * Background worker built by startUploadAll. It is null when stopped or never started, and
     * scheduleBook drops books while it is null.
     */
    private WorkerThread bookUploadRequest;
    /**
     * Worker for books passed to uploadBook. Its completion listener nulls this field and rebuilds
     * the background queue.
     */
    private WorkerThread notificationUploadRequest;
    /**
     * The task CallBack_book_upload is running, set and cleared there under uploadLock.
     */
    private UploadTask currentUpload;
    private final Object uploadLock = new Object();

    /**
     * Matches by book id only. A book that is still queued and not yet running stays in its queue.
     */
    public void cancelBookUpload(MyBook book) {
        synchronized (uploadLock) {
            if (currentUpload != null && currentUpload.getBook().getId() == book.getId()) {
                currentUpload.cancel();
                currentUpload = null;
            }
        }
    }

    /**
     * If this book is already running, only its callback is replaced. Otherwise the book goes onto
     * the notification worker, created on first use, and the background worker is terminated. When
     * the notification worker completes, its listener rebuilds the background queue through
     * startUploadAll. A new worker starts only once the book is queued, as it finishes when it
     * finds its queue empty.
     */
    public void uploadBook(MyBook book, MessageHandler callback) {
        UploadTask running;
        synchronized (uploadLock) {
            running = currentUpload;
        }
        // The same book is already uploading, so later progress messages go to the new callback
        // and nothing is queued.
        if (running != null && running.getBook().getId() == book.getId()) {
            running.setCallback(callback);
        } else {
            WorkerThread created = null;
            if (notificationUploadRequest == null) {
                notificationUploadRequest = WorkerThread.getOrCreateWorker("book_notificationupload");
                notificationUploadRequest.setTarget(this, "CallBack_book_upload");
                notificationUploadRequest.setIntervalMinutes(3600);
                notificationUploadRequest.requireNetwork();
                notificationUploadRequest.requireSdcard();
                notificationUploadRequest.requestFinish();
                notificationUploadRequest.setCompletionListener(new MessageHandler() {
                    @Override
                    public void handle(Message msg) {
                        notificationUploadRequest.terminate(true);
                        notificationUploadRequest = null;
                        startUploadAll();
                    }
                });
                created = notificationUploadRequest;
            }
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("book", book);
            param.put("callback", callback);
            notificationUploadRequest.enqueue(param);
            if (created != null) {
                created.startWorker();
            }
            if (bookUploadRequest != null) {
                bookUploadRequest.terminate(true);
                bookUploadRequest = null;
            }
        }
    }

    /**
     * Uses the background queue only, and the entry has no callback, so this book's results show
     * only as the 998/997 toasts.
     */
    public void scheduleBook(MyBook book) {
        if (bookUploadRequest == null) {
            return;
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("book", book);
        bookUploadRequest.enqueue(param);
    }

    public void stopBookUpload() {
        if (bookUploadRequest != null) {
            bookUploadRequest.terminate(true);
            bookUploadRequest = null;
        }
    }

    /**
     * When no notification worker exists, the running task is also cancelled and its book put back
     * on the background queue. scheduleBook drops it if that worker is null.
     */
    public void pauseUploadQueue() {
        if (bookUploadRequest != null) {
            bookUploadRequest.pause();
        }
        if (notificationUploadRequest == null && currentUpload != null) {
            MyBook book = currentUpload.getBook();
            currentUpload.cancel();
            currentUpload = null;
            scheduleBook(book);
        }
    }

    public void resumeUploadQueue() {
        if (bookUploadRequest != null) {
            bookUploadRequest.resumeWorker();
        }
    }

    /**
     * Terminates both workers and cancels the running task. startUploadAll calls this first, so it
     * builds its worker with neither worker left running.
     */
    public void cancelAllUploads() {
        stopBookUpload();
        if (notificationUploadRequest != null) {
            notificationUploadRequest.terminate(true);
            notificationUploadRequest = null;
        }
        if (currentUpload != null) {
            currentUpload.cancel();
            currentUpload = null;
        }
    }

    /**
     * Under lock it clears everything. Only when sync is enabled and a member is logged in does it
     * build and start a new background worker, restricted to WiFi if that preference is set, and
     * then queue each unsynced book. Otherwise the call just cancels all uploads.
     */
    public void startUploadAll() {
        synchronized (lock) {
            cancelAllUploads();
            if (Preferences.isSyncEnabled() && MemberSession.getInstance().isLoggedIn()) {
                bookUploadRequest = WorkerThread.getOrCreateWorker("book_upload");
                bookUploadRequest.setTarget(this, "CallBack_book_upload");
                bookUploadRequest.setIntervalMinutes(3600);
                bookUploadRequest.requireNetwork();
                bookUploadRequest.requireSdcard();
                if (Preferences.isWifiSyncEnabled()) {
                    bookUploadRequest.requireWifi();
                }
                bookUploadRequest.startWorker();

                BookDao bookDao = new BookDao();
                List<MyBook> bookList = bookDao.getUnsyncedBooks();
                if (bookList == null || bookList.size() == 0) {
                    return;
                }
                int count = bookList.size();
                AppLog.info(getClass(), "bookList size:" + bookList.size());
                for (int i = 0; i < count; i++) {
                    scheduleBook(bookList.get(i));
                }
            }
        }
    }

    /**
     * Both workers are given this method's name through setTarget. It cancels any running task and
     * skips books that have been deleted or already synced by the time they are dequeued. It runs
     * the upload on the calling thread, and if the network is down afterwards it wakes the
     * background worker and requeues the book there.
     */
    public void CallBack_book_upload(Map<String, Object> env, Map<String, Object> param) {
        AppLog.debug(getClass(), "start upload book");
        synchronized (uploadLock) {
            if (currentUpload != null) {
                currentUpload.cancel();
                currentUpload = null;
            }
        }
        if (param == null) {
            return;
        }
        MyBook book = (MyBook) param.get("book");
        if (book == null) {
            return;
        }
        BookDao bookDao = new BookDao();
        if (!bookDao.hasBook(book.getId()) || bookDao.isBookSynced(book.getId())) {
            return;
        }
        MessageHandler callback = (MessageHandler) param.get("callback");
        UploadTask task = new UploadTask(book, callback);
        synchronized (uploadLock) {
            currentUpload = task;
        }
        task.upload();
        if (!DeviceInfo.isNetworkConnected() && bookUploadRequest != null) {
            bookUploadRequest.wake();
            scheduleBook(book);
        }
        // Cleared whatever the outcome, unless another task has replaced it.
        synchronized (uploadLock) {
            if (currentUpload == task) {
                currentUpload = null;
            }
        }
    }

}
