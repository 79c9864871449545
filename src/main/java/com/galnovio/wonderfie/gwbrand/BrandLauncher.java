/*
 * Decides what to open when show() is called. show() asks the package manager which activities
 * answer a custom action. If the selfie package is the only answer, it launches that package
 * directly. Otherwise it lists the answers, ordered by how often each was picked. With no answers,
 * it shows the brand dialog handled by BrandDialogListener or opens a localized web link. The
 * single shared instance keeps the links from BrandUrlCache, and launch counts live in the "data"
 * preferences keyed by package name.
 */
package com.galnovio.wonderfie.gwbrand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ImagePicker;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;

public final class BrandLauncher {
	private BrandUrls brandUrls;
	
	/**
	 * Lazy holder idiom: the instance is created when SingletonHolder is first loaded, which the
	 * JVM does once and thread-safely.
	 */
	public static BrandLauncher getInstance() {
		return SingletonHolder.instance;
	}
	private static final class SingletonHolder {
		static final BrandLauncher instance = new BrandLauncher();
	}
	
	private BrandLauncher() {
		
	}
	
	/**
	 * Runs the fetch on the calling thread and leaves brandUrls null if no links were ever stored;
	 * openOrDownload then tries again.
	 */
	public final void init() {
		brandUrls = BrandUrlCache.load();
	}
	
