package com.galnovio.wonderfie.book.store;

import android.os.Message;

import com.galnovio.wonderfie.loader.LoadResult;

/**
 * Hands a finished request's result and message back to its task.
 */
final class TaskCompletion implements Runnable {
	final TaskQueue.Task owner;
	final int code;
	final LoadResult result;
	final Message message;

	TaskCompletion(TaskQueue.Task o, int code, LoadResult r, Message msg) {
		this.owner = o;
		this.code = code;
		this.result = r;
		this.message = msg;
	}

	@Override
	public final void run() {
		owner.finishRequest(result, message);
	}
}
