/*
 * Builds the bundled magazines and their pages from the "magazine" asset JSON, which is parsed
 * once and kept in a static field. magList maps magazine keys to a name, an image name and arrays
 * of page ids under "cover" and "inside". magDetailList maps each page id to drawable names,
 * positions and optional texts and layers. Drawable names become resource ids, so bundled pages
 * hold Integer images where stored pages hold strings. Sequence -9999 is listed first and gathers
 * the pages of every magazine.
 */
package com.galnovio.wonderfie.source.mag;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;
import com.galnovio.wonderfie.util.AssetReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MagazineCatalog {
	private static JSONObject cachedConfig = null;
	
	/**
	 * Only a successful parse is cached. If the first parse throws, the field stays null and the
	 * next call tries again.
	 */
	private static JSONObject loadConfig() throws JSONException {
		if(cachedConfig == null) {
			String json = AssetReader.readAsset("magazine");
			cachedConfig = new JSONObject(json);
		}
		
		return cachedConfig;
	}
	
	/**
	 * The -9999 entry always comes first, followed by one entry per magList key. A JSON error
	 * keeps the entries added before it.
	 */
	public static List<TemplateObject> getMagazines() {
		List<TemplateObject> objs = new ArrayList<TemplateObject>();
		objs.add(createMagazine(-9999, WFApp.getInstance().getString(R.string.wf_source_magazine_freecomb), R.drawable.mgz_freecomb));
		
		if(objs.size() == 1) {
			try {
				cachedConfig = loadConfig();
				JSONObject magList = cachedConfig.getJSONObject("magList");
				Iterator<String> it = magList.keys();
				
				while(it.hasNext()) {
					String key = it.next();
					JSONObject mag = magList.getJSONObject(key);
					String name = mag.getString("name");
					int thumb = WFApp.getInstance().getResourceId("drawable", mag.getString("img"));
					
					objs.add(createMagazine(Integer.valueOf(key), name, thumb));
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		return objs;
	}
	
	private static TemplateObject createMagazine(int seq, String name, int cover) {
		Magazine m = new Magazine();
		m.setSeq(seq);
		m.setType(1);
		m.setName(name);
		m.setImg(cover);
		
		return m;
	}
	
	/**
	 * Type 0 yields cover then inside pages, 1 only cover, and 2 only inside. For another seq the
	 * result is null when magList lacks the key, which is what sends MagDetailStore to its table.
	 * On a JSON error the list stays as far as it got: -9999 may come back partial, and a known
	 * key may come back empty.
	 */
	private static List<MagDetailItem> loadDetailItems(int magSeq, int type) {
		List<MagDetailItem> items = null;
		
		try {
			if(magSeq == -9999) {
				items = new ArrayList<MagDetailItem>();
				
				if(items.size() == 0) {
					cachedConfig = loadConfig();
					JSONObject magList = cachedConfig.getJSONObject("magList");
					JSONObject detailList = cachedConfig.getJSONObject("magDetailList");
					Iterator<String> it = magList.keys();
					
					while(it.hasNext()) {
						String key = it.next();
						JSONObject mag = magList.getJSONObject(key);
						items.addAll(collectDetails(mag, detailList, type));
					}
				}
			} else {
				cachedConfig = loadConfig();
				
				if(cachedConfig.getJSONObject("magList").has(String.valueOf(magSeq))) {
					JSONObject detailList = cachedConfig.getJSONObject("magDetailList");
					items = new ArrayList<MagDetailItem>();
					items.addAll(collectDetails(cachedConfig.getJSONObject("magList").getJSONObject(String.valueOf(magSeq)), detailList, type));
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		
		return items;
	}
	
	private static List<MagDetailItem> collectDetails(JSONObject mag, JSONObject detailList, int type) throws JSONException {
		List<MagDetailItem> items = new ArrayList<MagDetailItem>();
		
		if(type == 0 || type == 1) {
			JSONArray faces = mag.getJSONArray("cover");
			items.addAll(parseDetailItems(faces, detailList));
		}
		if(type == 0 || type == 2) {
			JSONArray faces = mag.getJSONArray("inside");
			items.addAll(parseDetailItems(faces, detailList));
		}
		
		return items;
	}
	
	private static List<MagDetailItem> parseDetailItems(JSONArray faces, JSONObject detailList) throws JSONException {
		List<MagDetailItem> items = new ArrayList<MagDetailItem>();
		int size = faces.length();
		
		for(int i=0; i<size; i++) {
			items.add(parseDetailItem(faces.getInt(i), detailList));
		}
		
		return items;
	}
	
	public static List<MagDetailItem> getDetails(int magSeq) {
		return loadDetailItems(magSeq, 0);
	}
	
	public static List<MagDetailItem> getCoverDetails(int magSeq) {
		return loadDetailItems(magSeq, 1);
	}
	
	public static List<MagDetailItem> getInsideDetails(int magSeq) {
		return loadDetailItems(magSeq, 2);
	}
	
	/**
	 * Looks up the page entry for seq in magDetailList. An empty position array falls back to the
	 * default slot, and texts and layers are parsed only when their keys exist.
	 */
	private static MagDetailItem parseDetailItem(int seq, JSONObject detailList) throws JSONException {
		JSONObject face = detailList.getJSONObject(String.valueOf(seq));
		int thumb = WFApp.getInstance().getResourceId("drawable", face.getString("thumb"));
		int imgBg = WFApp.getInstance().getResourceId("drawable", face.getString("img_bg"));
		int imgFront = WFApp.getInstance().getResourceId("drawable", face.getString("img_front"));
		JSONArray posArray = face.getJSONArray("postions");
		List<ImagePosition> positions = null;
		
		if(posArray == null || posArray.length() == 0) {
			positions = defaultPositions();
		} else {
			positions = new ArrayList<ImagePosition>();
			int size = posArray.length();
			
			for(int i=0; i<size; i++) {
				JSONObject o = posArray.getJSONObject(i);
				ImagePosition p = createPosition(o.getInt("height"), o.getInt("width"), o.getInt("left"), o.getInt("top"));
				positions.add(p);
			}
		}
		
		List<MagDetailText> mdts = null;
		
		if(face.has("texts")) {
			mdts = MagazineRecord.parseTexts(face.getString("texts"));
		}
		
		List<MagDetailLayer> mdls = null;
		
		if(face.has("layers")) {
			mdls = MagazineRecord.parseLayers(face.getString("layers"));
		}
		
		MagDetailItem mdi = createDetailItem(seq, thumb, imgBg, imgFront, positions, mdts, mdls);
		
		return mdi;
	}
	
	/**
	 * The blank page has index -9999, thumbnail blank_1_s, background blank_1, no front image (0)
	 * and the default slot. getDetailsWithBlank puts it first.
	 */
	public static MagDetailItem createBlankDetail() {
		MagDetailItem bf = createDetailItem(-9999, R.drawable.blank_1_s, R.drawable.blank_1, 0, defaultPositions(), null, null);
		
		return bf;
	}
	
	/**
	 * -9999 gives the blank page. Other seqs are read from magDetailList, with null returned when
	 * the entry is missing or malformed.
	 */
	public static MagDetailItem getDetailItem(int seq) {
		MagDetailItem mdi = null;
		if(seq == -9999) {
			mdi = createBlankDetail();
		} else {
			try {
				cachedConfig = loadConfig();
				JSONObject detailList = cachedConfig.getJSONObject("magDetailList");
				mdi = parseDetailItem(seq, detailList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mdi;
	}

	/**
	 * A single slot covering a 640×960 page from its top-left corner, the same frame as
	 * MagazineAdapter's thumbnails.
	 */
	private static List<ImagePosition> defaultPositions() {
		List<ImagePosition> list = new ArrayList<ImagePosition>();
		list.add(createPosition(960, 640, 0, 0));
		
		return list;
	}
	
	private static ImagePosition createPosition(int h, int w, int l, int t) {
		ImagePosition p = new ImagePosition();
		p.height = h;
		p.width = w;
		p.left = l;
		p.top = t;
		
		return p;
	}
	
	/**
	 * type is always 1. texts and layers are assigned only when non-null, so otherwise
	 * MagDetailItem keeps its own defaults.
	 */
	private static MagDetailItem createDetailItem(int seq, Object thumb, Object bg, Object front, List<ImagePosition> positions, List<MagDetailText> texts, List<MagDetailLayer> layers) {
		MagDetailItem bf = new MagDetailItem();
		bf.type = 1;
		bf.index = seq;
		bf.first = thumb;
		bf.second = bg;
		bf.third = front;
		bf.positions = positions;
		
		if(texts != null) {
			bf.texts = texts;
		}
		if(layers != null) {
			bf.layers = layers;
		}
		
		return bf;
	}

}
