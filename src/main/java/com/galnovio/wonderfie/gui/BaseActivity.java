/*
 * Base activity for the app's screens. onCreate runs a fixed startup sequence and calls subclass
 * hooks in this order: onPreCreate, content view, action bar and title bar, initViews, broadcast
 * registration, then initData. It keeps the ActivityStack in step by pushing itself in onCreate
 * and removing itself in finish and in startWithOptions. Across activities it shares an
 * "app_background" flag in the "data" preferences: onStop sets it and the next onResume clears it,
 * so the trigger classes get paired background and foreground calls. When finishing, onDestroy
 * unregisters the receiver and aborts the HTTP requests collected through addRequest.
 */
package com.galnovio.wonderfie.gui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galnovio.wonderfie.IAppTrigger;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfiebasic.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity implements LifecycleListener {
	/**
	 * Created on the first addRequest. It is set back to null once onDestroy has aborted the
	 * requests; null and empty both mean no requests are pending.
	 */
	List<HttpRequest> requests;
	/**
	 * True only when the launching intent carried "startActivityDef", which launchIntent and
	 * startWithOptions always add; otherwise setupTitleBar swaps the back icon for the close icon.
	 */
	private boolean launchedFromDefault;
	private BroadcastReceiver accountReceiver;
	private TextView titleView;
	private ImageView iconView;
	/**
	 * Set by onLowMemory and onUserLeave. onResume consumes it and also resets trimScheduled, so
	 * scheduleTrim can act again.
	 */
	private boolean reloadPending = false;
	/**
	 * Once true, scheduleTrim returns at once until onResume clears this flag while reloadPending
	 * is set.
	 */
	private boolean trimScheduled = false;

	public final void addRequest (HttpRequest req) {
		if (requests == null)
			requests = new ArrayList<HttpRequest>();
		requests.add(req);
	}

	public final void removeRequest (HttpRequest req) {
		if (requests != null)
			requests.remove(req);
	}

	@Override
	protected final void onCreate (Bundle savedInstanceState) {
		// The activity is pushed before anything else, so ActivityStack already holds it while the
		// subclass hooks below run.
		ActivityStack.getInstance().pushActivity(this);
		onPreCreate(savedInstanceState);

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Defaults to false when the extra is absent, for example when the system or an outside
		// intent starts the activity.
		launchedFromDefault = intent.getBooleanExtra("startActivityDef", false);

		int layoutId = getLayoutId();
		// -1 is the default from getLayoutId and selects createContentView; the content view must
		// exist before setupActionBar, because setupTitleBar finds its views by id.
		if (layoutId != -1) {
			setContentView(layoutId);
		} else {
			setContentView(createContentView());
		}

		setupActionBar();
		initViews(savedInstanceState);

		// The filter collects login and logout when wantsAccountEvents is true, plus whatever
		// onRegisterActions adds. The receiver is registered only if at least one action ended up
		// in the filter, so otherwise accountReceiver stays null and onDestroy does not unregister
		// it.
		IntentFilter broadcastFilter = new IntentFilter();
		if (wantsAccountEvents()) {
			addAction("com.galnovio.wonderfie.action.login", broadcastFilter);
			addAction("com.galnovio.wonderfie.action.logout", broadcastFilter);
		}
		onRegisterActions(broadcastFilter);
		Iterator<String> iter = broadcastFilter.actionsIterator();
		if (iter != null && iter.hasNext()) {
			if (accountReceiver == null) {
				accountReceiver = new BroadcastReceiver() {
					@Override
					public final void onReceive (Context context, Intent intent) {
						String action = intent.getAction();
						if ("com.galnovio.wonderfie.action.login".equals(action)) {
							onLoggedIn();
						} else if ("com.galnovio.wonderfie.action.logout".equals(action)) {
							// logout needs no handling here
						} else {
							// Every action other than login and logout is handed to the subclass
							// hook.
							onIntentReceived(context, intent);
						}
					}
				};
			}
			// Not exported, so only the app's own broadcasts (sendAppBroadcast) reach it; before
			// Android 13 there is no such flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(accountReceiver, broadcastFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(accountReceiver, broadcastFilter);
			}
		}

		// Runs last, after the views and the receiver are in place.
		initData(savedInstanceState);
	}

	/**
	 * Null or empty action strings are skipped instead of being added to the filter.
	 */
	protected static void addAction (String action, IntentFilter broadcastFilter) {
		if (!TextUtils.isEmpty(action))
			broadcastFilter.addAction(action);
	}

	protected void setupActionBar () {
		ActionBar actionBar = getActionBar();
		// With no ActionBar, setupTitleBar is never reached; it calls getActionBar() without a
		// null check.
		if (actionBar == null)
			return;

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		// pretend there is no hardware menu key so the overflow menu is shown
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reads and writes a private framework field through reflection. Any failure, for
			// example when the field does not exist, is printed and setup goes on to the title
			// bar.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setupTitleBar();
	}

	protected void setupTitleBar () {
		View titleBar = LayoutInflater.from(this).inflate(R.layout.title_bar, null);
		getActionBar().setCustomView(titleBar);

		// setTitle2 makes the text visible; the icon branch below may hide it again.
		setTitle2(getTitleText());

		int iconResId = getIconResId();
		// A positive resource id shows the icon in place of the text title; the default of 0 keeps
		// the text.
		if (iconResId > 0) {
			getTitleView().setVisibility(View.GONE);
			getIconView().setImageResource(iconResId);
			getIconView().setVisibility(View.VISIBLE);
		} else {
			getTitleView().setVisibility(View.VISIBLE);
			getIconView().setVisibility(View.GONE);
		}

		if (hasBackButton()) {
			ImageView btnBack = (ImageView)findViewById(R.id.title_back);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					finish();
				}
			});

			if (!launchedFromDefault)
				btnBack.setImageResource(R.drawable.basic_ic_title_close);
		} else {
			findViewById(R.id.title_back).setVisibility(View.GONE);
			findViewById(R.id.title_back_area).setVisibility(View.GONE);
		}
	}

	/**
	 * Create the content view to render.
	 */
	protected View createContentView () {
		return null;
	}

	/**
	 * The first non-null lookup is cached; a null result is looked up again on the next call.
	 */
	protected final TextView getTitleView () {
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.title_text);
		return titleView;
	}

	private ImageView getIconView () {
		if (iconView == null)
			iconView = (ImageView)findViewById(R.id.title_icon);
		return iconView;
	}

	/**
	 * Always forces the text visible, even when setupTitleBar hid it in favour of an icon.
	 */
	public final void setTitle2 (String text) {
		getTitleView().setText(text);
		getTitleView().setVisibility(View.VISIBLE);
	}

	protected boolean hasBackButton () {
		return true;
	}

	protected String getTitleText () {
		return "";
	}

	protected int getIconResId () {
		return 0;
	}

	/**
	 * Called before super.onCreate.
	 * 
	 * @param savedInstanceState
	 *            Bundle in which the most recent instance state of the object
	 *            is stored.
	 */
	protected void onPreCreate (Bundle savedInstanceState) {
	}

	/**
	 * Called by the BaseActivity class during startup, after the content view
	 * and the action bar are set up.
	 * 
	 * @param savedInstanceState
	 *            Bundle in which the most recent instance state of the object
	 *            is stored.
	 */
	protected void initViews (Bundle savedInstanceState) {
	}

	/**
	 * Called by the BaseActivity class at the end of startup.
	 */
	protected void initData (Bundle savedInstanceState) {
	}

	@Override
	protected void onResume () {
		super.onResume();
		String pageName = getPageName();
		// A null page name skips screen tracking.
		if (pageName != null)
			Analytics.getInstance().trackScreen(this, pageName);

		if (reloadPending) {
			reloadPending = false;
			trimScheduled = false;
		}

		// commit() writes the cleared flag synchronously before the triggers run, so a second
		// onResume does not repeat them. Each class named in IAppTrigger.triggers is created with
		// its no-argument constructor; a failure is printed and the loop moves on to the next
		// name. Worker threads are woken only on this background-to-foreground transition.
		SharedPreferences sharedPref = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
		boolean inBackground = sharedPref.getBoolean("app_background", false);
		if (inBackground) {
			sharedPref.edit().putBoolean("app_background", false).commit();
			String[] trigger = IAppTrigger.triggers;
			for (int i = 0; i < trigger.length; i++) {
				try {
					((IAppTrigger)Class.forName(trigger[i]).newInstance()).foreground();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			WorkerThread.notifyAllWorkers();
		}
	}

	@Override
	protected void onStop () {
		super.onStop();

		// Marks the app as backgrounded only when DeviceInfo reports it is no longer in the
		// foreground, so moving between the app's own activities does not fire the background
		// triggers.
		if (!DeviceInfo.isAppInForeground()) {
			SharedPreferences sharedPref = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
			sharedPref.edit().putBoolean("app_background", true).commit();
			String[] trigger = IAppTrigger.triggers;
			for (int i = 0; i < trigger.length; i++) {
				try {
					((IAppTrigger)Class.forName(trigger[i]).newInstance()).background();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		// Cleanup runs only when the activity is really finishing, not when it is destroyed and
		// recreated.
		if (isFinishing()) {
			if (accountReceiver != null)
				unregisterReceiver(accountReceiver);

			scheduleTrim();

			// On the main thread, the aborts run on a new thread. requests becomes null only
			// after they complete.
			if (requests == null || requests.size() == 0) {
				requests = null;
			} else if (DeviceInfo.isMainThread()) {
				(new Thread(new Runnable() {
					public void run () {
						abortRequests();
						requests = null;
					}
				})).start();
			} else {
				abortRequests();
				requests = null;
			}

			// An empty view replaces the content so the old view tree is no longer held by the
			// window before the GC hints.
			setContentView(new View(this));
			System.gc();
			System.runFinalization();
		}
	}

	/**
	 * Name of the page for analytics; return null to skip screen tracking.
	 */
	protected abstract String getPageName ();

	public void onLoggedIn () {
	}

	public final void startActivity2 (Class clazz) {
		startWithOptionsClass(null, clazz);
	}

	/**
	 * Unlike the other launch methods, this one adds no "startActivityDef" extra and no custom
	 * transition.
	 */
	public final void startActivityForResult2 (Class _clazz, int requestCode) {
		String clazz = _clazz.getName();
		Intent intent = new Intent();
		intent.setClassName(this, clazz);
		startActivityForResult(intent, requestCode);
	}

	public final void startWithOptionsClass (LaunchRequest options, Class clazz) {
		startWithOptionsName(options, clazz.getName());
	}

	/**
	 * The options' extras are copied onto the intent. A request code other than -1 leads to
	 * startActivityForResult with no extra or transition; otherwise startWithOptions handles stack
	 * clearing and finishing.
	 */
	public final void startWithOptionsName (LaunchRequest options, String clazz) {
		Intent intent = new Intent();
		intent.setClassName(this, clazz);
		if (options != null) {
			Bundle bundle = options.getExtras();
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			int requestCode = options.getRequestCode();
			if (requestCode != -1) {
				startActivityForResult(intent, requestCode);
				return;
			}
			startWithOptions(options, intent);
		} else {
			launchIntent(intent);
		}
	}

	public final void startWithOptions (LaunchRequest options, Intent intent) {
		boolean finish = false;

		// isStarted takes priority over getTargetName. In both cases this activity is removed from
		// the stack before finishAll or finishAbove, and is then finished by the finish() call
		// below, after the new activity has started.
		if (options == null) {
			launchIntent(intent);
			return;
		} else if (options.isStarted()) {
			ActivityStack.getInstance().removeActivity(this);
			ActivityStack.getInstance().finishAll();
			finish = true;
		} else {
			String parent = options.getTargetName();
			if (!TextUtils.isEmpty(parent)) {
				ActivityStack.getInstance().removeActivity(this);
				ActivityStack.getInstance().finishAbove(parent);
				finish = true;
			}
		}

		intent.putExtra("startActivityDef", true);
		startActivity(intent);
		if (finish || options.isFinished()) finish();
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
	}

	private void launchIntent (Intent intent) {
		if (intent == null)
			return;
		intent.putExtra("startActivityDef", true);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
	}

	@Override
	public void finish () {
		// finish() always removes the activity from ActivityStack, including when subclasses or
		// the back button call it.
		super.finish();
		ActivityStack.getInstance().removeActivity(this);
	}

	/**
	 * Override this event hook if you have other event types to listen to in this activity.
	 */
	protected void onRegisterActions (IntentFilter broadcastFilter) {
	}

	/**
	 * Override this event hook if you have other event types to handle.
	 */
	protected void onIntentReceived (Context context, Intent intent) {
	}

	/**
	 * Override this method to return true if the activity should listen for logins and logouts.
	 */
	protected boolean wantsAccountEvents () {
		return false;
	}

	/**
	 * If your layout is static, override this method to return the layout's resource id.
	 * 
	 * @return the resource id, or -1 to use {@link #createContentView()}.
	 */
	protected int getLayoutId () {
		return -1;
	}

	@Override
	public boolean onMenuOpened (int featureId, Menu menu) {
		// Only the action bar's overflow menu is affected, and only when its class is named
		// "MenuBuilder". It calls a non-public method through reflection so item icons are shown;
		// any failure is ignored and the menu opens as usual.
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onLowMemory () {
		super.onLowMemory();
		reloadPending = true;
		scheduleTrim();
	}

	@Override
	public final void onUserLeave () {
		reloadPending = true;
	}

	@Override
	public final void scheduleTrim () {
		// Repeated calls do nothing until the flag is reset in onResume.
		if (trimScheduled)
			return;
		trimScheduled = true;

		runOnUiThread(new Runnable() {
			@Override
			public final void run () {
			}
		});
	}

	private void abortRequests () {
		// The size is read once. Null entries are skipped, and the list is emptied after every
		// request has been aborted.
		for (int i = 0, s = requests.size(); i < s; i++) {
			HttpRequest r = requests.get(i);
			if (r != null)
				r.abort();
		}
		requests.clear();
	}

	public final void reportResourceEvent (int value) {
		// The event name is the string resource looked up from the id; the extra is always empty.
		Analytics.getInstance().trackEvent(getPageName(), getString(value), "");
	}

	public final void reportResourceEventWithExtra (int eventResourceId, String extra) {
		Analytics.getInstance().trackEvent(getPageName(), getString(eventResourceId), extra);
	}

	public final void reportEvent (String eventName) {
		Analytics.getInstance().trackEvent(getPageName(), eventName, "");
	}
}
