package com.galnovio.wonderfie.sync;

import android.os.Handler;

import java.util.List;

/**
 * Results of a list load. Each call is posted to getHandler(); a null handler gets none.
 */
public interface LoadCallback<T> {
	Handler getHandler();

	/** The page read from the local rows. */
	void onCacheLoaded(List<T> list);

	/** The page read again after a sync with the server. */
	void onSyncLoaded(List<T> list);

	/** The sync failed. */
	void onSyncFailed();

	/** Posted last, after every other call of the same load. */
	void onFinished();
}
