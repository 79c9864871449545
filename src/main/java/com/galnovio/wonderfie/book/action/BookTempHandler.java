/*
 * Handles album template actions through AsyncLoader.fetch: building editable page data from a
 * saved JSON config, renaming an album and setting its public sharing, exporting page images into
 * the app image folder, and resolving an album's template seq. Template checks run before any
 * parsing, so a missing template returns a prompt instead of data. Errors surface as a message on
 * a LoadResult whose success flag is set true.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.api.AlbumManager;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailStore;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册模板相关业务处理类
 */

public final class BookTempHandler extends AsyncLoader {

    public BookTempHandler(Activity context) {
        super(context);
    }

    @Override
    public final LoadResult fetch(int actionId, LoadRequest request) {
        // Unknown action ids fall through and return null.
        LoadResult result = null;
        switch (actionId) {
            case 2014101002:
                result = buildTempDetail(request);
                break;
            case 2014101101:
                Map<String,Object> bookInfoMap = (Map<String, Object>) request.getPayload();
                result = new LoadResult();
                BookDao bookDao = new BookDao();
                MyBook book = (MyBook) bookInfoMap.get("book");
                // The payload map must hold book, sharePublicAllowed and name. A missing flag
                // throws NullPointerException on unboxing, and a missing name throws on toString.
                boolean public_allowed = (Boolean) bookInfoMap.get("sharePublicAllowed");
                String name = bookInfoMap.get("name").toString();
                //未登录时只保存本地数据库
                String imagePath = book.getAlbumNbr();
                // A guest or a book without an album number only gets the local row updated.
                // Otherwise the server is tried first.
                if (!MemberSession.getInstance().isLoggedIn()
                        ||TextUtils.isEmpty(imagePath)) {
                    bookDao.updateBookInfo(book,name,public_allowed);
                }else{
                    AlbumManager am = new AlbumManager();
                    // On server success the server result is returned and the local row is not
                    // touched. On failure the local row is updated and the empty result is
                    // returned.
                    LoadResult updateResult = am.updateAlbum( name,imagePath, public_allowed);
                    if (updateResult.isSuccess()){
                        result = updateResult;
                    } else {
                        bookDao.updateBookInfo(book,name,public_allowed);
                    }
                }
                break;
            case 2015050801:
                result = downloadBookImages(request);
                break;
            case 2018121101:
                Bundle payload = (Bundle) request.getPayload();
                result = new LoadResult();
                // "album_seq" selects the local book. Its tplSeq value is used as the template seq
                // below.
                int seq = payload.getInt("album_seq");
                payload.getInt("index");
                BookDao dao = new BookDao();
                // getBookById must find the album; a null book throws here, and fetch does not
                // catch it.
                int bTempSeq = dao.getBookById(seq)
                        .getTplSeq();
                // 模板获取失败处理，给个提示，直接返回
                if (bTempSeq >= 0) {
                    SceneTemplateProvider provider = new SceneTemplateProvider();
                    // SceneTemplateProvider must find the template; if it does not, only the error
                    // prompt is returned.
                    boolean success = provider.findByTempSeq(bTempSeq) != null;
                    if (!success) {
                        result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
                        result.setSuccess(true);
                        return result;
                    }
                }
                Bundle backPayload = new Bundle();
                Magazine magTemp = new Magazine();
                magTemp.setSeq(bTempSeq);
                // Only the seq is set on magTemp, and the caller gets it under magTemp in a
                // Bundle.
                backPayload.putParcelable("magTemp", magTemp);
                result.setData(backPayload);
                break;
        }
        return result;
    }

