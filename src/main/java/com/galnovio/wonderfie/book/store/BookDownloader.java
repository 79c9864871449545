/*
 * Downloads the page images of books to local storage in the background, one book at a time. A
 * book the user asks for goes through download() into a one-off notification worker, while
 * startDownload() fills a periodic worker with every pending book. Both workers call
 * CallBack_book_download, which runs a DownloadTask on the worker thread and keeps it in
 * downloadTask so download(), cancelBook() and stopBook() can reach it. Each page resumes a
 * partial ".det" file that is renamed when complete, and the book is marked downloaded once every
 * page counts as done.
 */
package com.galnovio.wonderfie.book.store;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Message;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfiebook.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class BookDownloader {

	/**
	 * The task now running, or null; volatile because a worker thread sets it while callers on
	 * other threads read and cancel it.
	 */
	private volatile DownloadTask downloadTask;

	private WorkerThread downloadJob;
	private WorkerThread notifyJob;
	private Object lock = new Object();

	private static BookDownloader instance = null;

	private BookDownloader() {

	}

	public static BookDownloader getInstance() {
		if (instance == null) {
			instance = new BookDownloader();
		}
		return instance;
	}

	/**
	 * Requests one book in the foreground. If that book is already downloading, only the callback
	 * is swapped. Otherwise the book is queued on the notification worker, and the periodic worker
	 * and current task are stopped so they do not compete with it.
	 */
	public final void download(MyBook book, MessageHandler callback) {
		// 如果所请求的book与正在下载的时相同的，就直接设置callback，不重新远程下载。
		DownloadTask task = downloadTask;
		if (task != null
				&& task.getBook().getId() == (book.getId())) {
			task.setCallback(callback);
		} else {
			if (notifyJob == null) {
				notifyJob = WorkerThread
						.getOrCreateWorker("book_notificationdownload");
				notifyJob.setTarget(this, "CallBack_book_download");
				notifyJob.setIntervalMinutes(60 * 60);
				notifyJob.requireNetwork();
				notifyJob.requireSdcard();
				notifyJob.requestFinish();

				// When the notification worker finishes its queue it is torn down, and
				// startDownload() rebuilds the periodic worker so the books it had stopped are
				// queued again.
				notifyJob.setCompletionListener(new MessageHandler() {
					@Override
					public void handle(Message msg) {
						notifyJob.terminate(true);
						notifyJob = null;
						startDownload();
					}
				});
				notifyJob.startWorker();
			}
			{
				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("book", book);
				entry.put("callback", callback);
				notifyJob.enqueue(entry);
			}

			// 清空
			if (downloadJob != null) {
				downloadJob.terminate(true);
				downloadJob = null;
			}
			// 停止当前的下载工作
			if (task != null) {
				task.cancel();
				downloadTask = null;
			}
		}
	}

	/**
	 * Only detaches the callback; the book keeps downloading and is still marked done at the end.
	 */
	public final void cancelBook(MyBook aBook) {
		DownloadTask task = downloadTask;
		if (task != null
				&& task.getBook().getId() == aBook.getId()) {
			task.setCallback(null);
		}
	}

	/**
	 * Cancels the running task only when it belongs to the given book; books already queued stay
	 * queued.
	 */
	public final void stopBook(MyBook aBook) {
		DownloadTask task = downloadTask;
		if (task != null
				&& task.getBook().getId() == aBook.getId()) {
			task.cancel();
			downloadTask = null;
		}
	}

	/**
	 * Does nothing when no worker has been built, such as when sync is off or the user is logged
	 * out.
	 */
	private void queueBook(MyBook book) {
		if (this.downloadJob == null)
			return;

		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put("book", book);
		downloadJob.enqueue(entry);
	}

	/**
	 * Tears down both workers and cancels the current task; the task stops at its next
	 * cancellation check rather than at once.
	 */
	public final void stopAll() {
		if (this.downloadJob != null) {
			downloadJob.terminate(true);
			downloadJob = null;
		}
		// 停止当前的下载工作
		DownloadTask task = downloadTask;
		if (task != null) {
			task.cancel();
			downloadTask = null;
		}

		if (notifyJob != null) {
			notifyJob.terminate(true);
			notifyJob = null;
		}
	}

	/**
	 * Stops all jobs and starts a new download job for the pending books.
	 * Nothing is queued unless syncing is turned on and the user is logged in.
	 */
	public final void startDownload() {
		AppLog.info(getClass(), "startDownload");

		synchronized (lock) {
			stopAll();

			// The user must have the "sync" option turned on and be logged in.
			if (!Preferences.isSyncEnabled()
					|| !MemberSession.getInstance().isLoggedIn()) {
				return;
			}

			// Make a job worker that requires network and SD card, and WiFi
			// when the WiFi-only sync option is on.
			{
				downloadJob = WorkerThread.getOrCreateWorker("book_download");
				downloadJob.setTarget(this, "CallBack_book_download");
				downloadJob.setIntervalMinutes(60 * 60);
				downloadJob.requireNetwork();
				downloadJob.requireSdcard();
				if (Preferences.isWifiSyncEnabled()) {
					downloadJob.requireWifi();
				}
				downloadJob.startWorker();
			}

			// Get a list of books.
			final BookDao mDao = new BookDao();
			// Every pending book is queued on the new worker; with none pending, the started
			// worker simply has nothing to run.
			List<MyBook> bookList = mDao.getPendingDownloadBooks();
			if (bookList == null || bookList.size() == 0)
				return;

			final int bookCount = bookList.size();

			AppLog.info(getClass(), "bookList size:" + bookList.size());
			for (int i = 0; i < bookCount; i++) {
				MyBook childBook = bookList.get(i);

				// 将任务添加到job队列
				queueBook(childBook);
			}
		}
	}

	/**
	 * Called by the worker threads for each queued book.
	 */
	public void CallBack_book_download(Map<String, Object> attach,
			Map<String, Object> inputData) {

		// If no attachment is sent, or attachment is not properly formatted,
		// then
		// abort.
		if (inputData == null)
			return;
		MyBook book = (MyBook) inputData.get("book");
		if (book == null)
			return;

		BookDao bookDao = new BookDao();
		// 如果引起该job的book本身就不存在，就不执行了
		if (!bookDao.hasBook(book.getId()))
			return;

		// check if the book is already downloaded;
		Cursor cursor = bookDao.query("book_mstr", "book_isDownloaded",
				"book_nbr=" + DatabaseUtils.sqlEscapeString(
						String.valueOf(book.getAlbumNbr())), null);
		// The stored flag is looked up by album number, escaped for the SQL text; a missing row
		// counts as not downloaded.
		Boolean isDownloaded = false;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				isDownloaded = (1 == cursor.getInt(cursor
						.getColumnIndex("book_isDownloaded")));
			}
			cursor.close();
		}
		if (!isDownloaded) {
			MessageHandler callback = (MessageHandler) inputData
					.get("callback");
			// Download the book's images.
			DownloadTask task = new DownloadTask(book, callback);
			// Stored before downloading so download(), cancelBook() and stopBook() can find this
			// task while downloadAll blocks this worker thread.
			downloadTask = task;
			task.downloadAll();

			// Losing the network ends the task early. A book the user requested only gets a toast,
			// while a background book is put back on the periodic worker, which is woken to try
			// again.
			if (!DeviceInfo.isNetworkConnected()) {
				if (notifyJob != null) {
					WFApp.getInstance().showToast(
							WFApp.getInstance().getString(
									R.string.wf_basic_network_error));
				} else {
					if (this.downloadJob != null) {
						this.downloadJob.wake();
						queueBook(book);
					}
				}
			}

			downloadTask = null;
		}
	}
	
	/**
	 * Downloads the pages of one book in order and counts each page that finishes. The cancelled
	 * flag is checked between pages, before saving and inside the read loop, so cancel() takes
	 * effect at those points.
	 */
	public final class DownloadTask {
		private MyBook book;
		/**
		 * Pages finished so far, including local or already-saved pages; compared with the page
		 * count to mark the book downloaded.
		 */
		private int doneCount = 0;
		private volatile boolean cancelled = false;
		private JSONArray imageUrls;
		private MessageHandler callback;

		public DownloadTask(MyBook book, MessageHandler callback) {
			imageUrls = book.getPages();
			this.callback = callback;
			this.book = book;
		}

		public MyBook getBook() {
			return this.book;
		}

		public void setCallback(MessageHandler handler) {
			this.callback = handler;
		}

		public void cancel() {
			this.cancelled = true;
		}

		public void downloadAll() {
			try {
				int count = imageUrls.length();
				for (int i = 0; i < count; i++) {
					if (cancelled || !DeviceInfo.isNetworkConnected()) {
						AppLog.debug(getClass(), "download is cacelled 1");
						return;
					}
					downloadImage(imageUrls.getString(i));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Runs on the download thread, but marking the book and calling back happen on the UI
		 * thread of the top activity. With no activity on top, the count still rises but neither
		 * step runs for that page.
		 */
		private void notifyProgress() {
			if (cancelled)
				return;
			doneCount++;
			Activity activity = ActivityStack.getInstance().getTopActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (doneCount == imageUrls.length()) {
							new BookDao().markDownloaded(book);
						}
						if (callback != null) {
							Message msg = new Message();
							msg.arg1 = doneCount;
							callback.handle(msg);
						}
					}
				});
			}
		}

		private void downloadImage(String url) {
			if (cancelled || !DeviceInfo.isNetworkConnected()) {
				AppLog.debug(getClass(), "download is cacelled 2");
				return;
			}
			AppLog.info(getClass(), "downloadImage:" + url);
			String filepath = "";
			boolean shouldNotify = false;

			// An empty URL, a page that is a file on this device (no valid URL), or a file already
			// downloaded counts as done without any network access.
			if (URLUtil.isValidUrl(url)) {
				// The local path is derived from the URL inside the book type's directory, so the
				// same URL maps to the same file and a finished file is found again on a later
				// pass.
				filepath = FileStorage.buildHashedPath(
						BookDao.getBookDir(book.getBookType()), url);
				File file = new File(filepath);
				if (!file.exists()) {
					downloadFile(url, filepath);
				} else {
					shouldNotify = true;
				}
			} else {
				shouldNotify = true;
			}

			if (shouldNotify) {
				notifyProgress();
			}
		}

		private void downloadFile(String url, String filepath) {
			if (cancelled) {
				AppLog.debug(getClass(), "download is cacelled 3");
				return;
			}
			long begin = System.currentTimeMillis();
			String category = WFApp.getInstance().getString(R.string.ga_network);
			String action = WFApp.getInstance().getString(
					R.string.ga_download);
			// The partial file's size before this attempt, so only the bytes added now count
			// toward the speed.
			File det = new File(filepath + ".det");
			long downloadSize = 0;
			if (det.exists()) {
				downloadSize = det.length();
			}
			long lasttime = begin;
			boolean result = saveFile(url, filepath);
			if (cancelled) {
				AppLog.debug(getClass(), "download is cacelled 4");
				return;
			}
			if (!result) {
				// A failed save that added to the partial ".det" file retries through downloadImage,
				// which returns once the task is cancelled or offline; one that added nothing leaves
				// the page for a later download. The "-1k/s" event is sent after any retry returns.
				if (det.length() > downloadSize) {
					downloadImage(url);
				}
				// 发送统计
				Analytics.getInstance().trackEvent(category, action, "-1k/s");
			} else {
				notifyProgress();
				long end = System.currentTimeMillis();		
                // Example: 512000 new bytes in 2.0 seconds give 512000 / 1024 / 2 = 250, reported
                // as "250k/s".
                long currentDownload = new File(filepath).length()-downloadSize;
				Float current = (end-lasttime)/1000.0f;

                int kbPerSecond = (int) (currentDownload/1024.0f/(current));
                Analytics.getInstance().trackEvent(category, action, kbPerSecond + "k/s");
			}
		}

        // Resumes the download from the end of the partial ".det" file.
		private boolean saveFile(String url, String filePath) {
			// Returns true only when the page ends up at filePath. On other failures the ".det"
			// file keeps whatever bytes arrived, so the next attempt resumes from its length.
			File det = new File(filePath + ".det");
			long downloadSize = 0;
			if (det.exists()) {
				downloadSize = det.length();
			}
			boolean result = false;
			HttpURLConnection connection = null;
			BufferedInputStream in = null;
			RandomAccessFile fos = null;

			try {
				URL myFileurl = new URL(url);
				connection = (HttpURLConnection) myFileurl
						.openConnection();
				connection.setConnectTimeout(15 * 1000);
				connection.setReadTimeout(15 * 1000);
				final byte[] buffer = new byte[1024];
				int readLen = 0;
				// Asks for the bytes from the current partial length onward; with no partial file
				// this is "bytes=0-", the whole file.
				connection
						.setRequestProperty("Range", "bytes=" + downloadSize + "-");
				connection.setAllowUserInteraction(true);

				in = new BufferedInputStream(
						connection.getInputStream());
				// A server that ignores the range sends the whole body, so it is written from byte 0.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					downloadSize = 0;
				}
				if (cancelled)
					throw new InterruptedException();

				fos = new RandomAccessFile(filePath + ".det", "rw");
				// Cuts the file to the resume offset, which drops the old partial bytes when the
				// server restarted from byte 0.
				fos.setLength(downloadSize);

				// The download loop.
				while ((readLen = in.read(buffer)) > 0) {
					synchronized (fos) {
						fos.seek(downloadSize);
						fos.write(buffer, 0, readLen);
					}
					downloadSize += readLen;
					if (cancelled) {
						fos.close();
						throw new InterruptedException();
					}
				}

				fos.close();
				connection.disconnect();
				File file = new File(filePath);
				boolean exists = file.exists();
				if (!exists) {
					boolean renamed = det.renameTo(file);
					AppLog.info(BookDownloader.class, "end save file:" + url + ",p_filepath:"
							+ filePath);
					if (!renamed) {
						AppLog.debug(CommonUtils.class, "rename failed");
					} else {
						result = true;
					}
				} else {
					result = true;
				}
			} catch (IOException ex) {
				ex.printStackTrace();

				// HttpURLConnection raises FileNotFoundException for a missing resource such as a
				// 404. The partial file is then deleted so later attempts start from byte 0.
				if (ex instanceof FileNotFoundException) {
					det.delete();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

	}
}
