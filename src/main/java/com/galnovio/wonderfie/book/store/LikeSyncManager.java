/*
 * Downloads the current user's album likes from the server page by page into the local like table,
 * and removes likes of albums the server lists as deleted. Two per-user values in the "data"
 * preferences drive it. One is a finished flag that makes syncLikes() return at once until
 * resetSyncFlag() clears it. The other is a tick, sent as "_lastTick" and saved only after the
 * last page.
 */
package com.galnovio.wonderfie.book.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.cache.BookLikeTable;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LikeSyncManager
{
	private static String module = "album";
	
	/**
	 * Serialises syncLikes on the single instance so two threads cannot run the page loop and
	 * write the flag together.
	 */
	private Object lock = new Object();
	
	private static LikeSyncManager instance = null;
	
	private LikeSyncManager() 
	{		
	}
	
	public static synchronized LikeSyncManager getInstance(){
		if(instance==null){
			instance = new LikeSyncManager();
		}
		return instance;
	}
	


	private static String finishedFlagKey() {return "booklike_syncFinished_" + MemberSession.getInstance().getUserNbr();}
	
	public static void resetSyncFlag() {
		SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(finishedFlagKey(), 0);
		editor.commit();
	}

	/**
	 * Requests pages from 0 upward until a page fails or reports the end. A failure leaves the
	 * flag at 0, so the next call starts again from page 0.
	 */
	public final boolean syncLikes() {

		synchronized (lock) {
			SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
			int finished = prefs.getInt(finishedFlagKey(), 0);
			
			if(finished == 1){
				return true;
			}
			
			finished = 0;
			int i=0;
			do
			{
				int result = syncPage(i);			
				
				// failed
				if (result == 0) {
					break;
				} 
								
				// need to continue sync
				if (result==1) {
					i++;
					continue;
				}		
										
				// done
				finished = 1;
				break;
				
				
			}while (true);
			
			if(finished == 1){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(finishedFlagKey(), 1);
				editor.commit();
			}
			return finished == 1;
		}
	}

	private static String tickKey() {return "booklike_sync_list_tick" + MemberSession.getInstance().getUserNbr();}
	
	/** @return 0 on failure, 1 if more pages follow, 2 when done. */
	private static int syncPage(int pageNo) 
	{
		// Any exception, such as a missing "Deleted" or "Data" array, makes the page count as
		// failed.
		try
		{
			final ApiRequest httpRequest = new ApiRequest(module, "myLikeList");
			httpRequest.addParam("_page", String.valueOf(pageNo));
			
			SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
			String lastTick = prefs.getString(tickKey(), "");
			httpRequest.addParam("_lastTick", lastTick);
			
			LoadResult result = ApiClient.send(httpRequest);
			if (!result.isSuccess()) {
				JSONObject json = (JSONObject)result.getData();
				
				BookLikeTable bookLike = new BookLikeTable();
				// Deletions are applied on every page, before the records and even when the page
				// holds no records.
				JSONArray jaDeleted = json.getJSONArray("Deleted");
				for(int i=0,l=jaDeleted.length();i<l;i++) {
					BookLikeTable.removeLikesForAlbum(jaDeleted.getString(i));
				}
				
				JSONArray ja = json.getJSONArray("Data");
				int recordLen = ja.length();
				// An empty record list ends the sync as done without reading or saving a new tick.
				if(recordLen==0){
					return 2;
				}
				
				// save records
				for(int i=0;i<recordLen;i++) {
					
					// Each record is saved on its own, so one malformed record is skipped instead
					// of failing the page.
					try {
					
						JSONObject jo = ja.getJSONObject(i);
						
						
						int likeSeq = CommonUtils.optInt(jo, "LikeSeq", 0);
						String albumId = CommonUtils.optString(jo, "AlbumNbr", "");
						
						String shareUrl = CommonUtils.optString(jo, "ShareImageUrl", "");
						long albumTick = CommonUtils.optLong(jo, "AlbumTick");
						long added = CommonUtils.optLong(jo, "added") * 1000L;
						
						String userNbr = CommonUtils.optString(jo, "UserNbr", "");
						long userTick = CommonUtils.optLong(jo, "UserTick");
											
						bookLike.saveLike(likeSeq, albumId, shareUrl, albumTick, added, userNbr, userTick);
										
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
					
				// need to continue
				if(CommonUtils.optInt(json, "IsFinish", 1)==0){
					return 1;
				}			
				
				// save tick
				String tick = CommonUtils.optString(json, "Tick", "");
				
				prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(tickKey(), tick);
				editor.commit();			
				
				// done
				return 2;
				
			}
			
			// fail, please do again!
			return 0;
		}
		catch(Exception ex){ex.printStackTrace();}
		
		// fail, please do again!
		return 0;
	}
}
