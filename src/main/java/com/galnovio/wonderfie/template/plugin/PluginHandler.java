package com.galnovio.wonderfie.template.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfie.template.storage.TemplateCache;

/**
 * Background loader for two request codes. Any other code returns null.
 */
public final class PluginHandler extends AsyncLoader {

	public PluginHandler(Activity activity) {
		super(activity);
	}

	@Override
	public LoadResult fetch(int what, LoadRequest request) {
		LoadResult result = null;

		switch (what) {
		// The payload must be an Integer template type, otherwise the cast throws.
		case 20141181: {
			// downloaded templates of the requested type
			result = new LoadResult();
			result.setData(new SceneTemplateProvider().findByType((Integer) request.getPayload()));
		}
			break;
		case 20141171: {
			// templates from the plugin cache, newest sequence first
			result = new LoadResult();

			// The payload must be a Bundle holding "op" and "type". A missing "type" reads as 0.
			Bundle bundle = (Bundle) request.getPayload();
			String op = bundle.getString("op");
			int type = bundle.getInt("type");

			TemplateCache cache = new TemplateCache(op, Scene.plugin, type);
			// Success is set when checkPlugin returns false. The cached list is returned either
			// way.
			result.setSuccess(!cache.executeOn((BaseActivity) getActivity()));
			result.setData(cache.listSorted(Scene.kSeq));
			break;
		}
		}
		return result;
	}
}
