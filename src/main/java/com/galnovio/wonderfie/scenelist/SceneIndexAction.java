/*
 * Background loader that, for tag 2014101301, joins the scenes from SceneLoader with the type-1
 * templates and finds the position of the request's payload scene by its seq. It returns both in a
 * map under "list" and "index"; any other tag gives a null result.
 */
package com.galnovio.wonderfie.scenelist;

import android.app.Activity;

import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.source.scene.SceneLoader;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SceneIndexAction extends AsyncLoader {
	public SceneIndexAction (Activity activity) {
		super(activity);
	}

	@Override
	public final LoadResult fetch (int tag, LoadRequest request) {
		LoadResult result = null;
		switch (tag) {
			case 2014101301:
				List<Object> list = SceneLoader.loadScenes();
				SceneTemplateProvider provider = new SceneTemplateProvider();
				// Templates are appended after the loaded scenes, and every entry is later cast to
				// Scene.
				list.addAll(provider.findByType(1));
				Scene selected = (Scene)request.getPayload();
				// The index stays 0 when nothing matches. For example, seqs [5, 7, 9] with a
				// selected seq of 9 give 2, and a selected seq of 3 gives 0. A null payload gives
				// -1.
				int selectedIndex = 0;
				if(selected!=null) {
					// matching starts at the second entry
					for (int i = 1; i < list.size(); i++) {
						Scene scene = (Scene) list.get(i);
						if (selected.getSeq() == scene.getSeq()) {
							selectedIndex = i;
							break;
						}
					}
				}
				else{
					selectedIndex = -1;
				}
				Map<String, Object> map = new HashMap<String, Object> ();
				map.put("list",list);
				map.put("index",selectedIndex);
				result = new LoadResult(map);
				break;
		}
		return result;
	}

}
