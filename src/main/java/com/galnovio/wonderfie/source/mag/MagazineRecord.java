/*
 * Holds one magazine's info. load() reads it from the props map that MagDetailStore.fetchInfo
 * fills. The class also converts page texts and layers between lists and the JSON array text that
 * MagDetailStore keeps in its table, and the text converters use the same keys in both directions.
 */
package com.galnovio.wonderfie.source.mag;

import android.text.TextUtils;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MagazineRecord {

	/**
	 * Must be set before load() is called; load reads every field from it.
	 */
	Map<String, Object> props;
	
	int categorySeq;
	String name;
	float price;
	String detail;
	String defaultTitles;
	String shareMsgs;
	long detailTick;
	List<MagDetailItem> details;
	long fileSize;
	boolean fixed;
	
	/**
	 * Copies props into fields, then turns the "Rows" JSON array text into details. img_s, img_bg
	 * and img_front go to first, second and third, matching the store's thumb, background and
	 * front columns. details stays null when Rows has no entries. An unparsable Rows is only
	 * logged, and the scalar fields already set are kept.
	 */
	public final void load() {
		this.categorySeq = CommonUtils.getInt(this.props, "CategorySeq", 0);
		this.name = CommonUtils.getString(this.props, "name", "");
		this.price = CommonUtils.getFloat(this.props, "price");
		this.detailTick = CommonUtils.getLong(this.props, "DetailTick");
		this.detail = CommonUtils.getString(this.props, "detail", "");
		this.defaultTitles = CommonUtils.getString(this.props, "DefaultTitles", "");
		this.shareMsgs = CommonUtils.getString(this.props, "ShareMsgs", "");
		this.fileSize = CommonUtils.getLong(this.props, "fsize");
		this.fixed = CommonUtils.getInt(this.props, "FixYn", 0) == 1;
		
		try {
			JSONArray rows = new JSONArray(CommonUtils.getString(this.props, "Rows", ""));
			int size = rows.length();
			
			if(size > 0) {
				this.details = new ArrayList<MagDetailItem>();
		    	
		    	for(int i=0; i<size; i++) {
		    		MagDetailItem item = new MagDetailItem();
		    		JSONObject o = rows.getJSONObject(i);
		    		item.cover = CommonUtils.optInt(o, "CoverYn", 0) == 1;
		    		item.first = CommonUtils.optString(o, "img_s", "");
		    		item.second = CommonUtils.optString(o, "img_bg", "");
		    		item.third = CommonUtils.optString(o, "img_front", "");
		    		item.positions = TemplateObject.parseImagePostion(CommonUtils.optString(o, "position", ""));
		    		
		    		if(o.has("texts")) {
		    			item.texts = parseTexts(o.getString("texts"));
		    		}
		    		
		    		if(o.has("layers")) {
		    			item.layers = parseLayers(o.getString("layers"));
		    		}
		    		
		    		details.add(item);
		    	}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an empty string, an empty array or a parse error, never an empty list.
	 * Missing keys take defaults, with align defaulting to center. The JSON keys "size" and
	 * "rotate" fill fontSize and rotation.
	 */
	public static List<MagDetailText> parseTexts(String jsonArray) {
		if(!TextUtils.isEmpty(jsonArray)) {
			try {
				JSONArray arr = new JSONArray(jsonArray);
				int size = arr.length();
				
				if(size > 0) {
					List<MagDetailText> texts = new ArrayList<MagDetailText>();
					
					for(int i=0; i<size; i++) {
						JSONObject o = arr.getJSONObject(i);
						MagDetailText text = new MagDetailText();
						text.width = CommonUtils.optInt(o, "width", 0);
			    		text.height = CommonUtils.optInt(o, "height", 0);
			    		text.top = CommonUtils.optInt(o, "top", 0);
			    		text.left = CommonUtils.optInt(o, "left", 0);
			    		text.text = CommonUtils.optString(o, "text", "");
			    		text.font = CommonUtils.optString(o, "font", "");
			    		text.fontSize = CommonUtils.optInt(o, "size", 0);
			    		text.align = CommonUtils.optString(o, "align", "center");
			    		text.color = CommonUtils.optString(o, "color", "");
			    		text.rotation = CommonUtils.optInt(o, "rotate", 0);
						texts.add(text);
					}
					
					return texts;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Writes the keys parseTexts reads, so a list round-trips. Null or empty input gives "[]",
	 * which parseTexts turns back into null. An error midway returns the objects written so far.
	 */
	public static JSONArray toTextsJson(List<MagDetailText> texts) {
		JSONArray arr = new JSONArray();
		
		if(texts != null && texts.size() != 0) {
			try {
				int size = texts.size();
				
				for(int i=0; i<size; i++) {
					MagDetailText text = texts.get(i);
					JSONObject o = new JSONObject();
					o.put("width", text.width);
					o.put("height", text.height);
					o.put("left", text.left);
					o.put("top", text.top);
					o.put("text", text.text);
					o.put("font", text.font);
					o.put("size", text.fontSize);
					o.put("align", text.align);
					o.put("color", text.color);
					o.put("rotate", text.rotation);
					arr.put(o);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return arr;
	}
	
	/**
	 * Entries for which MagDetailLayer.fromJsonObject returns null are dropped, so a non-empty
	 * array can still yield an empty list.
	 */
	public static List<MagDetailLayer> parseLayers(String jsonArray) {
		if(!TextUtils.isEmpty(jsonArray)) {
			try {
				JSONArray arr = new JSONArray(jsonArray);
				int size = arr.length();
				
				if(size > 0) {
					List<MagDetailLayer> layers = new ArrayList<MagDetailLayer>();
					
					for(int i=0; i<size; i++) {
						JSONObject o = arr.getJSONObject(i);
						MagDetailLayer layer = MagDetailLayer.fromJsonObject(o);
						if(layer != null) {
							layers.add(layer);
						}
					}
					
					return layers;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Each layer serializes itself. Null or empty input gives an empty array, and an error midway
	 * keeps the layers already added.
	 */
	public static JSONArray toLayersJson(List<MagDetailLayer> layers) {
		JSONArray arr = new JSONArray();
		
		if(layers != null && layers.size() != 0) {
			try {
				int size = layers.size();
				
				for(int i=0; i<size; i++) {
					arr.put(layers.get(i).toJson());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return arr;
	}
	
	public final String getShareMsgs() {
		return this.shareMsgs;
	}

	public final String getDefaultTitles() {
		return this.defaultTitles;
	}
}
