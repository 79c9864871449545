package com.galnovio.wonderfie.template.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.object.TemplateObjectFactory;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores downloaded templates in downloaded_mstr. lock9 belongs to each instance, so it only
 * orders calls made on the same provider object.
 */
public final class SceneTemplateProvider extends DbAccess {

	final Lock lock9 = new ReentrantLock();

	@Override
	protected final void init() {
		// Starting from 0, the first pass creates the table and records 100. The next pass clears
		// the upgrading flag, and the third records 108 and leaves the loop. At 108 or above
		// nothing runs.
		int version = getVersion("downloaded_mstr");
		boolean upgrading = true;
		while (version < 108) {
			AppLog.info(getClass(), "version:".concat(String.valueOf(version)));
			if (!upgrading) {
				setVersion(108, "downloaded_mstr");
				break;
			}
			if (version < 100) {
				//when install first
				execSql(new StringBuffer().
						append("create table IF NOT EXISTS downloaded_mstr(").
						append("downloaded_seq INTEGER PRIMARY KEY AUTOINCREMENT,").
						append("downloaded_temp_seq int not null default 0,").
						append("downloaded_type int not null default 0,").
						append("downloaded_mem_seq varchar NOT NULL default '',").
						append("downloaded_time long not null default 0,").
						append("downloaded_data text NOT NULL default ''").
						append(")").toString());
				setVersion(100, "downloaded_mstr");
				version = 100;
			} else {
				upgrading = false;
			}
		}
		
		DatabaseHelper.releaseMemory();
	}

	public final List<TemplateObject> findByType(int type) {
		List<TemplateObject> list = new ArrayList<TemplateObject>();
		lock9.lock();
		
		try {
			// The type is an int, so the concatenated condition holds only digits.
			Cursor cursor = query("downloaded_mstr", "*", new StringBuffer().append("downloaded_type=").append(type).toString(), null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// cursorToObject can return null, and such nulls are added to the list as
						// they are.
						TemplateObject template = cursorToObject(cursor);
						list.add(template);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock9.unlock();
		}
		
		DatabaseHelper.releaseMemory();
		return list;
	}

	public final TemplateObject findByTempSeq(int tempSeq) {
		lock9.lock();
		TemplateObject template = null;
		try {
			// magazine templates only
			Cursor cursor = query("downloaded_mstr", "*", "downloaded_temp_seq=? and downloaded_type=?", new String[] { String.valueOf(tempSeq), String.valueOf(4) });
			if (cursor != null) {
				if ((cursor.getCount() > 0) && cursor.moveToFirst())
					template = cursorToObject(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock9.unlock();
		}
		DatabaseHelper.releaseMemory();
		return template;

	}

	public final boolean isDownloaded(TemplateObject template) {
		// Matches on both the template's seq and its type.
		return count2("downloaded_mstr", "downloaded_temp_seq=? and downloaded_type=?", new String[] { String.valueOf(template.getSeq()), String.valueOf(template.getTempType()) }) > 0;
	}

	/**
	 * Returns null when the factory has no class for the type or the stored JSON does not parse.
	 */
	private static TemplateObject cursorToObject(Cursor cursor) {
		TemplateObject template = null;
		int type = cursor.getInt(cursor.getColumnIndex("downloaded_type"));
		String str = cursor.getString(cursor.getColumnIndex("downloaded_data"));
		try {
			JSONObject obj = new JSONObject(str);
			
			template = TemplateObjectFactory.create(type);
			if (template != null) {
				template.setRowData(CommonUtils.jsonToMap(obj));
				template.parseData();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return template;

	}

	/**
	 * Inserts a new row on every call and does not check for an existing row with the same seq and
	 * type.
	 */
	public final void save(TemplateObject template) {
		lock9.lock();
		
		int type = 0;
		String ga = null;
		String label = null;
		
		type = template.getTempType();
		
		try {
			ContentValues values = new ContentValues();
			values.put("downloaded_temp_seq", template.getSeq());
			// Rows are tagged with the current member number, but the lookups here do not filter
			// by it.
			values.put("downloaded_mem_seq", MemberSession.getInstance().getUserNbr());
			values.put("downloaded_time", System.currentTimeMillis());
			values.put("downloaded_type", type);
			values.put("downloaded_data", CommonUtils.mapToJson(template.getRowData()).toString());
			insert2("downloaded_mstr", values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock9.unlock();
		}
		
		DatabaseHelper.releaseMemory();
		
		// Tracking runs after the lock is released, and it also runs when the insert threw.
		ga = WFApp.getInstance().getString(R.string.ga_template_scene);
		// magazine template
		if (type == 4) {
			ga = WFApp.getInstance().getString(R.string.ga_template_magazine);
		}
		
		// For example, seq 12 named "Spring" gives the label "12:Spring".
		label = template.getSeq() + ":" + template.getName();
		Analytics.getInstance().trackEvent(ga, WFApp.getInstance().getString(R.string.ga_template_download), label);
		
		com.galnovio.wonderfie.applog.AppLog.getInstance().log("tpl", "dl", label, "");
	}
}
