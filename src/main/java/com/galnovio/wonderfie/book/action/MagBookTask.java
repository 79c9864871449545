/*
 * Renders magazine-style book pages and reads and writes their layout data on a background loader,
 * chosen by the numeric request type passed to fetch. renderPage is the core step: it draws a
 * template's frame bitmap, crops each photo into its cell (centred on a detected face when one is
 * found), draws the template's base image over the photos, then article layers and template texts,
 * and saves the page as a JPEG together with a FillInPicture that describes it. The encode helpers
 * turn each FillInPicture into the per-page "items" config and "layers" JSON that BookDao stores,
 * and decodeFillInPicture reads the same keys back, so both sides must change together. In both
 * JSON objects, pages are keyed by their zero-based index as a string. The page image paths,
 * tempList and fillInPicList are kept parallel by index across creating, reordering, saving and
 * loading a book.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.graphlibray.jni.FaceDetector;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.account.BlurImageCache;
import com.galnovio.wonderfie.book.cache.AttachmentCache;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.BookTagCache;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.FillInPicture.ImagePos;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookTagSync;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.source.font.FontUtils;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailStore;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.TouchImageView;
import com.galnovio.wonderfie.view.autofittextview.AutofitHelper;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work runs synchronously inside fetch; getActivity from the loader base supplies the context
 * for screen width, face detection and the views built while rendering.
 */
final public class MagBookTask extends AsyncLoader {
	public MagBookTask(Activity activity) {
		super(activity);
	}

	@Override
	public LoadResult fetch(int requestType, LoadRequest request) {
		// There is no default case, so an unknown request type returns null.
		LoadResult result = null;
		
		switch (requestType) {

		// Builds a preview from one random template with no photos; when the magazine has no
		// templates, the result carries only the template error message.
		case 2015020501:
		{
			result = new LoadResult();
			
			//get template
			Bundle bundle = (Bundle) request.getPayload();
			Magazine magTemp = bundle.getParcelable("magTemp");
			MagDetailStore storeMagDet = new MagDetailStore ();
			// Inside templates are preferred, and cover templates are used only when the inside
			// query gives null or an empty list.
			List<MagDetailItem> listAll = storeMagDet.queryInside(magTemp.getSeq());
			if (listAll == null || listAll.size() == 0) {
				listAll = storeMagDet.queryCover(magTemp.getSeq());
			}
			final int index;
			if (listAll != null && listAll.size() > 0) {
				// The pick is uniform over the list; for example, five templates give an index
				// from 0 to 4.
				index = new Random().nextInt(listAll.size());
			} else {
				index = -1;
			}
			
			if (index != -1) {
				MagDetailItem template = listAll.get(index);
				ImageLoaderWrapper imgLoader = new ImageLoaderWrapper(FileStorage.getCacheDirPath());
				// With null picPaths, renderPage draws no photos, only the frame, the base image,
				// the articles and the texts.
				Map<String, Object> map = renderPage(imgLoader, null, template);

				result.setData(map);

			} else {
				// Success is set to true together with the error message, so in this branch the
				// message and the missing data mark the failure rather than the flag.
				result.setSuccess(true);
				result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
			}
		}
			break;

		case 20141193:
		{
			result = new LoadResult();
			// Other activities on the stack are paused before the page edit is processed.
			ActivityStack.getInstance().pauseAll();
			
			Map<String, Object> map = (Map<String, Object>) request.getPayload();
			String viewshot = (String) map.get("viewshot");
			Map<String, Object> mapTmp = new HashMap<String, Object>();
			
			// Unboxing requires the payload to hold a Boolean under "fromReader"; a missing value
			// throws NullPointerException.
			if (((Boolean) map.get("fromReader")).booleanValue()) {
				mapTmp.putAll(updatePageFromReader(viewshot, map));						
			} else {
				FillInPicture fillInPic = (FillInPicture)map.get("fill_picture");
				// Copies the current photo matrices and face data from the live editor views into
				// the FillInPicture before it is returned.
				fillInPic = applyPicturePositions((ImagePos[]) map.get("finalPaths"), fillInPic, (RelativeLayout) map.get("mypicView"));

				AppLog.debug(getClass(), "text size:" + fillInPic.getPinchWidgets().size());
				mapTmp.put("fill_picture", fillInPic);
			}

			// The viewshot path is returned in both branches so the caller can show the updated
			// page.
			mapTmp.put("viewshot", viewshot);

			result.setData(mapTmp);
		}
			break;

		case 20141192:
		{
			result = saveMagBook(request);
		}
			break;

		case 2015020502:
		{
			result = reorderPages(request);
		}
			break;

		// A positive album_seq loads a saved book; zero or less composes a new book from the
		// selected photos.
		case 2014101101:
		{
			Bundle bundle = (Bundle) request.getPayload();
			final int album_seq = bundle.getInt("album_seq");
			if (album_seq > 0) {
				result = loadBookPages(album_seq, bundle);
			} else {
				result = new LoadResult();

				Map<String, Object> map = new HashMap<String, Object>();
				Bundle extras = (Bundle) request.getPayload();
				List<String> selectedPaths 			= extras.getStringArrayList("selectedPaths");
				Magazine magTemp = extras.getParcelable("magTemp");
				MagDetailStore storeMagTempDet = new MagDetailStore();
				// Every detail of the magazine template is returned so the caller can offer other
				// templates later.
				map.put("magDetailList", storeMagTempDet.getDetails(magTemp.getSeq()));
				List<String> imageFinalPaths = new ArrayList<String>();
				ArrayList<MagDetailItem> tempList = new ArrayList<MagDetailItem>();
				ArrayList<FillInPicture> fillInPicList = new ArrayList<FillInPicture>();
				// A null selection leaves all three page lists empty but still returns them.
				if (selectedPaths != null) {
					int size = selectedPaths.size();
					//首页优先用optMagTemp，其余页优先轮流用bookMagCreateTemp
					List<MagDetailItem> optMagTemp = storeMagTempDet.queryCover(magTemp.getSeq());
					List<MagDetailItem> bookMagCreateTemp = storeMagTempDet.queryInside(magTemp.getSeq());
					// This check catches only the case where both queries give null. Here break
					// leaves the switch, so the result holds the message and no data. Empty lists
					// pass this check and are caught later, when no template gets picked.
					if (optMagTemp == null && bookMagCreateTemp == null) {
						result.setSuccess(true);
						result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
						break;
					} else {
						int sec_opt = optMagTemp!= null ? optMagTemp.size() : 0;
						int sec_book = bookMagCreateTemp != null ? bookMagCreateTemp.size() : 0;

						ImageLoaderWrapper imgLoader = new ImageLoaderWrapper(FileStorage.getCacheDirPath());
						boolean rotate = false;//轮询
						int emptyPages = 0;
						int page_opt = -1, page_book = -1, page = -1;
						// i advances by the number of photos each page takes, not by one, so the
						// loop ends once every selected photo has been placed.
						for (int i = 0; i < size; ) {
							MagDetailItem magDetItem = null;
							// The first page uses the first cover template, or the first inside
							// template when there are no covers. Page counters start at -1, so the
							// pre-increment gives index 0.
							if (!rotate) {
								if (sec_opt != 0) {
									page = ++page_opt;
									magDetItem = optMagTemp.get(page);
								} else if (sec_book != 0) {
									page = ++page_book;
									magDetItem = bookMagCreateTemp.get(page);
								}
							} else {
								// After the first page, inside templates cycle with wrap-around.
								// Cover templates cycle only when there are no inside ones. For
								// example, with 1 cover and 3 inside templates, the pages use
								// cover 0, then inside 0, 1, 2, 0, and so on.
								if (sec_book != 0) {
									if ((++page_book) == sec_book) {
										page_book = 0;
									}
									page = page_book;
									magDetItem = bookMagCreateTemp.get(page);
								} else if (sec_opt != 0) {
									if ((++page_opt) == sec_opt) {
										page_opt = 0;
									}
									page = page_opt;
									magDetItem = optMagTemp.get(page);
								}
							}
							// Reached when both template lists are empty; the method returns at
							// once with the message and no data.
							if (magDetItem == null) {
								result.setSuccess(true);
								result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
								return result;
							}
							final int pics = magDetItem.getPositions().size();//每页图片个数
							// A whole round of templates without photo positions would place no photo.
							emptyPages = pics == 0 ? emptyPages + 1 : 0;
							// Pages whose template has no photo cells are still rendered and
							// added. For example, with 3 templates that all lack cells, three
							// empty pages are produced, and the fourth pass stops the loop with
							// the photos unplaced.
							if (emptyPages > sec_opt + sec_book) {
								break;
							}
							// The last page may get fewer photos than it has cells. For example,
							// with 5 photos, i = 3 and 4 cells, loop is 5, so 2 photos are drawn
							// and the other cells stay blank.
							final int loop = (i + pics) > size ? size : i + pics;
							final List<String> sub = selectedPaths.subList(i, loop);

							// If rendering fails, renderPage returns an empty map, and nulls are
							// appended below so the three lists stay aligned.
							Map<String, Object> pageResult = renderPage(imgLoader, sub, magDetItem);

							imageFinalPaths.add((String) pageResult.get("finalPath"));
							tempList.add((MagDetailItem) pageResult.get("template"));
							fillInPicList.add((FillInPicture) pageResult.get("fillInPic"));

							// Every page after the first uses the rotation branch.
							rotate = true;
							i = loop;
						}//end of for
					}
				}

				map.put("imageFinalPaths", imageFinalPaths);
				map.put("tempList", tempList);
				map.put("fillInPicList", fillInPicList);
				result.setData(map);
			}
		}
			break;

		}

		return result;
	}

