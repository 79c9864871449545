/*
 * Runs the book stack widget. onUpdate binds each widget's stack view to AppWidgetService_book. It
 * also wires every button and the item template to a broadcast back to this provider that carries
 * a custom action. onReceive then acts on that action: it opens BookActivity with the tapped
 * item's extras, flips the stack forward or back, opens the main activity, or opens the settings
 * screen. refresh sends ACTION_APPWIDGET_UPDATE, which onReceive turns into a data-changed notice
 * so that the stack's factory reloads.
 */
package com.galnovio.wonderfie.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfiebook.R;

public class AppWidgetProvider_book extends AppWidgetProvider {

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		AppLog.info(getClass(), "onReceive:" + action);

		if (action.equals("com.galnovio.album.itemclick")) {
			Intent it = new Intent(WFApp.getInstance(), BookActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// These extras are the fill-in ones from AppWidgetViewsFactory.getViewAt (album_seq
			// and position), merged into the click template along with the widget ID.
			it.putExtras(intent.getExtras());
			WFApp.getInstance().startActivity(it);
			
		} else if (action.equals("com.galnovio.album.shownext")) {
			// The RemoteViews is pushed to every instance of this provider, so all placed widgets
			// flip together.
			RemoteViews rviews = new RemoteViews(context.getPackageName(), R.layout.appwidget_book);
			rviews.showNext(R.id.stack_view);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context, AppWidgetProvider_book.class);
			manager.updateAppWidget(componentName, rviews);
			
		} else if (action.equals("com.galnovio.album.showprior")) {
			RemoteViews rviews = new RemoteViews(context.getPackageName(), R.layout.appwidget_book);
			rviews.showPrevious(R.id.stack_view);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context, AppWidgetProvider_book.class);
			manager.updateAppWidget(componentName, rviews);
			
		} else if (action.equals("com.galnovio.album.gotomain")) {
			Intent it = new Intent(Intent.ACTION_MAIN);
	        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        it.addCategory(Intent.CATEGORY_LAUNCHER);
	        ComponentName cn = new ComponentName(WFApp.getInstance(), "com.galnovio.gwhome.MainActivity");
	        it.setClassName(WFApp.getInstance(), cn.getClassName());
	        WFApp.getInstance().startActivity(it);
	        
		} else if (action.equals("com.heimavistat.album.settings")) {
			Intent it = new Intent(WFApp.getInstance(), AppWidgetSettingActivity.class);
	        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        WFApp.getInstance().startActivity(it);
	        
		}  else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Marks the stack data stale for every instance of this provider, which makes the
			// factory's onDataSetChanged run again.
			int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, AppWidgetProvider_book.class));	
			manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stack_view);
		}
		
		// For ACTION_APPWIDGET_UPDATE the base class calls onUpdate only when the intent carries
		// widget IDs; the broadcast from refresh has none, so only the branch above acts on it.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AppLog.info(getClass(), "appwidget update");
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			Intent intent = new Intent(context, AppWidgetService_book.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Intents that differ only in extras compare as equal, so the widget ID is encoded
			// into the data URI to keep each widget's adapter intent distinct.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews rviews = new RemoteViews(context.getPackageName(), R.layout.appwidget_book);
			rviews.setRemoteAdapter(appWidgetId, R.id.stack_view, intent);
			rviews.setEmptyView(R.id.stack_view, R.id.empty_view);

			PendingIntent pendingIntent = createPendingIntent(context, appWidgetId, intent, "com.galnovio.album.itemclick");
			rviews.setPendingIntentTemplate(R.id.stack_view, pendingIntent);

			pendingIntent = createPendingIntent(context, appWidgetId, intent, "com.galnovio.album.shownext");
			rviews.setOnClickPendingIntent(R.id.btn_next, pendingIntent);

			pendingIntent = createPendingIntent(context, appWidgetId, intent, "com.galnovio.album.showprior");
			rviews.setOnClickPendingIntent(R.id.btn_prior, pendingIntent);

			pendingIntent = createPendingIntent(context, appWidgetId, intent, "com.galnovio.album.gotomain");
			rviews.setOnClickPendingIntent(R.id.btn_main, pendingIntent);
			
			// An empty stack also leads to the main activity when tapped.
			rviews.setOnClickPendingIntent(R.id.empty_view, pendingIntent);
			
			pendingIntent = createPendingIntent(context, appWidgetId, intent, "com.heimavistat.album.settings");
			rviews.setOnClickPendingIntent(R.id.btn_settings, pendingIntent);
			
			appWidgetManager.updateAppWidget(appWidgetId, rviews);

			AppLog.info(getClass(), "update appwidget");
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Every PendingIntent uses request code 0 and no flags, so the action and the data URI copied
	 * from the adapter intent are what keep them apart. A click comes back to onReceive with that
	 * action and the widget ID.
	 */
	private static PendingIntent createPendingIntent(Context context, int appWidgetId, Intent intent, String action) {
		Intent clickIntentTemplate = new Intent(context, AppWidgetProvider_book.class);
		clickIntentTemplate.setAction(action);
		clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		clickIntentTemplate.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntentTemplate, 0);
		return pendingIntent;
	}
	
	/**
	 * Called from the settings screen after a save. The broadcast names no widget IDs, so it
	 * reloads the stack data without rebuilding the views.
	 */
	public static void refresh() {
		AppLog.info(AppWidgetProvider_book.class, "appwidget refresh");
		Intent intent = new Intent();
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        WFApp.getInstance().sendBroadcast(intent);
	}
}