    /**
     * Turns the config JSON and the page position into a FillInPicture of images, text widgets,
     * default texts and detail layers. It also returns the template's detail items and the page's
     * scene template seq. Any exception inside is caught and reported as a data error.
     */
    private static LoadResult buildTempDetail(LoadRequest request) {
        Bundle payload = (Bundle) request.getPayload();
        LoadResult result = new LoadResult();
        try {
            String jsonStr = payload.getString("config");
            JSONObject config = new JSONObject(jsonStr);
            // magTempSeq is required; if it is absent, the call throws and the catch below reports
            // it.
            int magTempSeq = config.getInt("magTempSeq");
            // 模板获取失败处理，给个提示，直接返回
            if (magTempSeq >= 0) {
                SceneTemplateProvider provider = new SceneTemplateProvider();
                boolean success = provider
                        .count2("downloaded_mstr",
                                "downloaded_temp_seq=? and downloaded_type=?", new String[] {
                                        magTempSeq + "", "4" }) > 0;
                if (!success) {
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
                    result.setSuccess(true);
                    return result;
                }
            }
            // curPos comes from the payload bundle, and Bundle.getInt returns 0 when it is absent.
            int curPos = payload.getInt("curPos");
            // Items are keyed by the position as a string, e.g. curPos 2 reads the items entry
            // "2". A missing key throws JSONException.
            JSONObject obj = config.getJSONObject("items").getJSONObject(
                    curPos + "");
            int scene_temp_seq = obj.getInt("tempSeq");

            FillInPicture fillInPic = null;
            // images and texts are read with getJSONArray, so both keys must exist; a missing one
            // throws and the catch reports a data error.
            JSONArray picArr = obj.getJSONArray("images");

            if (picArr != null && picArr.length() != 0) {
                int picNumber = picArr.length();
                // Slots follow the array index, and entries with an empty filepath are skipped,
                // leaving their slot unset.
                fillInPic = new FillInPicture(picNumber);
                for (int i = 0; i < picNumber; i++) {
                    JSONObject pic = picArr.getJSONObject(i);
                    String imagePath = CommonUtils.optString(pic, "filepath", "");

                    if (!TextUtils.isEmpty(imagePath)) {
                        FillInPicture.ImagePos imagePos = new FillInPicture.ImagePos();
                        // filtername goes into setPath, while filepath goes into setImageId.
                        String path = CommonUtils.optString(pic, "filtername", "");
                        imagePos.setPath(path);
                        imagePos.setImageId(imagePath);
                        String positionStr = CommonUtils.optString(pic, "matrix", "");

                        if(!TextUtils.isEmpty(positionStr)) {
                            // The matrix is applied only with exactly nine comma-separated floats,
                            // e.g. 1,0,0,0,1,0,0,0,1. Any other count is ignored, but a value that
                            // is not a number throws.
                            String[] posStr = positionStr.split(",");
                            if (null != posStr
                                    && posStr.length == 9) {
                                float[] matrix = new float[posStr.length];
                                for (int j = 0; j < matrix.length; j++) {
                                    matrix[j] = Float.parseFloat(posStr[j]);
                                }
                                imagePos.setMatrix(matrix);
                            }
                        }

                        int faceBaseWidth = CommonUtils.optInt(pic, "facebasewidth", 0);
                        imagePos.setFaceBaseWidth(faceBaseWidth);
                        String rectStr = CommonUtils.optString(pic, "facerect", "");
                        if (!TextUtils.isEmpty(rectStr)) {
                            // The face rect is read as left,top,right,bottom. Fewer than four
                            // parts or a non-integer throws and aborts the whole build.
                            String[] infos = rectStr.split(",");
                            if (infos != null) {
                                Rect bounds = new Rect(
                                        Integer.valueOf(infos[0]),
                                        Integer.valueOf(infos[1]),
                                        Integer.valueOf(infos[2]),
                                        Integer.valueOf(infos[3]));
                                imagePos.setFaceRect(bounds);
                            }
                        }
                        fillInPic.setImagePos(i, imagePos);
                    }
                }
            }

            //文字编辑
            JSONArray textArr = obj.getJSONArray("texts");
            if(textArr != null){
                // Created here when no image entries made one, so a text-only page still gets a
                // container.
                if(fillInPic==null){
                    fillInPic = new FillInPicture();
                }
                int num = textArr.length();
                ArrayList<PinchWidget> pinchWidgets = new ArrayList<PinchWidget>();
                for(int i=0; i<num; i++){
                    JSONObject text = textArr.getJSONObject(i);
                    String textStr = CommonUtils.optString(text,"text","");
                    // Empty texts are dropped. Display size, centre, angel, scale and the min and
                    // max bounds are all required keys.
                    if(!TextUtils.isEmpty(textStr)){
                        PinchTextWidget textWidget = new PinchTextWidget(textStr);
                        textWidget.setViewSize(text.getInt("displayWidth"),text.getInt("displayHeight"));
                        textWidget.setPivotX((float)text.getDouble("centerX"));
                        textWidget.setPivotY((float) text.getDouble("centerY"));
                        textWidget.setRotation((float) text.getDouble("angel"));
                        textWidget.setScale((float)text.getDouble("scaleFactor"));
                        textWidget.setRight((float)text.getDouble("maxX"));
                        textWidget.setBottom((float)text.getDouble("maxY"));
                        textWidget.setLeft((float)text.getDouble("minX"));
                        textWidget.setTop((float) text.getDouble("minY"));

                        // A missing textColor defaults to 0xFFFFFFFF, which is opaque white in
                        // ARGB.
                        int textColor = CommonUtils.optInt(text,"textColor",0xFFFFFFFF);
                        float textSize = (float) CommonUtils.optDouble(text,"textSize");
                        String fontPath = CommonUtils.optString(text,"fontpath","");
                        textWidget.setTextColor(textColor);
                        textWidget.setTextSize(textSize);
                        textWidget.setFontName(fontPath);
                        pinchWidgets.add(textWidget);
                    }
                }
                fillInPic.setPinchWidgets(pinchWidgets);
            }

            //前端文字层
            if(obj.has("deftexts")){
                if(fillInPic==null){
                    fillInPic = new FillInPicture();
                }
                JSONArray defTextArr = obj.getJSONArray("deftexts");
                int num = defTextArr.length();
                ArrayList<MagDetailText> texts = new ArrayList<MagDetailText>();
                for(int i=0; i<num;i++){
                    JSONObject text = defTextArr.getJSONObject(i);
                    MagDetailText textLayer = new MagDetailText();
                    textLayer.setWidth(text.getInt("width"));
                    textLayer.setHeight(text.getInt("height"));
                    textLayer.setFont(CommonUtils.optString(text,"font",""));
                    textLayer.setTop(text.getInt("top"));
                    textLayer.setLeft(text.getInt("left"));
                    textLayer.setText(text.getString("text"));
                    textLayer.setAlign(text.getString("align"));
                    textLayer.setColor(text.getString("color"));
                    textLayer.setRotation(text.getInt("rotate"));
                    texts.add(textLayer);
                }
                fillInPic.setTextLayers(texts);
            }

            //详情图层
            String detailLayersStr = payload.getString("layers","{}");
            JSONObject detailLayerJsonStr = new JSONObject(detailLayersStr);
            if(detailLayerJsonStr.has(String.valueOf(curPos))) {
                JSONArray detailLayerArr = detailLayerJsonStr.getJSONArray(String.valueOf(curPos));
                if (detailLayerArr != null) {
                    int num = detailLayerArr.length();
                    // An empty array leaves fillInPic untouched, and entries for which
                    // MagDetailLayer.fromJsonObject returns null are dropped.
                    if(num > 0){
                        if(fillInPic == null) {
                            fillInPic = new FillInPicture();
                        }

                        ArrayList<MagDetailLayer> pinchLayers = new ArrayList<MagDetailLayer>();
                        for(int i = 0; i < num; i++) {
                            JSONObject detailLayerJsonObject = detailLayerArr.getJSONObject(i);
                            MagDetailLayer detailLayer = MagDetailLayer.fromJsonObject(detailLayerJsonObject);
                            if(detailLayer != null) {
                                pinchLayers.add(detailLayer);
                            }
                        }
                        fillInPic.setDetailLayers(pinchLayers);
                    }
                }
            }

            // Detail items are loaded even when magTempSeq is negative, since the check above only
            // guards non-negative seqs.
            List<MagDetailItem> magDetailList = new MagDetailStore()
                    .getDetailsWithBlank(magTempSeq);

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("magDetailList",
                    (ArrayList) magDetailList);
            // temp_seq is the page's own tempSeq, not magTempSeq.
            bundle.putInt("temp_seq", scene_temp_seq);
            bundle.putParcelable("fillInPic", fillInPic);
            result.setData(bundle);
        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shlef_edit_data_error));
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * Copies each page image into the app image folder and announces each copy through
     * CommonUtils.notifyImageAdded. The result never carries data.
     */
    private LoadResult downloadBookImages(LoadRequest request) {
        LoadResult result = new LoadResult();

        MyBook book = (MyBook) request.getPayload();
        // A null pages array leaves the result empty, with nothing copied.
        JSONArray pages = book.getPages();
        if (pages != null) {
            int pageNum = pages.length();
            for (int i = 0; i < pageNum; i++) {
                String path;
                try {
                    path = pages.getString(i);
                    // URL pages are mapped to their hashed local path under the book type's
                    // directory, and other values are used as file paths directly.
                    if (URLUtil.isValidUrl(path)) {
                        path = FileStorage.buildHashedPath(BookDao
                                .getBookDir(book.getBookType()), path);
                    }
                    File file = new File(path);
                    // Pages with no local file are skipped silently.
                    if (file.exists()) {
                        String desPath = FileStorage.getAppImageDirPath() + file.getName();
                        // Copies keep the source file name, with .png appended when it lacks that
                        // ending, e.g. abc becomes abc.png.
                        if(!desPath.endsWith(".png")){
                            desPath = desPath + ".png";
                        }
                        if (FileStorage.copyFile(path, desPath)) {
                            String[] paths = new String[] { desPath };
                            // Only successful copies are announced, one path per call.
                            CommonUtils.notifyImageAdded(getActivity(), paths, true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
