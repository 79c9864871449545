/*
 * Lazily created singleton that parses the dock catalog from the "dock" asset once, keeping items
 * by key in file order. It stores the user's chosen models in preferences as a JSON array of keys.
 * It opens connection or list screens, resolving some activity classes by name through reflection.
 * launchDockItem first requires the connect class to resolve. It then stores the item's supported
 * device and remote lists in ProductPrefs and branches on sdkId. showDockList either launches the
 * single catalog item or opens a list page chosen by configuration.
 */
package com.galnovio.wonderfiedock.model;

import android.text.TextUtils;

import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.galnovio.wonderfiedock.gui.DockSwitchActivity;
import com.torrodor.util.ProductPrefs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DockManager {
	/**
	 * A duplicate "key" replaces the earlier item in the map but its original position; keyList
	 * then holds that key twice.
	 */
	private LinkedHashMap<String, DockItem> itemMap = new LinkedHashMap<String, DockItem>();
	private ArrayList<String> keyList = new ArrayList<String>();
	
	/**
	 * Stay null while Class.forName fails, and loading is retried on every access, so lookups
	 * never cache a failure.
	 */
	private Class connectClass;
	private Class shutterClass;
	
	private DockManager() {
		loadConnectClass();
		loadShutterClass();
		
        // A null asset leaves both collections empty.
        String jsonStr = AssetReader.readAsset("dock");
		if (jsonStr != null) {
			try {
				JSONArray array = new JSONArray(jsonStr);
				int arraySize = array.length();
				for (int i = 0; i < arraySize; i++) {
					// Nested catches limit damage: bad top-level JSON yields an empty catalog, a
					// bad group skips that whole group, and a bad item skips only that item.
					try {
						String group = array.getJSONObject(i).getString("name");
						
						JSONArray dockList = array.getJSONObject(i).getJSONArray("dock");
						int dockNum = dockList.length();
						for (int j = 0; j < dockNum; j++) {
							try {
								DockItem item = new DockItem();
								JSONObject obj = dockList.getJSONObject(j);
								String key = obj.getString("key");
								item.setName(obj.getString("name"));
								item.setGroup(group);
								item.setSdkId(obj.getString("sdkId"));
								item.setSdkRef(obj.getString("sdkRef"));
								item.setIcon(obj.getString("icon"));
								item.setLabel(obj.getString("label"));
								item.setSupportDocks(parseStringList(obj, "supportDocks"));
								item.setSupportRemotes(parseStringList(obj, "supportRemotes"));
								
								// Reached only after every required string field is read, so a
								// partial item is never stored.
								itemMap.put(key, item);
								keyList.add(key);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			} catch (JSONException e3) {
				e3.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns a new list only for a present, non-empty array that parses fully. A missing key, an
	 * empty array or a JSONException all give null.
	 */
	private static List<String> parseStringList(JSONObject obj, String name) {
		if (obj.has(name)) {
			try {
				JSONArray array = obj.getJSONArray(name);
				int length = array.length();
				if (length > 0) {
					List<String> list = new ArrayList<String>();
					for (int i = 0; i < length; i++)
						list.add(array.getString(i));
					return list;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Calls loadConnectClass each time, so a class that resolves later is still picked up.
	 */
	public boolean isConnectAvailable() {
		loadConnectClass();
		
		return connectClass != null;
	}
	
	public static DockManager getInstance() {
		return InstanceHolder.instance;
	}
	
	private static final class InstanceHolder {
		/**
		 * JVM class initialisation runs the constructor once, on the first getInstance call, and
		 * is thread-safe.
		 */
		private static DockManager instance = new DockManager();
	}
	
	//--------------------------------------------------------------------------
	
	private void loadConnectClass() {
		if (connectClass == null) {
			try {
				String name = ConfigManager.getInstance().getString("WonderfieDock", "connectClass");
				// A configured class name overrides the default; a null or empty value falls back
				// to the default name.
				connectClass = Class.forName(TextUtils.isEmpty(name) ? "com.torrodor.device.Connect" : name);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadShutterClass() {
		if (shutterClass == null) {
			try {
				shutterClass = Class.forName("com.torrodor.shutter.Main");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Class getConnectClass() {
		loadConnectClass();
		
		return connectClass;
	}
	
	private Class getShutterClass() {
		loadShutterClass();
		
		return shutterClass;
	}
	
	/**
	 * Returns the internal collection itself, not a copy.
	 */
	public List<String> getKeyList() {
		return keyList;
	}
	
	public LinkedHashMap<String, DockItem> getItemMap() {
		return itemMap;
	}
	
	public DockItem getItem(String key) {
		return itemMap.get(key);
	}
	
	public List<String> getMyModels() {
		List<String> myModels = new ArrayList<String>();
		
		try {
			// Keeps only keys present in the catalog, once each, in stored order. Stored
			// ["b","x","b"] with catalog keys a and b gives ["b"]. A parse error returns whatever
			// was collected before it.
			JSONArray myIds = new JSONArray(Preferences.getPreferences().getString("dock_my_models", "[]"));
			int myNum = myIds.length();
			for (int i = 0; i < myNum; i++) {
				String key = myIds.getString(i);
				if (keyList.contains(key) && !myModels.contains(key))
					myModels.add(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return myModels;
	}
	
	public void addMyModel(String key) {
		List<String> myModels = getMyModels();
		if (myModels.contains(key))
			myModels.remove(key);
		// Moves the key to the front, most recent first: ["a","b"] plus "b" gives ["b","a"].
		// Unknown keys get saved but are filtered out on the next read.
		myModels.add(0, key);
		saveMyModels(myModels);
	}
	
	public void removeMyModel(String key) {
		List<String> myModels = getMyModels();
		// Writes preferences only when something was actually removed.
		if (myModels.contains(key)) {
			myModels.remove(key);
			saveMyModels(myModels);
		}
	}
	
	private static void saveMyModels(List<String> myModels) {
		JSONArray array = new JSONArray();
		for (String model : myModels)
			array.put(model);
		
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		Preferences.getPreferences().edit().putString("dock_my_models", array.toString()).apply();
	}
	
	//--------------------------------------------------------------------------
	
	// Launch the device connection page for a dock item.
	public boolean launchDockItem(final BaseActivity activity, final DockItem item) {
		if (item == null)
			return false;
		
		String sdkIdStr = item.getSdkId();
		String sdkRefStr = item.getSdkRef();
		List<String> supportDocks = item.getSupportDocks();
		List<String> supportRemotes = item.getSupportRemotes();
		
		boolean isLaunched = false;
		
		// Returns false before touching ProductPrefs when the connect class does not resolve.
		if (!isConnectAvailable())
			return false;
		
		// Stored even when null, replacing any lists set by an earlier launch.
		ProductPrefs.setDeviceList(supportDocks);
		ProductPrefs.setRemoteList(supportRemotes);
		
		// Each known sdkId returns true, even when only the unsupported-version dialog was shown.
		// An unknown sdkId returns false, but the lists above are already stored.
		if ("FieBot".equals(sdkIdStr)) {
			openFieBot(activity, sdkRefStr);
			
			isLaunched = true;
		} else if ("Stick".equals(sdkIdStr)) {
			if (isConnectAvailable()) {
				// Devices below API level 18 are not supported.
				if (DeviceInfo.getSdkVersion() < 18) {
					ConfirmDialog dialog = new ConfirmDialog(activity);
					dialog.setMessageRes(R.string.fiebot_system_unsupport);
					dialog.addConfirmButton(android.R.string.ok, null);
					dialog.show();
				} else {
					activity.reportResourceEvent(R.string.ga_home_dock_camera_stick);
					
					ProductPrefs.setChoiceProduct(activity, sdkRefStr);
					activity.startActivity2(getConnectClass());
				}
			}
			
			isLaunched = true;
		} else if ("Shutter".equals(sdkIdStr)) {
			if (isConnectAvailable()) {
				activity.reportResourceEvent(R.string.ga_home_dock_camera_shutter);
				
				activity.startActivity2(getShutterClass());
			}
			
			isLaunched = true;
		}

		return isLaunched;
	}
	
	// Open FieBot device connection page.
	public void openFieBot(final BaseActivity activity, String sdkRef) {
		if (!isConnectAvailable())
			return;
		
		// Devices below API level 18 are not supported.
		if (DeviceInfo.getSdkVersion() < 18) {
			ConfirmDialog dialog = new ConfirmDialog(activity);
			dialog.setMessageRes(R.string.fiebot_system_unsupport);
			dialog.addConfirmButton(android.R.string.ok, null);
			dialog.show();
		} else {
			activity.reportResourceEvent(R.string.ga_home_dock_camera);
			
			ProductPrefs.setChoiceProduct(activity, sdkRef);
			// This path uses startWithOptionsClass, whereas the Stick path in launchDockItem uses
			// startActivity2.
			activity.startWithOptionsClass(null, getConnectClass());
		}
	}
	
	// Show the dock model selection list, or launch the only model directly.
	public void showDockList(final BaseActivity activity) {
		// Becomes true only when the catalog has exactly one key and that item was launched
		// directly, skipping the list page.
		boolean bOneBtn = false;
		
		// Force display list page.
		if ("true".equalsIgnoreCase(ConfigManager.getInstance().getString("WonderfieDock", "listForce")))
			bOneBtn = false;
		else {
			List<String> keys = DockManager.getInstance().getKeyList();
			if (keys.size() == 1) {
				DockItem item = getItem(keys.get(0));
				launchDockItem(activity, item);
				bOneBtn = true;
			}
		}
		
		if (!bOneBtn) {
			// "switch" and "custom" are matched ignoring case; any other value, including null,
			// opens the general list.
			String listType = ConfigManager.getInstance().getString("WonderfieDock", "listType");
			if ("switch".equalsIgnoreCase(listType)) {
				// Open switch list page.
				activity.startActivity2(DockSwitchActivity.class);
			} else if ("custom".equalsIgnoreCase(listType)) {
				// Open custom list page.
				try {
					Class dockListClass = Class.forName(ConfigManager.getInstance().getString("WonderfieDock", "listClass"));
					// Starts whatever class is named in configuration; if it cannot be found, only
					// a stack trace is logged.
					activity.startActivity2(dockListClass);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// Open general list page (default).
				activity.startActivity2(DockListActivity.class);
			}
			
			// Reported whenever the list path is taken, even if the custom class failed to load.
			activity.reportResourceEvent(R.string.wf_dock_select_model);
		}
	}
}