	/**
	 * request内容:
	 * album_seq, type, images, fillInList, details, magTemp, name, isSharePublic, tag_seq
	 */
	private LoadResult saveMagBook(LoadRequest request) {
		// Builds config as {type, magTempSeq, items: {"0": {images, tempSeq, texts, deftexts},
		// ...}} and a layers object keyed the same way, then inserts a new book or updates the
		// existing one through BookDao.
		LoadResult result = new LoadResult();

		Map<String, Object> request_paras = (Map<String, Object>) request.getPayload();
		int album_seq					= CommonUtils.getInt(request_paras, "album_seq", 0);
		int type 						= CommonUtils.getInt(request_paras, "type", 0);
		List<String> backups			= (List<String>) request_paras.get("images");
		// fillInList must have at least as many entries as details, because both are indexed by
		// the same page number j.
		ArrayList<FillInPicture> fillInCfgList	= (ArrayList<FillInPicture>) request_paras.get("fillInList");
		List<MagDetailItem> tempList = (List<MagDetailItem>) request_paras.get("details");
		Magazine magTemp = (Magazine) request_paras.get("magTemp");
		JSONObject config = new JSONObject();
		JSONObject layers = new JSONObject();
		try {
			config.put("type", type);
			config.put("magTempSeq", magTemp.getSeq());
			JSONObject items = new JSONObject();
			config.put("items", items);

			AppLog.debug(getClass(), "details:"+tempList);
			if (tempList != null) {
				final int size = tempList.size();//每页模板
				for (int j = 0; j < size; j++) {
					MagDetailItem currentTemplate = tempList.get(j);
					// The template's index is stored as tempSeq, which loadBookPages passes to
					// MagDetailStore.getDetailItem to restore the template.
					final int currentTemplateSeq = currentTemplate.getIndex();
					JSONObject currentNode = new JSONObject();
					items.put(String.valueOf(j), currentNode);

					JSONArray tempArray = encodeImagePositions(fillInCfgList.get(j).getImagePositions());
					currentNode.put("images", tempArray);
					currentNode.put("tempSeq", currentTemplateSeq);
					currentNode.put("texts", encodeTextWidgets(fillInCfgList.get(j).getPinchWidgets()));
					currentNode.put("deftexts", encodeDefaultTexts(fillInCfgList.get(j).getTextLayers()));

					JSONArray currentLayers = encodeLayers(fillInCfgList.get(j).getDetailLayers(), currentTemplate, fillInCfgList.get(j).getImagePositions());
					// Pages with no layers get no key here, and loadBookPages treats a missing key
					// as null layers.
					if (currentLayers.length() > 0) {
						layers.put(String.valueOf(j), currentLayers);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		AppLog.debug(getClass(), "config:"+config);
		AppLog.debug(getClass(), "layers:"+layers);
		//保存
		BookDao dao = new BookDao();
		String title;
		// album_seq 0 marks a new book.
		if (album_seq == 0) {
			title = (String) request_paras.get("name");
			// These casts unbox, so a new-book payload must hold both isSharePublic and tag_seq.
			boolean isSharePublic = (boolean) request_paras.get("isSharePublic");
			// The cover thumbnail comes from the first page image, so backups must not be empty.
			String frontPic  		= saveThumbnail(backups.get(0));
			album_seq = dao.insertBook(title, frontPic, backups, config.toString(), layers.toString(), magTemp.getSeq(), type, isSharePublic);

			int tag_seq =  (int) request_paras.get("tag_seq");
			// A tag_seq of -1 means no tag. Otherwise the book is appended to that tag with a
			// byIndex one past the current maximum of tag_byIndex in book_tag_det.
			if (tag_seq != -1) {
				BookTagCache tagCache = new BookTagCache();
				int tag_byIndex = BookTagCache.queryMax("book_tag_det", "tag_byIndex") + 1;
				String tag_name = "";
				BookTagCache.insertTagBook(tag_seq, tag_byIndex, tag_name, album_seq);
				BookTagSync.setSelectedSeq(tag_seq);
			} else {
				BookTagSync.setSelectedSeq(-1);
			}
		} else {
			// When an existing book is updated, its old page paths are collected so that files no
			// longer used can be deleted after the update.
			MyBook myBook = dao.getBookById(album_seq);
			JSONArray pages = myBook.getPages();
			ArrayList<String> oldPages = new ArrayList<String>();
			for (int i = 0; i < pages.length(); i++) {
				try {
					oldPages.add(pages.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dao = new BookDao();
			String frontPic  		= saveThumbnail(backups.get(0));
			dao.updateBook(album_seq, frontPic, backups, config.toString(), layers.toString(), magTemp.getSeq(), type);
			// Only replaced pages are left in oldPages. For example, old pages [a, b, c] and new
			// pages [a, c, d] leave b, whose file is then deleted.
			for (int i = 0; i < backups.size(); i++) {
				oldPages.remove(backups.get(i));
			}

			for (String oldPage : oldPages) {
				File dst = new File(oldPage);
				AppLog.debug(getClass(), "oldImage:"+oldPage);
				if (dst.exists()) {
					dst.delete();
				}
			}
		}
		// For a new book, the data is the id returned by insertBook; otherwise it is the album_seq
		// that was passed in.
		result.setData(album_seq);

		return result;
	}

	/**
	 * 生成封面缩略图，失败时返回原路径
	 */
	private static String saveThumbnail(String backup) {
		// Loads the page image through ImageLoaderWrapper and writes it as a JPEG named by the
		// current millisecond in book directory 0. On any exception, the original page path is
		// returned, so the cover falls back to the full page image.
		String bookPage_backup = backup;
		try {
			ImageLoaderWrapper imgLoader = new ImageLoaderWrapper();
			com.c.a.b.a.e tb = new com.c.a.b.a.e(200, 300);

			Bitmap bm = imgLoader.loadBitmapWithOptions(bookPage_backup, tb);
			String thumbnail = BookDao.getBookDir(0) + System.currentTimeMillis() + ".jpg";
			BitmapUtils.saveAsJpeg(bm, thumbnail);
			bookPage_backup = thumbnail;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bookPage_backup;
	}

	/**
	 * 来自reader，修改页
	 */
	private static Map<String, Object> updatePageFromReader(String viewshot, Map<String, Object> map) {
		// Replaces one page of a saved book. It deletes the old page file, stores the new page
		// list, regenerates the cover when page 0 changes, and rewrites that page's config node
		// and layers, broadcasting the book update. Steps run in order, so an exception part way
		// leaves the earlier writes stored and returns only the keys added so far.
		Map<String, Object> mapTmp = new HashMap<String, Object>();
		Bundle bundle = (Bundle) map.get("bundle");
		try {
			int album_seq = bundle.getInt("album_seq");
			int pagePosition = bundle.getInt("index");

			BookDao dao = new BookDao();
			MyBook book = dao.getBookById(album_seq);
			JSONArray pages = book.getPages();

			//替换页码
			String oldImage = pages.getString(pagePosition);
			// When the same path is passed back, the file is kept, because it is also the new
			// page.
			if (!oldImage.equals(viewshot)) {
				File dst = new File(oldImage);
				if (dst.exists()) {
					dst.delete();
				}
			}

			// JSONArray.put with an index replaces the entry at that position.
			pages.put(pagePosition, viewshot);
			//保存
			if (book != null) {
				final String bookPagesStr = pages.toString();
				ContentValues values = new ContentValues();
				values.put("book_images", bookPagesStr);
				// Clearing book_isSynced marks the page list as changed since the last sync.
				values.put("book_isSynced", 0);
				BookDao.update2("book_mstr", values, "book_seq=" + book.getId(), null);
				book.setPages(pages);
			}

			//缩略
			if (pagePosition == 0) {
				String frontCover = book.getFrontPic();
				File coverFile = new File(frontCover);
				if (coverFile.exists()) {
					coverFile.delete();
				}
				String cover = saveThumbnail(viewshot);
				//保存至缓存
				if (book != null) {
					ContentValues values = new ContentValues();
					values.put("book_front_pic", cover);
					values.put("book_isFrontSynced", 0);
					BookDao.update2("book_mstr", values, "book_seq=" + book.getId(), null);
					book.setFrontPic(cover);
					book.setFrontSynced(false);
				}
				mapTmp.put("front", cover);
			}

			MagDetailItem magDetailTemp = (MagDetailItem) map.get("detailTemp");
			JSONObject config = new JSONObject(book.getConfig());
			JSONObject items = config.getJSONObject("items");
			// getJSONObject throws when this page has no node, which ends the update after the
			// page image has already been saved.
			JSONObject currentNode =items.getJSONObject(String.valueOf(pagePosition));
			FillInPicture finalPic = (FillInPicture)map.get("fill_picture");
			// Captures the user's current photo matrices from the live views before the page is
			// encoded.
			finalPic = applyPicturePositions((ImagePos[]) map.get("finalPaths"), finalPic, (RelativeLayout) map.get("mypicView"));
			JSONArray tempArray = encodeImagePositions(finalPic != null ? finalPic.getImagePositions() : null);
			currentNode.put("images", tempArray);
			currentNode.put("tempSeq", magDetailTemp.getIndex());
			currentNode.put("texts", encodeTextWidgets(finalPic.getPinchWidgets()));
			currentNode.put("deftexts", encodeDefaultTexts(finalPic.getTextLayers()));

			// A book with empty stored layers starts from an empty object.
			JSONObject layers = new JSONObject(TextUtils.isEmpty(book.getLayers()) ? "{}" : book.getLayers());
			JSONArray currentLayers = encodeLayers(finalPic.getDetailLayers(), magDetailTemp, finalPic.getImagePositions());
			// Unlike saveMagBook, this writes the page key even when the layer array is empty.
			layers.put(String.valueOf(pagePosition), currentLayers);

			String updateConfig		 = config.toString();
			if (book != null) {
				// Config and layers are written in two separate database updates, and the book
				// update is broadcast after each one.
				ContentValues values = new ContentValues();
				values.put("book_config", updateConfig);
				BookDao.update2("book_mstr", values, "book_seq=" + book.getId(), null);
				book.setConfig(updateConfig);
				BlurImageCache.getInstance();
				BookDao.broadcastBookUpdate(book);
			}

			final String updateLayers = layers.toString();
			if (book != null) {
				book.setLayers(updateLayers);
				ContentValues values = new ContentValues();
				values.put("book_layers", updateLayers);
				BookDao.update2("book_mstr", values, "book_seq=" + book.getId(), null);
				BlurImageCache.getInstance();
				BookDao.broadcastBookUpdate(book);
			}

			// The caller gets the page index and the new config and layers strings to refresh its
			// own copy.
			mapTmp.put("index", pagePosition);
			mapTmp.put("config", config.toString());
			mapTmp.put("layers", layers.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mapTmp;
	}

	/**
	 * 配置->string
	 */
	private static JSONArray encodeDefaultTexts(List<MagDetailText> elements) {
		// Writes each template text's box, font, text, alignment, colour and rotation. These keys
		// must match the deftexts reader in decodeFillInPicture. A null list gives an empty array,
		// and an element that fails to encode is skipped.
		JSONArray texts = new JSONArray();
		if (elements != null) {
			final int size = elements.size();
			for (int i = 0; i < size; i++) {
				MagDetailText text = elements.get(i);
				final JSONObject object = new JSONObject();
				try {
					object.put("width", text.getWidth());
					object.put("height", text.getHeight());
					object.put("font", text.getFont());
					object.put("top", text.getTop());
					object.put("left", text.getLeft());
					object.put("text", text.getText());
					object.put("align", text.getAlign());
					object.put("color", text.getColor());
					object.put("rotate", text.getRotation());
					
					texts.put(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return texts;
	}

	/**
	 * 主题图层->string
	 * 底层：图片
	 * 高层：文章
	 */
	@SuppressWarnings("rawtypes")
	private static JSONArray encodeLayers(List<MagDetailLayer> elements, MagDetailItem element, List<ImagePos> imgPaths) {
		// htmlIndex pairs the n-th image layer with the n-th photo cell and the n-th photo. For
		// example, with 3 cells, 3 photos and 2 image layers, the layers take cells 0 and 1, and
		// the trailing loop adds a new image layer for cell 2. A null photo leaves its layer as it
		// was but still uses up that cell. Non-image layers, and image layers beyond the cells or
		// photos, are written unchanged. A null layer list gives an empty array, with no layers
		// added.
		int htmlIndex = 0;
		JSONArray layers = new JSONArray();
		if (elements != null) {

			int size = elements.size();
			JSONObject node;
			
			List<ImagePosition> positions = element.getPositions();

			for (int i = 0; i < size; i++) {
				MagDetailLayer layer = elements.get(i);
				node = null;
				switch (layer.getType()) {
				case "image":
					if (positions.size() > htmlIndex && imgPaths.size() > htmlIndex) {
						if (imgPaths.get(htmlIndex) != null) {
							// applyLayerImage changes the layer object inside the page's
							// FillInPicture, not a copy.
							applyLayerImage(layer, positions.get(htmlIndex), imgPaths.get(htmlIndex));
						}
						node = layer.toJson();
						htmlIndex++;
					}
					break;
				}
				layers.put(node != null ? node : layer.toJson());
			}//end of for

			while (positions.size() > htmlIndex && imgPaths.size() > htmlIndex) {
				if (imgPaths.get(htmlIndex) != null) {
					MagDetailLayer layer = new MagDetailLayer();
					layer.setType("image");
					ImagePosition imagePos = positions.get(htmlIndex);
					ImagePos finalPic = imgPaths.get(htmlIndex);
					applyLayerImage(layer, imagePos, finalPic);
					layers.put(layer.toJson());
				}

				htmlIndex++;
			}
		}

		return layers;
	}

	private static void applyLayerImage(MagDetailLayer layer, ImagePosition imagePos, ImagePos finalPic) {
		// Copies the cell's unscaled template geometry, the same 640-wide basis that renderPage
		// scales by screen width, and stores the photo's attachment key as the layer's extra JSON.
		layer.setLeft(imagePos.left);
		layer.setTop(imagePos.top);
		layer.setWidth(imagePos.width);
		layer.setHeight(imagePos.height);
		LayerExtraImage extra = new LayerExtraImage();
		extra.setAttach(AttachmentCache.getInstance().getAttachmentKey(finalPic.getImageId()));
		layer.setExtra(extra.toJson().toString());
	}
	
	/**
	 * 文本->string
	 */
	private static JSONArray encodeTextWidgets(List<PinchWidget> elements) {
		// Every element must be a PinchTextWidget for the cast to succeed. Widgets that fail to
		// encode come back null and are left out.
		JSONArray texts = new JSONArray();
		if (elements != null) {
			final int size = elements.size();
			for (int i = 0; i < size; i++) {
				final JSONObject object = encodeTextWidget((PinchTextWidget) elements.get(i));
				if (object != null) {
					texts.put(object);
				}
			}
		}
		return texts;
	}
	
	private static JSONObject encodeTextWidget(PinchTextWidget element) {
		// The "angel" key and the others must stay spelled as decodeFillInPicture reads them. A
		// null widget, or any exception while encoding, gives null.
		JSONObject object = null;
		if (element != null) {
			try {
				object  = new JSONObject();
				object.put("displayWidth", element.getViewWidth());
				object.put("displayHeight", element.getViewHeight());
				object.put("centerX", element.getPivotX());
				object.put("centerY", element.getPivotY());
				object.put("angel", element.getRotation());
				object.put("scaleFactor", element.getScale());
				object.put("maxX", element.getRight());
				object.put("maxY", element.getBottom());
				object.put("minX", element.getLeft());
				object.put("minY", element.getTop());
				object.put("text", element.getText());
				object.put("textColor", element.getTextColor());
				object.put("fontpath", element.getFontName());
				object.put("textSize", element.getTextSize());
			} catch (Exception e) {
				e.printStackTrace();
				object = null;
			}
		}
		return object;
	}
	
	/**
	 * 相册、滤镜、底图->string
	 */
	private static FillInPicture applyPicturePositions(ImagePos[] finalPathsArray, FillInPicture config, RelativeLayout picView) {
		// Resizes the config's image slots to the array length. A non-empty entry gets its id and
		// path and, when a child of picView is tagged with the boxed Integer i, the first child
		// TouchImageView supplies the user matrix (9 values), the face rect and the face base
		// width. Null or empty-id entries become null slots, and a null array leaves no slots.
		if (finalPathsArray != null) {
			final int length = finalPathsArray.length;
			config.resetImagePositions(length);
			for (int i = 0; i < length; i++) {
				ImagePos path = finalPathsArray[i];					
				if (null != path && !TextUtils.isEmpty(path.getImageId())) {
					ImagePos tmp = new ImagePos();
					tmp.setImageId(path.getImageId());
					tmp.setPath(path.getPath());
					ViewGroup imageInfo = (ViewGroup) picView.findViewWithTag(i);
					if (imageInfo != null) {
						TouchImageView imageView = (TouchImageView) imageInfo.getChildAt(0);
						Matrix matrix = imageView.getUserMatrix();
						float[] values = null;
						if (matrix != null) {
							values = new float[9];
							matrix.getValues(values);
						}
						tmp.setMatrix(values);
						tmp.setFaceRect(imageView.getFaceRect());
						tmp.setFaceBaseWidth(imageView.getFaceBaseWidth());
					}
					config.setImagePos(i, tmp);
				} else {
					config.setImagePos(i, null);
				}
			}
		} else {
			config.resetImagePositions(0);
		}
		return config;
	}
	/**
	 * 相册滤镜、底图->string
	 */
	private static JSONArray encodeImagePositions(List<ImagePos> elements) {
		// Each slot becomes one object, and a null slot becomes an empty object so that indexes
		// stay aligned. decodeFillInPicture skips such slots because they have no filepath. The
		// image id is stored under "filepath" and the path under "filtername", as the decoder
		// reads them. For example, an identity matrix becomes
		// "1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0", and a face rect becomes "left,top,right,bottom".
		JSONArray positions = new JSONArray();
		if (elements == null || elements==null || elements.size() == 0) {
			return positions;
		}
		final int size = elements.size();
		for (int i = 0; i < size; i++) {
			JSONObject object = new JSONObject();
			ImagePos path = elements.get(i);
			if(null != path){
				try {
					object.put("filepath", path.getImageId());
					object.put("filtername", path.getPath());
					float[] values = path.getMatrix();
					String matrix = "";
					if (values != null) {
						for (int j = 0; j < 9; j++) {
							matrix += values[j];
							if (j!= 8) {
								matrix += ",";
							}
						}
						object.put("matrix", matrix);
					}
					object.put("facebasewidth", path.getFaceBaseWidth());
					Rect facerect = path.getFaceRect();
					if (facerect != null) {
						object.put("facerect", ""+facerect.left+","+facerect.top+","+facerect.right+","+facerect.bottom);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			positions.put(object);
		}
		return positions;
	}
	
	private static LoadResult reorderPages(LoadRequest request){
		// Rebuilds tempList and fillInPicList in the order of finalList (the new page paths) by
		// finding each path's old index in list, then deletes the files of pages left out. For
		// example, old [a, b, c], new [c, a] and index 1 give newPosition 0 is not right for b: b
		// was dropped, so newPosition is 0, the templates become [t2, t0], and b's file is
		// deleted.
		LoadResult result = new LoadResult();
		Map<String, Object> map = (Map<String, Object>) request.getPayload();
		int position = (int) map.get("index");
		List<String> finalPathsList = (List<String>) map.get("finalList");
		List<String> tempPathsList = (List<String>) map.get("list");
		List<String> list = new ArrayList<String>();
		if (tempPathsList != null) {
			list.addAll(tempPathsList);
		}
		ArrayList<MagDetailItem> tempList = (ArrayList<MagDetailItem>) map.get("tempList");
		ArrayList<FillInPicture> fillInPicList = (ArrayList<FillInPicture>) map.get("fillInPicList");
		
		String currentPath = tempPathsList.get(position);
		int newPosition;
		
		//获取新位置;
		if (finalPathsList.contains(currentPath)) {
			newPosition = finalPathsList.indexOf(currentPath);
		} else {
			newPosition = 0;
		}
		
		//匹配新顺序;
		ArrayList<String> finalPathsListNew = new ArrayList<String>();
		finalPathsListNew.addAll(finalPathsList);
		
		int listSize = finalPathsListNew.size();
		
		ArrayList<MagDetailItem> tempListNew = new ArrayList<MagDetailItem>();
		ArrayList<FillInPicture> fillInPicListNew = new ArrayList<FillInPicture>();
		for (int i = 0; i < listSize ; i++) {
			String pathTmp = finalPathsListNew.get(i);
			// Every path in finalList must also be in list; otherwise indexOf returns -1 and the
			// get below throws.
			int index = tempPathsList.indexOf(pathTmp);
			// remove(Object) takes out only the first matching path, so whatever remains is the
			// set of dropped pages.
			list.remove(pathTmp);
			
			tempListNew.add(tempList.get(index));
			fillInPicListNew.add(fillInPicList.get(index));
		}
		
		//删除不再使用的页
		for (int i = 0; i < list.size(); i++) {
			File dst = new File(list.get(i));
			if (dst.exists()) {
				dst.delete();
			}
		}
		
		//data
		Map<String, Object> newMap = new HashMap<String, Object>();
		newMap.put("index", newPosition);
		newMap.put("imageFinalPaths", finalPathsListNew);
		newMap.put("tempList", tempListNew);
		newMap.put("fillInPicList", fillInPicListNew);
		
		result.setData(newMap);
		
		return result;
	}

	/**
	 * 从已保存的书中读取各页的模板与配置
	 */
	private LoadResult loadBookPages(int album_seq, Bundle map) {
		// Restores a saved book for editing by rebuilding, for each page, its image path, its
		// template (from the stored tempSeq) and its FillInPicture (from its config node and layer
		// array). Any JSONException gives a result with only the unknown-error message.
		LoadResult result = new LoadResult();

		BookDao dao = new BookDao();
		MyBook book = dao.getBookById(album_seq);

		// The bundle must carry the magazine template, because its details are listed for the
		// caller.
		Magazine magTemp = map.getParcelable("magTemp");

		//过程数据
		Map<String, Object> data = new HashMap<String, Object>();
		List<String> imageFinalPaths = new ArrayList<String>();
		ArrayList<MagDetailItem> tempList = new ArrayList<MagDetailItem>();
		ArrayList<FillInPicture> fillInPicList = new ArrayList<FillInPicture>();

		MagDetailStore storeMagDet = new MagDetailStore();
		data.put("magDetailList", storeMagDet.getDetails(magTemp.getSeq()));

		JSONArray pages = book.getPages();
		final int size = pages.length();//页码个数

		try {
			for (int i = 0; i < size; i++) {
				final String image = pages.getString(i);
				imageFinalPaths.add(image);
			}
			JSONObject config = new JSONObject(book.getConfig());
			AppLog.warn(getClass(), "config:" + book.getConfig());

			final String layersstr = book.getLayers();
			JSONObject layers = new JSONObject(TextUtils.isEmpty(layersstr) ? "{}" :layersstr);
			for (int i = 0; i < size; i++) {
				String index = String.valueOf(i);
				// The config must hold an items node for every page index from 0 up to the page
				// count minus one.
				JSONObject node = config.getJSONObject("items").getJSONObject(index);

				JSONArray currentLayers = null;
				if (layers.has(index)) {
					currentLayers = layers.getJSONArray(index);
				}

				tempList.add(MagDetailStore.getDetailItem(node.getInt("tempSeq")));
				FillInPicture fillInPicture = decodeFillInPicture(node, currentLayers);
				fillInPicList.add(fillInPicture);

			}
		} catch (JSONException e) {
			e.printStackTrace();

			result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_unknown_error));
			result.setSuccess(true);

			return result;
		}
		data.put("imageFinalPaths", imageFinalPaths);
		data.put("tempList", tempList);
		data.put("fillInPicList", fillInPicList);
		data.put("myBook", book);

		result.setData(data);

		return result;
	}
	/**
	 * string->配置
	 */
	@SuppressWarnings("unused")
	private static FillInPicture decodeFillInPicture(JSONObject jsonNode, JSONArray layers) throws JSONException {
		// "images" and "texts" are required, because getJSONArray throws when a key is missing,
		// while "deftexts" and layers are optional. Since getJSONArray either returns an array or
		// throws, the texts step always runs, so a returned result is never null.
		FillInPicture result = null;
		
		//图片
		JSONArray imagesNode = jsonNode.getJSONArray("images");
		if (imagesNode != null && imagesNode.length() != 0) {
			final int imageCount = imagesNode.length();
			// Slots get the stored image count, and entries with an empty filepath stay unset,
			// matching the empty objects written for null slots.
			result = new FillInPicture(imageCount);
			for (int i = 0; i < imageCount; i++) {
				JSONObject node = imagesNode.getJSONObject(i);
				String path = CommonUtils.optString(node, "filepath", "");
				if (!TextUtils.isEmpty(path)) {
					ImagePos imgPath = new ImagePos();
					imgPath.setPath(CommonUtils.optString(node, "filtername", ""));
					imgPath.setImageId(path);
					String matrix = CommonUtils.optString(node, "matrix", "");
					if (!TextUtils.isEmpty(matrix)) {
						String[] values = matrix.split(",");
						int length = values.length;
						// A matrix is restored only when it has exactly 9 comma-separated values;
						// any other count leaves the photo without a matrix.
						if (length == 9) {
							float[] list = new float[length];
							for (int j = 0; j < length; j++) {
								list[j] = Float.parseFloat(values[j]);
							}
							
							imgPath.setMatrix(list);
						}
					}
					imgPath.setFaceBaseWidth(CommonUtils.optInt(node, "facebasewidth", 0));
					
					String facerect = CommonUtils.optString(node, "facerect", "");
					if (!TextUtils.isEmpty(facerect)) {
						String[] rect = facerect.split(",");
						Rect faceRect = new Rect(Integer.valueOf(rect[0]), Integer.valueOf(rect[1]), Integer.valueOf(rect[2]), Integer.valueOf(rect[3]));
						imgPath.setFaceRect(faceRect);
					}
					
					result.setImagePos(i, imgPath);
				}
			}
		}
		
		//文本1
		JSONArray texts = jsonNode.getJSONArray("texts");
		if (null != texts) {
			if (result == null) {
				result = new FillInPicture();
			}
			
			final int size = texts.length();
			ArrayList<PinchWidget> elements = new ArrayList<PinchWidget>();
			for (int i = 0; i < size; i++) {
				JSONObject node = texts.getJSONObject(i);
				String text = CommonUtils.optString(node, "text", "");
				// Text widgets with empty text are dropped, so the widget count can be smaller
				// than the stored count.
				if (!TextUtils.isEmpty(text)) {
					PinchTextWidget element = new PinchTextWidget(text);
					element.setViewSize(node.getInt("displayWidth"), node.getInt("displayHeight"));
					element.setPivotX((float) node.getDouble("centerX"));
					element.setPivotY((float) node.getDouble("centerY"));
					element.setRotation((float) node.getDouble("angel"));
					element.setScale((float) node.getDouble("scaleFactor"));
					element.setRight((float) node.getDouble("maxX"));
					element.setBottom((float) node.getDouble("maxY"));
					element.setLeft((float) node.getDouble("minX"));
					element.setTop((float) node.getDouble("minY"));
					// The text colour defaults to opaque white when it was not stored.
					element.setTextColor(CommonUtils.optInt(node, "textColor", 0xFFFFFFFF));
					element.setTextSize((float) CommonUtils.optDouble(node, "textSize"));
					element.setFontName(CommonUtils.optString(node, "fontpath", ""));

					elements.add(element);
				}
			}
			result.setPinchWidgets(elements);
		}
		
		//文本2
		if (jsonNode.has("deftexts")) {
			if (result == null) {
				result = new FillInPicture();
			}
			JSONArray deftexts = jsonNode.getJSONArray("deftexts");
			final int count = deftexts.length();
			ArrayList<MagDetailText> textLayers = new ArrayList<MagDetailText>();
			for (int i = 0; i < count; i++) {
				JSONObject node = deftexts.getJSONObject(i);
				MagDetailText element = new MagDetailText();
				element.setWidth(node.getInt("width"));
				element.setHeight(node.getInt("height"));
				element.setFont(CommonUtils.optString(node, "font", ""));
				element.setTop(node.getInt("top"));
				element.setLeft(node.getInt("left"));
				element.setText(node.getString("text"));
				element.setAlign(node.getString("align"));
				element.setColor(node.getString("color"));
				element.setRotation(node.getInt("rotate"));
				textLayers.add(element);
			}
			result.setTextLayers(textLayers);		
		}

		//主题图层
		if (layers != null) {
			final int count = layers.length();
			if (count > 0) {
				if (result == null) {
					result = new FillInPicture();
				}
				ArrayList<MagDetailLayer> detailLayers = new ArrayList<MagDetailLayer>();
				for (int i = 0; i < count; i++) {
					JSONObject node = layers.getJSONObject(i);
					// Layers that MagDetailLayer cannot parse come back null and are skipped.
					MagDetailLayer layer = MagDetailLayer.fromJsonObject(node);
					if (layer != null) {
						detailLayers.add(layer);
					}
				}
				result.setDetailLayers(detailLayers);
			}
		}

		return result;
	}

	/**
	 * 渲染一页：背景、照片、底图、文章、文本，并保存为图片
	 */
	@SuppressWarnings("deprecation")
	private Map<String, Object> renderPage(ImageLoaderWrapper imgLoader, List<String> picPaths, MagDetailItem template) {
		// Returns finalPath, template and fillInPic after saving the page JPEG. These keys are
		// added only after the save, so a failure earlier leaves the map empty and callers read
		// null for each key.
		Map<String, Object> pageResult = new HashMap<String, Object>();

		try {
			// The third bitmap is drawn over the photos later on; the second is the background.
			// The page's aspect ratio comes from the third bitmap, or from the second when the
			// third is missing.
			Bitmap resourcedPic 		= template.loadThirdBitmap(imgLoader);//底图
			Bitmap bmpOfFrame 			= null;

			bmpOfFrame = template.loadSecondBitmap(imgLoader);//高清图

			//根据底图取尺寸
			int frameWidth = 0;
			int frameHeight = 0;
			if (resourcedPic != null) {
				frameWidth = resourcedPic.getWidth();
				frameHeight = resourcedPic.getHeight();
			}
			if (frameWidth == 0 && frameHeight == 0 && bmpOfFrame != null) {
				frameWidth = bmpOfFrame.getWidth();
				frameHeight = bmpOfFrame.getHeight();
			}
			final int layoutW = DeviceInfo.getScreenWidth(getActivity());
			// The width is the screen width and the height keeps the frame's aspect ratio. For
			// example, a 1080-pixel screen and a 640x960 frame give 1080x1620 with ratio 1.6875.
			// If neither bitmap loads, frameWidth is 0 and the integer division throws, which the
			// outer catch turns into the empty result.
			final int layoutH = DeviceInfo.getScreenWidth(getActivity()) * frameHeight / frameWidth;
			final float ratio = layoutW / 640f;

			Bitmap bm = BitmapUtils.createBitmap(layoutW, layoutH);
			Canvas canvas = new Canvas(bm);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// The draw filter turns on anti-aliasing and bitmap filtering for every draw on this
			// canvas.
			PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			canvas.setDrawFilter(pfd);

			//背景
			if (bmpOfFrame != null) {
				canvas.drawBitmap(bmpOfFrame, new Rect(0, 0, frameWidth, frameHeight), new Rect(0, 0, layoutW, layoutH), paint);
			} 

			//照片
			final List<ImagePosition> positions = template.getPositions();
			final int size = positions.size();
			FillInPicture fillInPic = new FillInPicture(size);//拿来去构建实际内容
			for (int i = 0; i < size; i++) {
				String artPicPath = "";
				// Cells beyond the supplied paths stay blank, and their FillInPicture slots stay
				// unset.
				if (picPaths != null && picPaths.size() > i) {
					artPicPath = picPaths.get(i);
				}

				ImagePosition oneCell = positions.get(i);//单个照片不映射操作结果
				// Template units are scaled to screen pixels. For example, a 300x400 cell at (20,
				// 40) with ratio 1.6875 becomes 506x675 at (33, 67).
				final int dst_w = (int) (oneCell.width * ratio);//取得映射百分比
				final int dst_h = (int) (oneCell.height * ratio);
				int cellLeft = (int) (oneCell.left * ratio);
				int cellTop = (int) (oneCell.top * ratio);
				if (!TextUtils.isEmpty(artPicPath)) {
					//单格出错时跳过，继续画下一格
					try {
						Bitmap bmp = imgLoader.loadBitmapWithOptions(artPicPath, new com.c.a.b.a.e(dst_w, dst_h));
						// This gives the largest detected face in the loaded bitmap's pixels, or
						// null when no face is found.
						Rect rect = FaceDetector.detectLargestFace(getActivity(), bmp);
						final float src_w = (float) bmp.getWidth();
						final float src_h = (float) bmp.getHeight();

						float scaleX = dst_w / src_w;
						float scaleY = dst_h / src_h;
						// Taking the larger scale makes the photo cover the whole cell and
						// overflow on one axis. For example, 800x600 into 506x675 gives scales of
						// 0.6325 and 1.125; 1.125 wins, giving 900x675, which is 394 pixels too
						// wide.
						float scaleFactor = Math.max(scaleX, scaleY);
						Bitmap newBmp = BitmapUtils.createBitmap(dst_w, dst_h);
						Canvas cvs = new Canvas(newBmp);
						Matrix matrix = new Matrix();
						matrix.preScale(scaleFactor, scaleFactor);

						Rect widgetRect = new Rect(cellLeft, cellTop, cellLeft + dst_w, cellTop + dst_h);
						if (rect == null) {//未检测到人脸，居中为主
							// cellLeft cancels out, so the value is the scaled overflow, and
							// shifting by minus half of it centres the photo. In the example, the
							// shift is -197.
							if (scaleFactor == scaleY) {
								int width = (int) (cellLeft + src_w * scaleFactor  - widgetRect.right);
								width = -width / 2;
								matrix.postTranslate(width, 0);
							} else {
								int height = (int) (cellTop + src_h * scaleFactor - widgetRect.bottom);
								height = -height / 2;
								matrix.postTranslate(0, height);
							}
						} else {//检测到人脸，尽量使人脸居中。
							Rect faceRect = new Rect();
							// src_w / bmp.getWidth() is 1, so each edge is the detected coordinate
							// times scaleFactor, moved by the cell origin.
							faceRect.left = (int) (rect.left * (src_w / (float) bmp.getWidth())  * scaleFactor) + cellLeft;
							faceRect.top = (int) (rect.top * (src_w / (float) bmp.getWidth()) * scaleFactor) + cellTop;
							faceRect.right = (int) (rect.right * (src_w / (float) bmp.getWidth()) * scaleFactor) + cellLeft;
							faceRect.bottom = (int) (rect.bottom * (src_w / (float) bmp.getWidth()) * scaleFactor) + cellTop;

							if (scaleFactor == scaleY) {
								// The photo is shifted only when the face centre lies right of (or
								// below) the cell centre, by that distance capped at the overflow
								// so no gap shows. For example, with 394 of overflow, a face 300
								// pixels right of centre gives -300 and one 500 pixels right gives
								// -394. Faces left of or above the centre leave the photo at its
								// top-left edge.
								if (faceRect.centerX() > widgetRect.centerX()) {
									int width = faceRect.centerX() - widgetRect.centerX();
									int w_ = (int) (cellLeft + src_w * scaleFactor  - widgetRect.right);
									if (w_ < width) {
										width = w_;
									}
									width = -width;
									matrix.postTranslate(width, 0);
								}
							} else {
								if (faceRect.centerY() > widgetRect.centerY()) {
									int height = faceRect.centerY() - widgetRect.centerY();
									int h_ = (int) (cellTop + src_h * scaleFactor - widgetRect.bottom);
									if (h_ < height) {
										height = h_;
									}
									height = -height;
									matrix.postTranslate(0, height);
								}
							}
						}

						//裁切,画进style1
						if (bmp != null) {
							// Drawing into the cell-sized bitmap crops whatever the scaled,
							// shifted photo puts outside the cell.
							cvs.drawBitmap(bmp, matrix, paint);
							cvs.save();
							cvs.restore();
						}

						//切图转换成相册的照片配置
						ImagePos imagePath = new ImagePos();

						// No matrix is set here, so a freshly rendered page stores no "matrix"
						// until applyPicturePositions captures one from the editor.
						imagePath.setImageId(artPicPath);
						imagePath.setFaceRect(rect);

						int baseWidth = bmp.getWidth();
						// The face rect stays in the loaded bitmap's pixels, and that bitmap's
						// width is stored alongside it as the reference for those coordinates.
						imagePath.setFaceBaseWidth(baseWidth);

						fillInPic.setImagePos(i, imagePath);

						if (bmp != null && !bmp.isRecycled()) {
							bmp.recycle();
						}

						//调完顺序，裁切,画进style1
						Matrix cellMatrix = new Matrix();
						cellMatrix.preTranslate(cellLeft, cellTop);
						canvas.drawBitmap(newBmp, cellMatrix, paint);

						if (newBmp != null && !newBmp.isRecycled()) {
							newBmp.recycle();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Drawing this after the photos lets it cover them except where it is transparent;
			// drawn earlier, the photos would hide it.
			if (resourcedPic != null) {
				//画进style1的底图
				canvas.drawBitmap(resourcedPic, new Rect(0, 0, frameWidth, frameHeight), new Rect(0, 0, layoutW, layoutH), paint);
			}

			//新增文章
			List<MagDetailLayer> layers = template.getLayers();
			if (layers != null) {
				final int layerSize = layers.size();
				if (layerSize > 0) {
					for (int i = 0; i < layerSize; i++) {
						MagDetailLayer magDetailLayer = layers.get(i);
						// Only article layers are drawn here, yet the full layer list, including
						// image layers, is stored in fillInPic below.
						if ("article".equals(magDetailLayer.getType())) {
							LayerExtraArticle extra = LayerExtraArticle.fromJson(magDetailLayer.getExtra());
							FrameLayout container = new FrameLayout(getActivity());
							TextView tv = new TextView(getActivity());
							tv.setText(extra.getText());
							tv.setEllipsize(TextUtils.TruncateAt.END);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * extra.getSize());

							// Color.parseColor throws on a malformed colour string, and the outer
							// catch then fails the whole page.
							tv.setTextColor(Color.parseColor(extra.getColor()));
							tv.setTypeface(Typeface.MONOSPACE);
							int ht = (int) (magDetailLayer.getHeight() * ratio);
							tv.setIncludeFontPadding(false);
							int pad = CommonUtils.dpToPx(getActivity(), 2f);
							tv.setLineSpacing(2f, 1f);
							// Works out how many lines fit the layer height. For example, a height
							// of 169, padding of 6 and a text size of 40 give (169 + 6) / (40 + 6)
							// = 3.8, truncated to 3 lines.
							tv.setLines((int) ((ht + pad) / (tv.getTextSize() + pad)));

							String align = extra.getAlign();
							if (align.equalsIgnoreCase("center")) {
								tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
							} else if (align.equalsIgnoreCase("right")) {
								tv.setGravity(Gravity.TOP | Gravity.RIGHT);
							} else {
								tv.setGravity(Gravity.TOP | Gravity.LEFT);
							}
							ViewGroup.LayoutParams param = new ViewGroup.LayoutParams((int) (magDetailLayer.getWidth() * ratio), ht);
							tv.setLayoutParams(param);

							container.addView(tv);

							// The article view is rendered to a bitmap inside its FrameLayout
							// container and placed at the layer's scaled position.
							canvas.drawBitmap(BitmapUtils.viewToBitmap(container), magDetailLayer.getLeft() * ratio, ratio * magDetailLayer.getTop(), null);
							canvas.save();
							canvas.restore();
						}
					}
					fillInPic.setDetailLayers(layers);
				}
			}

			//新增文本
			List<MagDetailText> result = template.getTexts();
			if (result != null && result.size() > 0) {
				final int count = result.size();
				TextPaint textPaint = new TextPaint();
				for (int i = 0; i < count; i++) {
					MagDetailText element = result.get(i);

					String alignstr = element.getAlign();
					// Alignment must be non-null; it sets the paint's anchor, and the matching x
					// offset is chosen below.
					if (alignstr.equalsIgnoreCase("center")) {
						textPaint.setTextAlign(Paint.Align.CENTER);
					} else if (alignstr.equalsIgnoreCase("right")) {
						textPaint.setTextAlign(Paint.Align.RIGHT);
					} else {
						textPaint.setTextAlign(Paint.Align.LEFT);
					}

					textPaint.setTypeface(FontUtils.loadTypeface(element.getFont()));

					textPaint.setColor(Color.parseColor(element.getColor()));
					float cell_h = element.getHeight() * ratio;
					//calc the best textSize
					float textSize = AutofitHelper.computeTextSize(textPaint, cell_h);
					float text_width = element.getWidth() * ratio;
					textPaint.setTextSize(AutofitHelper.calcFitTextSize(element.getText(), textPaint, text_width, 1, 0.0f, textSize, 0.5f, Resources.getSystem().getDisplayMetrics()));

					Matrix matrix = new Matrix();//转
					matrix.setTranslate((element.getLeft() + element.getWidth() / 2f) * ratio, (element.getTop() + element.getHeight() / 2f) * ratio);//目标{容器}中心，默认是（0，0）顶部
					// Matrix.setRotate resets the matrix, so the canvas gets only a rotation about
					// half the frame's bitmap size, computed with integer division.
					// canvas.setMatrix replaces the previous element's transform, so transforms do
					// not build up across elements.
					matrix.setRotate(element.getRotation(), frameWidth / 2, frameHeight / 2);//style的旋转
					canvas.setMatrix(matrix);
					canvas.translate(element.getLeft() * ratio, element.getTop() * ratio);//默认的容器中心，默认是（0，0）。
					float x = 0.0f;
					float y = cell_h;
					if (alignstr.equalsIgnoreCase("center")) {
						x = ratio * element.getWidth() / 2;
					} else if (alignstr.equalsIgnoreCase("right")) {
						x = ratio * element.getWidth();
					}

					Paint.FontMetrics fm = textPaint.getFontMetrics();
					// This places the baseline so the font's box is centred in the cell. For
					// example, with cell_h 60, top -40 and bottom 10, y becomes 60 - 5 - 10 = 45,
					// and the box spans 5 to 55.
					y -= (y - (fm.bottom - fm.top)) / 2.0F;
					y -= fm.bottom;
					canvas.drawText(element.getText(), x, y, textPaint);//各个文字在各自容里的位置
					canvas.save();
					canvas.restore();
				}
				// The template texts are kept as the page's default text layers, which saveMagBook
				// stores as deftexts.
				fillInPic.setTextLayers(result);
			}
			canvas.save();
			canvas.restore();

			// The file is named by the current millisecond in book directory 0.
			String bookPage_editt = BookDao.getBookDir(0) + System.currentTimeMillis() + ".jpg";
			BitmapUtils.saveAsJpeg(bm, bookPage_editt);

			pageResult.put("finalPath", bookPage_editt);
			pageResult.put("template", template);
			pageResult.put("fillInPic", fillInPic);

			// The bitmaps are recycled only after the JPEG has been written, because bm is drawn
			// from the two template bitmaps.
			if (resourcedPic != null) {
				if (!resourcedPic.isRecycled()) {
					resourcedPic.recycle();
				}
			}

			if (bmpOfFrame != null) {
				if (!bmpOfFrame.isRecycled()) {
					bmpOfFrame.recycle();
				}
			}

			if (bm != null) {
				if (!bm.isRecycled()) {
					bm.recycle();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pageResult;
	}

}
