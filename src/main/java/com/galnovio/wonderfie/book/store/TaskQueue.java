package com.galnovio.wonderfie.book.store;

import android.os.Message;

import com.galnovio.wonderfie.loader.LoadResult;

/**
 * Tasks that run a request and are handed its result through TaskCompletion.
 */
final class TaskQueue {
	interface Task {
		void finishRequest(LoadResult result, Message message);
	}
}
