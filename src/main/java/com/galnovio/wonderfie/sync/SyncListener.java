package com.galnovio.wonderfie.sync;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Told by TickSyncer what to do with the local rows of a synced list.
 */
public interface SyncListener {
	/** A newer sync that has further pages: the stored rows for params are dropped. */
	void onNextPage(Map<String, String> params);

	/** Rows the server has deleted. */
	void onDeleted(JSONArray deleted);

	/** One page of rows from the server, to be saved. */
	void onSynced(Map<String, String> params, JSONObject json);
}
