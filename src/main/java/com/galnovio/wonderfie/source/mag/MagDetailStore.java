/*
 * Keeps user-made magazine pages in the SQLite table dlmagdetail_mstr and merges them with the
 * bundled pages from MagazineCatalog. init() brings the schema to version 108, and saveDetails
 * writes one row per page. The query methods ask MagazineCatalog first and read the table only
 * when it returns null. The exception is sequence -9999, which gets the catalog pages plus stored
 * rows narrowed by buildSeqFilter. fetchInfo and clearCache work on the plugin cache named by
 * cacheName, not on the table.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.sync.PluginCacheUtil;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class MagDetailStore extends DbAccess {

	static String cacheName = "magDetail";
	
	/**
	 * Held by saveDetails, queryDetails and queryBySeq. It belongs to the instance, so separately
	 * created stores, such as the one getDetailItem makes, do not block each other.
	 */
	final Lock lock = new ReentrantLock();

	@Override
	protected final void init() {
		int version = getVersion("dlmagdetail_mstr");
		// first pass runs the schema upgrades, the next pass stamps the final version
		boolean upgrading = true;

		// Each pass either runs upgrades or stamps the final version. From version 0: pass one
		// creates the table and sets 100; pass two adds the texts and layers columns (103, then
		// 107) and clears upgrading; pass three stamps 108 and exits. From 107, pass one changes
		// nothing and pass two stamps 108.
		while(true) {
			if(version >= 108) {
				break;
			} else {
				AppLog.info(getClass(), "version:"+version);
				
				if(upgrading) {
					if(version < 100) {
						execSql((new StringBuffer()).append("create table IF NOT EXISTS dlmagdetail_mstr")
								.append("(dlmagdetail_seq INTEGER PRIMARY KEY AUTOINCREMENT,")
								.append("dlmagdetail_temp_seq int not null default 0,")
								.append("dlmagdetail_thumb varchar NOT NULL default '',")
								.append("dlmagdetail_img_bg varchar NOT NULL default '',")
								.append("dlmagdetail_img_front varchar NOT NULL default '',")
								.append("dlmagdetail_position varchar NOT NULL default '',")
								.append("dlmagdetail_coveryn int NOT NULL default 0 )").toString());
						
						setVersion(100, "dlmagdetail_mstr");
						version = 100;
						// upgrading is still true, so the column upgrades run right after the table is
						// created.
						continue;
						
					} else {
						// Each step records its version right after its ALTER, so a later init
						// skips columns that were already added.
						if(version < 103) {
							execSql((new StringBuffer()).append("alter table dlmagdetail_mstr add column dlmagdetail_texts varchar NOT NULL default ''").toString());
							setVersion(103, "dlmagdetail_mstr");
							version = 103;
						}
						
						if(version < 107) {
							execSql((new StringBuffer()).append("alter table dlmagdetail_mstr add column dlmagdetail_layers varchar NOT NULL default ''").toString());
							setVersion(107, "dlmagdetail_mstr");
							version = 107;
						}
					}

					upgrading = false;
					continue;
				}

				setVersion(108, "dlmagdetail_mstr");
				break;
			}
		}
		
		DatabaseHelper.releaseMemory();
	}
	
	public final void saveDetails(int magSeq, List<MagDetailItem> details) {
		if(details == null || details.size() == 0) {
			return;
		}
		
		lock.lock();
		
		try {
			// One ContentValues serves every row. Each item overwrites every column except
			// dlmagdetail_temp_seq, which is set once because all rows share it.
			ContentValues values = new ContentValues();
			values.put("dlmagdetail_temp_seq", magSeq);
			int size = details.size();
			
			for(int i=0; i<size; i++) {
				MagDetailItem item = details.get(i);
				values.put("dlmagdetail_coveryn", item.cover ? 1 : 0);
				values.put("dlmagdetail_img_bg", (String) item.second);
				values.put("dlmagdetail_img_front", (String) item.third);
				values.put("dlmagdetail_thumb", (String) item.first);
				values.put("dlmagdetail_position", TemplateObject.parse2JsonArray(item.positions).toString());
				// A null or empty texts or layers list is stored as an empty JSON array, which
				// parseTexts and parseLayers later turn back into null.
				values.put("dlmagdetail_texts", MagazineRecord.toTextsJson(item.texts).toString());
				values.put("dlmagdetail_layers", MagazineRecord.toLayersJson(item.layers).toString());
				
				insert2("dlmagdetail_mstr", values);
			}
			
			DatabaseHelper.releaseMemory();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Builds a condition matching rows whose dlmagdetail_temp_seq belongs to a type-4 template
	 * with FixYn 0. Example: qualifying seqs 5 and 8 give "dlmagdetail_temp_seq in (5,8)". When
	 * none qualify, the result is empty and queryCover and queryInside drop the filter.
	 */
	private String buildSeqFilter() {
		List<TemplateObject> list = (new SceneTemplateProvider()).findByType(4);
		String wc = "";
		
		if(list.size() > 0) {
			int size = list.size();
			
			for(int i=0; i<size; i++) {
				TemplateObject o = list.get(i);
				
				if(CommonUtils.getInt(o.getRowData(), "FixYn", 0) == 0) {
					if(TextUtils.isEmpty(wc)) {
						wc = "dlmagdetail_temp_seq in ("+o.getSeq();
					} else {
						wc = wc+","+o.getSeq();
					}
				}
			}
			
			if(!TextUtils.isEmpty(wc)) {
				wc = wc+")";
			}
		}
		
		AppLog.info(getClass(), "get wc:"+wc);
		
		return wc;
	}
	
	/**
	 * Returns the catalog's cover pages when it has a list, appending stored cover rows only for
	 * -9999. Otherwise it returns just the stored rows for magSeq. A catalog magazine other than
	 * -9999 never reads the table. The result is null when an unknown magSeq has no stored cover
	 * rows.
	 */
	public final List<MagDetailItem> queryCover(int magSeq) {
		List<MagDetailItem> list = MagazineCatalog.getCoverDetails(magSeq);
		
		if(list != null) {
			if(magSeq == -9999) {
				List<MagDetailItem> inlist = null;
				String wc = buildSeqFilter();
				
				if(TextUtils.isEmpty(wc)) {
					inlist = queryDetails("dlmagdetail_coveryn=1");
				} else {
					inlist = queryDetails("dlmagdetail_coveryn=1 and "+wc);
				}
				if(inlist != null) {
					list.addAll(inlist);
				}
			}
		} else {
			list = queryDetails("dlmagdetail_temp_seq="+magSeq+" and dlmagdetail_coveryn=1");
		}
		
		return list;
	}
	
	/**
	 * Mirrors queryCover with dlmagdetail_coveryn=0, giving the inside pages.
	 */
	public final List<MagDetailItem> queryInside(int magSeq) {
		List<MagDetailItem> list = MagazineCatalog.getInsideDetails(magSeq);
		
		if(list != null) {
			if(magSeq == -9999) {
				List<MagDetailItem> inlist = null;
				String wc = buildSeqFilter();
				
				if(TextUtils.isEmpty(wc)) {
					inlist = queryDetails("dlmagdetail_coveryn=0");
				} else {
					inlist = queryDetails("dlmagdetail_coveryn=0 and "+wc);
				}
				if(inlist != null) {
					list.addAll(inlist);
				}
			}
		} else {
			list = queryDetails("dlmagdetail_temp_seq="+magSeq+" and dlmagdetail_coveryn=0");
		}
		
		return list;
	}
	
	public final List<MagDetailItem> getDetailsWithBlank(int magSeq) {
		return loadDetails(magSeq, true);
	}
	
	public final List<MagDetailItem> getDetails(int magSeq) {
		return loadDetails(magSeq, false);
	}
	
	/**
	 * With allowBlank the catalog's blank page comes first, followed by catalog pages and then
	 * stored rows: the filtered rows for -9999, or the rows of a magSeq the catalog does not know.
	 * Unlike queryCover, the result is never null, only possibly empty.
	 */
	private List<MagDetailItem> loadDetails(int magSeq, boolean allowBlank) {
		List<MagDetailItem> list = new ArrayList<MagDetailItem>();
		
		if(allowBlank) {
			list.add(MagazineCatalog.createBlankDetail());
		}
		
		List<MagDetailItem> dlist = MagazineCatalog.getDetails(magSeq);
		List<MagDetailItem> inlist = null;
		
		if(dlist != null) {
			list.addAll(dlist);
			if(magSeq == -9999) {
				inlist = queryDetails(buildSeqFilter());
				if(inlist != null) {
					list.addAll(inlist);
				}
			}
		} else {
			inlist = queryDetails("dlmagdetail_temp_seq="+magSeq);
			if(inlist != null) {
				list.addAll(inlist);
			}
		}
		
		return list;
	}
	
	/**
	 * Returns null, not an empty list, when no row matches or the query fails.
	 */
	private List<MagDetailItem> queryDetails(final String wc) {
		lock.lock();
		
		List<MagDetailItem> list = null;
		
		try {
			final Cursor cursor = query("dlmagdetail_mstr", "*", wc, null);
            if(cursor != null) {
            	if(cursor.moveToFirst()) {
            		list = new ArrayList<MagDetailItem>();
            		
            		do {
            			MagDetailItem mitem = readItem(cursor);
                    	list.add(mitem);
            		} while(cursor.moveToNext());
                } 
            	
            	cursor.close();
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		
		DatabaseHelper.releaseMemory();
		
		return list;
	}
	
	/**
	 * A found row returns from inside the try, and the finally still releases the lock. A missing
	 * row or a failed query gives null.
	 */
	private MagDetailItem queryBySeq(final int seq) {
		lock.lock();
		
		try {
			final Cursor cursor = query("dlmagdetail_mstr", "*", "dlmagdetail_seq="+seq, null);
            if(cursor != null) {
            	if(cursor.moveToFirst()) {
            		MagDetailItem mitem = readItem(cursor);
            		cursor.close();
            		return mitem;
               } else {
            	   cursor.close();
               }
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		
		DatabaseHelper.releaseMemory();
		
		return null;
	}
	
	private static MagDetailItem readItem(Cursor cursor) {
		MagDetailItem mitem = new MagDetailItem();
		// index holds the row key, which getDetailItem later passes to queryBySeq.
		mitem.index = cursor.getInt(cursor.getColumnIndex("dlmagdetail_seq"));
		mitem.cover = cursor.getInt(cursor.getColumnIndex("dlmagdetail_coveryn")) == 1;
		mitem.second = cursor.getString(cursor.getColumnIndex("dlmagdetail_img_bg"));
		mitem.third = cursor.getString(cursor.getColumnIndex("dlmagdetail_img_front"));
		mitem.first = cursor.getString(cursor.getColumnIndex("dlmagdetail_thumb"));
		mitem.positions = TemplateObject.parseImagePostion(cursor.getString(cursor.getColumnIndex("dlmagdetail_position")));
		mitem.texts = MagazineRecord.parseTexts(cursor.getString(cursor.getColumnIndex("dlmagdetail_texts")));
		mitem.layers = MagazineRecord.parseLayers(cursor.getString(cursor.getColumnIndex("dlmagdetail_layers")));
		
		return mitem;
	}
	
	/**
	 * Deletes the image files of every page loadDetails lists for magSeq, blank and catalog pages
	 * included, then the table rows for magSeq.
	 */
	public final void deleteDetails(int magSeq) {
		List<MagDetailItem> list = loadDetails(magSeq, true);
		int size = list.size();
		
		for(int i=0; i<size; i++) {
			MagDetailItem item = list.get(i);
			deleteFile(String.valueOf(item.second));
			deleteFile(String.valueOf(item.third));
			deleteFile(String.valueOf(item.first));
		}
		
		delete2("dlmagdetail_mstr", "dlmagdetail_temp_seq="+magSeq, null);
	}

	/**
	 * A URL is mapped to the file the magazine temp directory keeps for it, the same directory
	 * MagazineAdapter's loader uses. Any other value is taken as a path. Empty names and missing
	 * files are skipped.
	 */
	private static void deleteFile(String fname) {
		if(TextUtils.isEmpty(fname)) {
			return ;
		}
		String path = fname;
		if(URLUtil.isValidUrl(path)) {
			path = FileStorage.buildHashedPath(FileStorage.getMagTempDirPath(), path);
		}
		File file = new File(path);
		if(file.exists()) {
			file.delete();
		}
	}

	/**
	 * Negative sequences come from the bundled catalog. Others come from the table by row key,
	 * through a fresh store.
	 */
	public static MagDetailItem getDetailItem(int seq) {
		if(seq < 0) {
			return MagazineCatalog.getDetailItem(seq);
		} else {
			return (new MagDetailStore()).queryBySeq(seq);
		}
	}
	
	public static MagazineRecord fetchInfo(BaseActivity activity, int magSeq) {
		MagazineRecord mr = null;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("MagSeq", String.valueOf(magSeq));
		// Returns null when the plugin cache gives no result; otherwise the cached map becomes the
		// record's props before load() runs.
		CacheResult cr = PluginCacheUtil.fetchPlugin(activity, false, cacheName, "wftpl", params);
		
		if(cr != null) {
			mr = new MagazineRecord();
			mr.props = cr.toMap();
			mr.load();
		}
		
		return mr;
	}
	
	public static void clearCache() {
		PluginCacheUtil.deletePluginCache("wftpl", cacheName);
	}
}
