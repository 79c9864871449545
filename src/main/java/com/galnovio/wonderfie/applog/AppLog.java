/*
 * Queues app log events, stores them in a local SQLite table and posts them one at a time to the
 * server's log endpoint. log puts the four fields into a map and hands it to a shared worker. The
 * worker later calls CallBack_log with that map. CallBack_log inserts the row into the table
 * defined by LogRecord, then retries every stored row and deletes only those whose upload
 * succeeded. The worker is configured once in the private constructor, so all callers go through
 * getInstance.
 */
package com.galnovio.wonderfie.applog;

import android.content.ContentValues;
import android.os.Build;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.account.NetworkMonitor;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceRegistrar;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.WorkerThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用日志记录器
 */
public final class AppLog {

    private static AppLog instance;

    /**
     * Synchronized so that concurrent first calls create only one instance and therefore only one
     * worker.
     */
    public static synchronized AppLog getInstance() {
        if (instance == null) {
            instance = new AppLog();
        }
        return instance;
    }

    private WorkerThread logger;

	/**
	 * The worker is given this object and the callback's name as a string, a daily interval and a
	 * network requirement, and is started right away. Renaming CallBack_log must be matched in
	 * that string.
	 */
	private AppLog() {
        logger = WorkerThread.getOrCreateWorker("applog");
		logger.setTarget(this, "CallBack_log");
		logger.setIntervalMinutes(24 * 60);
		logger.requireNetwork();
		logger.startWorker();
	}

    /**
     * 记录日志
     * 
     * @param cg
     *            日志类别
     * @param op
     *            日志事件
     * @param nbr
     *            关联编号
     * @param ref
     *            事件引用值
     */
    public final void log(String cg, String op, String nbr, String ref) {
        // Events are dropped if the worker is missing. Null field values go into the map
        // unchanged.
        if (logger != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("category", cg);
            map.put("op", op);
            map.put("nbr", nbr);
            map.put("ref", ref);
            logger.enqueue(map);
        }
    }

    /**
     * task is the map built by log, and a null task does nothing. Creating the LogRecord first
     * makes sure applog_mstr exists before the insert. Missing keys fall back to empty strings,
     * which matches the table's NOT NULL defaults.
     */
    public final void CallBack_log(Map<String, Object> data, Map<String, Object> task) {
        if (task != null) {
        	LogRecord applog = new LogRecord();
        	String category = CommonUtils.getString(task, "category", "");
        	String op = CommonUtils.getString(task, "op", "");
        	String nbr = CommonUtils.getString(task, "nbr", "");
        	String ref = CommonUtils.getString(task, "ref", "");
        	applog.lock.lock();
            try {
            	ContentValues values = new ContentValues();
            	values.put("applog_cg", category);
            	values.put("applog_op", op);
            	values.put("applog_nbr", nbr);
            	values.put("applog_ref", ref);
                DatabaseHelper.getInstance().getDatabase().insert("applog_mstr", null, values);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
            	applog.lock.unlock();
            }
            DatabaseHelper.releaseMemory();
            // Uploads every stored row, not just the new one, so rows from earlier failed attempts
            // are retried here. A failed upload leaves its row for the next call.
            List<LogRecord> applogs = applog.loadAll();
            if (applogs != null) {
            	int size = applogs.size();
    			for (int i = 0; i < size; i++) {
    				LogRecord applego = applogs.get(i);
    				boolean ret = upload(applego.getCategory(), applego.getOp(), applego.getNbr(), applego.getRef());
    				if(ret) {
    					applego.delete();
    				}
    			}
    		}
        }
    }
    
    /**
     * Returns true only when the POST completes without being marked failed. An exception or a
     * missing salt gives false, so the caller keeps the row.
     */
    private boolean upload(String category, String op, String nbr, String ref) {
    	try {
    		HttpRequest request = new HttpRequest(ApiRequest.getInstance().getBaseUrl() + "log.php");
    		request.setJsonBody();
    		request.addParam("dev", DeviceInfo.getOrCreateDeviceId());
    		request.addParam("os", "0");
    		request.addParam("osv", Build.VERSION.RELEASE + " " + Build.DISPLAY);
    		request.addParam("brand", Build.BRAND);
    		request.addParam("model", Build.MODEL);
    		request.addParam("conn", String.valueOf(NetworkMonitor.getInstance().getConnectionType()));
    		request.addParam("seq", "1");
    		request.addParam("appv", String.valueOf(WFApp.getInstance().getVersionCode()));
    		request.addParam("sdkv", String.valueOf(WFApp.getInstance().getVersionCode()));
    		request.addParam("lang", DeviceInfo.getCountryCode());
    		request.addParam("cg", category);
    		request.addParam("op", op);
    		request.addParam("nbr", nbr);
    		request.addParam("ref", ref);
    		
    		// Without a salt no check value can be built, so the upload stops here.
    		String salt = DeviceRegistrar.getInstance().registerDevice("");
    		if (TextUtils.isEmpty(salt)) {
    			return false;
    		}
    		// The check value is the first six hex characters of the MD5 of the device id, the
    		// salt and op joined in that order.
    		request.addParam("chk", CommonUtils.md5Hex((DeviceInfo.getOrCreateDeviceId() + salt + op).getBytes()).substring(0, 6));
    		request.post();
    		if (!request.isFailed()) {
    			com.galnovio.wonderfie.log.AppLog.info(getClass(), "log success:" + request.getResponseString());
    			return true;
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return false;
    }
}
