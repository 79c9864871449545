/*
 * Application class that holds process-wide helpers reached through the static getInstance.
 * onCreate sets up crash handling, uploads crash logs saved earlier and loads an optional
 * AppInitializer class named in config. reportCrash posts a crash report, and if the post fails it
 * saves the report to the log directory, where the next onCreate finds it and resends it. The
 * class also keeps one shared progress dialog, looks up resources by name through reflection on
 * the generated R classes and caches a few config-derived values on first use.
 */
package com.galnovio.wonderfie;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.c.a.a.a.b.c;
import com.c.a.b.a.g;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.cache.CachedRequest;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.dialog.LoadingDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.CrashHandler;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfiebasic.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WFApp extends Application
{
    public interface AppInitializer {

	}
    
    /**
     * Assigned in onCreate; getInstance builds a bare object only if it is called before that.
     */
    private static WFApp instance;
    /**
     * Stays null if no Trigger class is configured or it fails to load or cast.
     */
    private AppInitializer appTrigger;
    private String countryCode;
    private Class homeActivityClass;
    
    public WFApp() {
    	
	}
    
    public static WFApp getInstance() {
        if( null == instance )
        {
            instance = new WFApp();
        }
        return instance;
    }
    
    public static void showNetworkError() {
        WFApp app = WFApp.getInstance();
        Toast.makeText(app, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }

    public static String formatRelativeTime(Date date)
    {
        try {
            long old = date.getTime();
            long now = System.currentTimeMillis();
            long diff = now - old;
            // Whole hours elapsed, truncated: 90 minutes gives h = 1.
            long h =  diff / (60 * 60 * 1000);
            if( h < 1 )
            {
                // Only m > 1 uses the plural text, so 0 and 1 minute both use the singular string.
                int m = (int)(diff / (60 * 1000));
                String fmt = getInstance().getString(R.string.wf_time_minutes_ago);
                return String.format(m > 1 ? fmt : getInstance().getString(R.string.wf_time_minute_ago), m);
            }
            else
            {
                Date d = new Date();
                // h is compared with the current hour of day, so it means "earlier today": at
                // 10:00, 5 hours back gives "5 hours ago", while 15 hours back is at most 10+24
                // and gives yesterday plus HH:mm.
                if( h <= d.getHours()) {
                    String fmt = getInstance().getString(R.string.wf_time_hours_ago);
                    return String.format(h > 1 ? fmt : getInstance().getString(R.string.wf_time_hour_ago), h);
                } else if( h <= d.getHours()+24)
                {
                    return getInstance().getString(R.string.wf_time_yesterday)+new SimpleDateFormat("HH:mm").format(date);
                } else {
                    // Dates in the current year drop the year; older ones keep it.
                    if( date.getYear() == d.getYear() )
                    {
                        return new SimpleDateFormat("MM-dd HH:mm").format(date);
                    }

                    return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    private LoadingDialog progressDialog = null;
    /**
     * Cancelable dialog, without immersive mode.
     */
    public final void showProgress(Activity context, String message, boolean cancelable) {
        showProgress(context, message, 0, cancelable, false);
    }
    
	/**
	 * Non-cancelable dialog in immersive mode.
	 */
	public final void showProgress(Activity context, String message) {
        showProgress(context, message, 0, false, true);
	}
    
    public final void showProgress(Context context, String message, float rotation, boolean cancelable, boolean lowProfile) {
        // A dialog already on screen is updated in place, so repeated calls never stack dialogs,
        // and lowProfile takes effect only when a new dialog is made.
        if( null != progressDialog && progressDialog.isShowing() )
        {
            progressDialog.setCancelable(cancelable);
            progressDialog.setMessage(message);
            progressDialog.setRotation(rotation);
            // The cancel listener is cleared each time, so no listener set elsewhere carries over.
            progressDialog.setOnCancelListener(null);
        }
        else
        {
            progressDialog = new LoadingDialog(context);
            progressDialog.setCancelable(cancelable);
            progressDialog.setMessage(message);
            progressDialog.setRotation(rotation);
            progressDialog.setOnCancelListener(null);
            if( lowProfile )
            {
                CommonUtils.setImmersiveMode(progressDialog);
            }
            progressDialog.show();
        }
    }
    
    private boolean debugEnabled = false;
    private boolean debugChecked = false;
    public final boolean isDebug() {
        // Config is read once; later changes to the Debug entry are not seen until the process
        // restarts.
        if( !debugChecked )
        {
            String debug = ConfigManager.getInstance().getString("Debug", "debug");
            if( "true".equalsIgnoreCase(debug) )
            {
                debugEnabled = true;
            }
            debugChecked = true;
        }
        return debugEnabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code called during startup gets this object from getInstance.
        instance = this;
		CrashHandler crashHandler = CrashHandler.getInstance();
        getApplicationContext();
        crashHandler.install();
        // 上传之前保存的崩溃日志，发送成功后删除
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(FileStorage.getLogDirPath());
                if( !dir.exists() ) return;
                for(File file:dir.listFiles())
                {
                    String msg = FileStorage.readFileText(file.getPath());
                    String appname =  getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
                    AppLog.warn(getClass(), "appName:"+appname);
                    try {
                        HttpRequest req = new HttpRequest(new URI(getBugReportUrl()));
                        req.addParam("appname", appname);
                        req.addParam("msg", msg);
                        req.addParam("Type", "Android");
                        req.post();
                        if( !req.isFailed() )
                        {
                            file.delete();
                        }

                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();

        Context context = this.getApplicationContext();
        e_2.a builder = new e_2.a(context);
        builder.a();
        builder.b();
        builder.a(new c());
        builder.c();
        builder.a(g.b);
        // 设置磁盘缓存
        builder.a(new com.c.a.a.a.a.b(new File(FileStorage.getExternalCacheDirPath())));
        d_2.a().a(builder.d());

        // The config value is a fully qualified class name, created with its no-arg constructor
        // and cast to AppInitializer; any failure is printed and skipped.
        String triggerName = ConfigManager.getInstance().getString("Trigger", "App");
        if( !TextUtils.isEmpty(triggerName) )
        {
            try {
                Class clazz = Class.forName(triggerName);
                if (null != clazz) {
                    appTrigger = (AppInitializer)clazz.newInstance();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A policy built with no options replaces any VM policy set before, so none of its
            // checks stay active.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before classes in secondary dex files are loaded.
        MultiDex.install(this);
    }

    public final void dismissProgress() {
        if( null != progressDialog )
        {
            try {
                progressDialog.dismiss();
                // Cleared only after dismiss succeeds; if dismiss throws, the field keeps the old
                // dialog.
                progressDialog = null;
            } catch (Exception e) {
                AppLog.warn(getClass(), "Exception");
            }
        }
    }

    public final int getDrawableId(String name) {
        return getResourceId("drawable", name);
    }

    public final String getCountryCode() {
        // Cached only once non-empty: config first, then the device value, and both are queried
        // again on later calls while the result is empty.
        if( TextUtils.isEmpty(countryCode) )
        {
            countryCode = ConfigManager.getInstance().getString("Country", "Code");
            if( TextUtils.isEmpty(countryCode) )
            {
                countryCode = DeviceInfo.getCountryCode();
            }
        }
        return countryCode;
    }

	public final String getStringByName(String name){
        int id = getResourceId("string", name);
        if( id == 0 )
        {
            // A missing resource gives an empty string, while getStringByNameOrDefault returns the
            // name itself.
            return "";
        }
		return getString(id);
	}

    public final String getStringByNameOrDefault(String name){
        int id = getResourceId("string", name);
        if( id > 0 )
        {
            return getString(id);
        }
        return name;
    }

    public final int getResourceId(String type, String name)
    {
        int resId = 0;
        try {
            // Resolves the nested class such as <package>.R$drawable, so the name must match a
            // generated field.
            Class resClass = Class.forName(getPackageName()+".R$"+type);
            if( name.contains(".") )
            {
                // Drops everything from the first dot, so "icon.png" looks up the field "icon".
                name = name.split("\\.")[0];
            }
            Field field = resClass.getDeclaredField(name);
            resId = field.getInt(null);
        } catch (Exception e) {
            // Every failure, whether class or field not found, logs and returns 0.
            AppLog.error(getClass(), "not find res:"+ name);
        }
        return resId;
    }

    public final String getVersionName()
    {
        PackageManager packageManager = getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // Stays empty if the package lookup fails.
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    public final void showToast(final String message) {
    	ActivityStack.getInstance();
    	// With no top activity the toast is dropped; otherwise it is posted to that activity's UI
    	// thread but shown with the application context.
    	final BaseActivity topActivity = ActivityStack.getTopActivity();
        if( null != topActivity )
        {
            topActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WFApp.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
	}
    
    public static String getBugReportUrl()
    {
    	ConfigManager cm = ConfigManager.getInstance();
    	return cm.getString("BugReport", "BugReportUrl");
    }
    
    /**
     * Builds "key:value" lines: a fixed product line, app name, version code, package version
     * fields, then every static field of Build.
     */
    private StringBuffer collectDeviceInfo(Context ctx) {
		StringBuffer info = new StringBuffer();
		
		try {
            info.append("Product:Wonderfie"+ "\n");
            String appname = WFApp.this.getString(R.string.app_name);
            info.append("appname:" + appname + "\n");
            info.append("SDKVersion:" + WFApp.this.getVersionCode() + "\n");
	        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
	        // A failure above skips the remaining version lines but still collects the Build
	        // fields.
	        if (pi != null) {
	            String versionName = pi.versionName == null ? "null" : pi.versionName;
	            String versionCode = pi.versionCode + "";
	            info.append("versionName:" + versionName + "\n");
	            info.append("versionCode:" + versionCode + "\n");
	        }
	    } catch (Exception e) {
	    	AppLog.debug(getClass(), "an error occured when collect package info");
        }
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // A field whose value is null throws here; it is logged and skipped, so one bad
                // field does not end the loop.
                info.append(field.getName() + ":" + field.get(null).toString() + "\n");
            } catch (Exception e) {
            	AppLog.info(getClass(), "an error occured when collect crash info");
            }
        }
        return info;
	}
    
    public final void reportCrash(Throwable ex) {
    	String url = getBugReportUrl();
        // With no configured report URL nothing is collected or sent.
        if( TextUtils.isEmpty(url) )
        {
            return;
        }
        StringBuffer info = collectDeviceInfo(WFApp.this);
		StackTraceElement[] elements = ex.getStackTrace();
        // Only the exception class and its stack frames are added, not its message or causes.
        info.append(ex.getClass()+"\n");
        for (int j = 0; j < elements.length; j++) {
        	info.append(elements[j].toString() + "\n");
        }
        final StringBuffer report = info;
        new Thread(new Runnable() {
			@Override
			public void run() {
                try {
                    HttpRequest req = new HttpRequest(new URI(getBugReportUrl()));
                    req.addParam("appname", "Wonderfie");
                    req.addParam("msg", report.toString());
                    req.addParam("Type", "Android");
                    req.post();
                    if( !req.isFailed() )
                    {
                        // The response body is read but not used.
                        req.getResponseString();
                    }
                    else
                    {
                        // The file name is the log directory path followed by the current time in
                        // milliseconds, which is the directory that onCreate scans for resending.
                        String filename = FileStorage.getLogDirPath() + System.currentTimeMillis();
                        FileStorage.saveStream(new ByteArrayInputStream(report.toString().getBytes()), filename);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
		}).start();
	}
	
    public final int getVersionCode()
    {
        PackageManager packageManager = getPackageManager();
        int versioncode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versioncode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versioncode;
    }
    
    /**
     * 被踢下线处理
     */
    private Object kickoutLock = new Object();
    /**
     * Runs only when there is a top activity; the dialog is built on its UI thread.
     */
    public final void showKickoutDialog() {
    	ActivityStack.getInstance();
    	final BaseActivity topActivity = ActivityStack.getTopActivity();
    	if( null != topActivity )
    	{
    		topActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getInstance().dismissProgress();
					synchronized (kickoutLock) {
						// Logging out inside the lock before showing the dialog means that of
						// several quick calls only the first still sees a session and shows a
						// dialog.
						if( MemberSession.getInstance().isLoggedIn() )
						{
							MemberSession.getInstance().logout();
	                        ConfirmDialog dlg = new ConfirmDialog(topActivity);
                            dlg.setMessageRes(R.string.wf_member_kickout_msg);
                            dlg.setCancelable(false);
                            dlg.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    ActivityStack.getInstance();
                                    // Confirming finishes the activities above the home activity.
                                    ActivityStack.finishAbove(getHomeActivityClass());
                                }
                            });
                            dlg.show();
						}
					}
				}
			});
    	}
    }
    
    private Object cacheLock = new Object();
    /**
     * Work runs on a new thread; the lock keeps concurrent clears from overlapping.
     */
    public final void clearCache() {
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (cacheLock) {
					CachedRequest cache = new CachedRequest();
					cache.requestInform();
				}
			}
		}).start();
    }
    
    private String platform = "android";
    public final String getPlatform() {
        return platform;
    }

    public final void setPlatform(String name) {
        platform = name;
    }
    
    public final void sendAppBroadcast(String action, Bundle data) {
    	Intent it = new Intent();
        // Limiting the intent to this package means only this app's receivers get the broadcast.
        it.setPackage(getPackageName());
    	if( null != data )
    	{
    		it.putExtras(data);
    	}
    	it.setAction(action);
    	sendBroadcast(it);
    }

    public final Class getHomeActivityClass () {
        // Loaded by name on first use; if the class is absent the field stays null and the lookup
        // runs again on the next call.
        if( null == homeActivityClass )
        {
            try {
                homeActivityClass = Class.forName("com.galnovio.wonderfiedock.gui.DockListActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return homeActivityClass;
    }

}