	/**
	 * If other apps handle "com.torrodor.MAIN", shows them in a list with the selfie app. If
	 * only the selfie app handles it, launches it directly. If none do, shows the brand dialog
	 * when a dock connection is available, otherwise opens the brand web page.
	 */
	public final void show(final BaseActivity activity) {
		PackageManager pm = activity.getPackageManager();
		
		final Intent intent = new Intent();
		intent.setAction("com.torrodor.MAIN");
		List<ResolveInfo> resolves = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolves != null && resolves.size() != 0) {
			int pos = -1;
			for (int i = 0, size = resolves.size(); i < size; i++) {
				ResolveInfo resolve = resolves.get(i);
				if ("com.torrodor.selfie".equals(resolve.activityInfo.packageName)) {
					pos = i;
					break;
				}
			}
			ResolveInfo selfieResolve;
			if (pos >= 0) {
				selfieResolve = resolves.remove(pos);
			} else {
				selfieResolve = null;
			}
			
			// With the selfie app as the only answer, the list is skipped and the intent is pinned
			// to its package.
			if (resolves.size() == 0 && selfieResolve != null) {
				intent.setPackage(selfieResolve.activityInfo.packageName);
				activity.startActivity(intent);
				return;
			}
			
			// A null entry stands for the selfie app when it is not installed
			resolves.add(0, selfieResolve);
			
			final SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
			
			// counts runs parallel to resolves, index by index; a null entry scores 0 and an entry
			// without activityInfo scores Integer.MAX_VALUE, which sorts it first.
			List<Integer> counts = new ArrayList<Integer>();
			for (ResolveInfo resolve : resolves) {
				if (resolve != null && resolve.activityInfo != null) {
					int count = prefs.getInt(resolve.activityInfo.packageName, 0);
					counts.add(count);
				} else if (resolve != null && resolve.activityInfo == null) {
					counts.add(Integer.MAX_VALUE);
				} else {
					counts.add(0);
				}
			}
			
			// Exchange sort, largest count first, swapping both lists together so each count stays
			// with its entry. Example: counts [0, 3, 5] become [3, 0, 5], then [5, 0, 3] at i = 0,
			// and [5, 3, 0] at i = 1.
			for (int i = 0; i < counts.size(); i++) {
				for (int j = i; j < counts.size(); j++) {
					if (counts.get(j).intValue() > counts.get(i).intValue()) {
						Integer tmp = counts.get(j);
						counts.set(j, counts.get(i));
						counts.set(i, tmp);
						
						ResolveInfo resolveTmp = resolves.get(j);
						resolves.set(j, resolves.get(i));
						resolves.set(i, resolveTmp);
					}
				}
			}
			
			final Dialog dialog = new Dialog(activity, R.style.gwbrand_dialog);
			dialog.setContentView(R.layout.gwbrand_app_list);
			dialog.setCancelable(true);
			
			View cancelView = dialog.findViewById(R.id.gwbrand_close);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					dialog.cancel();
				}
			});

			ListView listView = (ListView) dialog.findViewById(android.R.id.list);
			listView.setAdapter(new AppListAdapter(activity, resolves));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ResolveInfo info = (ResolveInfo) parent.getAdapter().getItem(position);
					// Launching a listed app reuses the shared intent with its package pinned,
					// then adds one to that package's count; commit writes synchronously, so the
					// next show() sees the new order.
					if (info != null && info.activityInfo != null) {
						intent.setPackage(info.activityInfo.packageName);
						activity.startActivity(intent);
						
						int count = prefs.getInt(info.activityInfo.packageName, 0);
						count++;
						prefs.edit().putInt(info.activityInfo.packageName, count).commit();
					} else if (info != null && info.activityInfo == null) {
						if (DockManager.getInstance().isConnectAvailable()) {
							DockManager.getInstance().showDockList(activity);
						} else {
							openOrDownload((Activity) activity);
						}
					} else {
						openOrDownload((Activity) activity);
					}
					dialog.dismiss();
				}
			});
			
			dialog.show();
		} else {
			// No app answers the action: the brand dialog needs a dock connection, and without one
			// the brand web page opens.
			if (DockManager.getInstance().isConnectAvailable()) {
				final Dialog dialog = new Dialog(activity, R.style.gwbrand_dialog);
				dialog.setContentView(R.layout.gwbrand_brand_list);
				ImageView genieBtn = (ImageView) dialog.findViewById(R.id.gwbrand_genie);
				ImageView afuBtn = (ImageView) dialog.findViewById(R.id.gwbrand_afu);
				ImageView fiebotBtn = (ImageView) dialog.findViewById(R.id.gwbrand_fiebot);
				ImageView closeBtn = (ImageView) dialog.findViewById(R.id.gwbrand_close);
				
				BrandDialogListener listener = new BrandDialogListener(this, activity, dialog);
				genieBtn.setOnClickListener(listener);
				afuBtn.setOnClickListener(listener);
				fiebotBtn.setOnClickListener(listener);
				closeBtn.setOnClickListener(listener);
				
				dialog.show();
			} else {
				openOrDownload((Activity) activity);
			}
		}
	}
	
	/**
	 * Opens the link chosen by BrandUrls.getLocalizedUrl. If no links are loaded yet, the fetch
	 * runs on a new thread and the result is handled on the UI thread, unless the activity is
	 * already finishing. If the fetch still yields no links, a network error toast appears
	 * instead.
	 */
	public final void openOrDownload(final Activity activity) {
		if (brandUrls == null) {
			new Thread(new Runnable() {
				@Override
				public final void run() {
					brandUrls = BrandUrlCache.load();
					
					Activity activity2 = activity;
					if (activity2 != null && !activity2.isFinishing()) {
						activity2.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								if (brandUrls != null) {
									ImagePicker.openUrl(activity, brandUrls.getLocalizedUrl());
								} else {
									Toast.makeText(activity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}).start();
		} else {
			ImagePicker.openUrl(activity, brandUrls.getLocalizedUrl());
		}
	}
	
	/**
	 * Adapter over the reordered resolves list; positions are its indexes, so getItem returns what
	 * the click handler inspects, null included.
	 */
	private final class AppListAdapter extends BaseAdapter {
		
		Context context;
		List<ResolveInfo> resolves;
		private AppListAdapter(Context ctx, List<ResolveInfo> resolves) {
			context = ctx;
			this.resolves = resolves;
		}
		
		@Override
		public final int getCount() {
			return resolves.size();
		}
		@Override
		public final Object getItem(int position) {
			return resolves.get(position);
		}
		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their views in a ViewHolder tag, so findViewById runs only when a
			// row is first inflated.
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.gwbrand_app_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
				holder.label = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Three row kinds match the three kinds of entry: a resolved app shows its own icon
			// and label, an entry without activityInfo shows this app's icon and name, and the
			// null placeholder shows the selfie app's.
			ResolveInfo resolve = resolves.get(position);
			if (resolve != null && resolve.activityInfo != null) {
				holder.icon.setImageDrawable(resolve.loadIcon(context.getPackageManager()));
				holder.label.setText(resolve.loadLabel(context.getPackageManager()));
			} else if (resolve != null && resolve.activityInfo == null) {
				holder.icon.setImageResource(R.drawable.gwbrand_app_icon);
				holder.label.setText(R.string.app_name);
			} else {
				holder.icon.setImageResource(R.drawable.gwbrand_selfie_icon);
				holder.label.setText(R.string.gwbrand_selfie_app_name);
			}

			return convertView;
		}
		
	}
	
	private static final class ViewHolder {
		ImageView icon;
		TextView label;
	}
	
}
