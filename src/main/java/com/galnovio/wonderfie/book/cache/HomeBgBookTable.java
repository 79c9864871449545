/*
 * Stores, per member, the list of books shown as the home screen background in the bookhomebg_mstr
 * table, and broadcasts a refresh action after changes. When the table is first created, init
 * carries any album seqs kept in shared preferences over into rows. Books are added by seq or by
 * number, replaced as a whole or removed by id. getBook turns a stored seq back into a MyBook:
 * negative seqs go through PresetBookCache and then MyBookCache, others through BookDao. Rows that
 * no path resolves for the member are deleted.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class HomeBgBookTable extends DbAccess {
	@Override
	protected final void init() {
		// Upgrade walk: below 100, create the table, set version 100, migrate, then break to
		// restart with upgrading true. The next pass takes the upgrading=false path and jumps straight to
		// 108. A fresh install therefore goes 0 → 100 → 108, and a stored 100..107 goes directly
		// to 108.
		int version = getVersion("bookhomebg_mstr");
		// upgrade step by step until the table reaches version 108
		while (true) {
			boolean upgrading = true;
			while (true) {
				if (version < 108) {
					AppLog.info(getClass(), "version:"+version);
					if (upgrading) {
						if (version < 100) {
							execSql(new StringBuffer()
							.append("create table IF NOT EXISTS ").append("bookhomebg_mstr").append("(")
							.append("bookhomebg_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
							.append("bookhomebg_mem_seq").append(" varchar NOT NULL default '',")
							.append("bookhomebg_nbr").append(" varchar NOT NULL default '',")
							.append("bookhomebg_bseq").append(" int NOT NULL default 0,")
							.append("bookhomebg_type").append(" int NOT NULL default 0")
							.append(")")
							.toString());

							setVersion((version = 100), "bookhomebg_mstr");
							migrateHomeAlbumSeqs();
							break;
						}
						upgrading = false;
						continue;
					}
					setVersion((version = 108), "bookhomebg_mstr");
				}
				DatabaseHelper.releaseMemory();
				return;
			}
		}
	}

	/**
	 * Runs once, from init, right after the table is created. It prefers the member's string set.
	 * If that set is empty, it falls back to the single int key home_album_seq, moves that value
	 * into the set, and removes the old key with a synchronous commit. With neither present, -1
	 * becomes the only seq. For example, home_album_seq=5 and no set gives one row with bseq 5.
	 */
	private static void migrateHomeAlbumSeqs() {
		List<Integer> albumSeqs = new ArrayList<Integer>();
		
		SharedPreferences sp = Preferences.getPreferences();
		Set<String> set = sp.getStringSet(homeAlbumsKey(), new HashSet<String>());
		if(set.size() == 0){
			if(sp.contains("home_album_seq")){
				int seq = sp.getInt("home_album_seq", -1);
				set.add(String.valueOf(seq));
				
				SharedPreferences.Editor editor = sp.edit();
				editor.putStringSet(homeAlbumsKey(), set);
				editor.remove("home_album_seq");//delete the appData
				editor.commit();
				
				albumSeqs.add(seq);
			}else{
				albumSeqs.add(-1);
			}
		}else{
			Iterator<String> iter = set.iterator();
			while(iter.hasNext()){
				String seq = iter.next();
				// Integer.valueOf throws NumberFormatException on a non-numeric entry, and nothing
				// here catches it, so init would stop at this point.
				albumSeqs.add(Integer.valueOf(seq));
			}
		}
		if(albumSeqs.size() == 0){
			return;
		}

		// The member's existing rows are cleared first, so the migrated seqs replace them rather
		// than add to them.
		delete2("bookhomebg_mstr", "bookhomebg_mem_seq=?", new String[]{MemberSession.getInstance().getUserNbr()});

		if(albumSeqs.size() == 0){
			return;
		}
		for(int i=0, n=albumSeqs.size(); i<n; i++){
			int bookSeq = albumSeqs.get(i);
			ContentValues cv = new ContentValues();
			cv.put("bookhomebg_mem_seq", MemberSession.getInstance().getUserNbr());
			cv.put("bookhomebg_bseq", bookSeq);
			insertAndGetMax("bookhomebg_mstr", cv, false, "bookhomebg_seq");
		}

		notifyHomeBgRefresh();
	}

	/**
	 * Add a new book to the home screen background
	 * @param bookSeq book seq
	 */
	public static void addBook(int bookSeq) {
		// There is no duplicate check, so adding the same seq twice gives two rows;
		// removeHomeBooks and getBook match on bseq and delete both together.
		ContentValues cv = new ContentValues();
		cv.put("bookhomebg_mem_seq", MemberSession.getInstance().getUserNbr());
		cv.put("bookhomebg_bseq", bookSeq);
		insertAndGetMax("bookhomebg_mstr", cv, false, "bookhomebg_seq");

		notifyHomeBgRefresh();
	}

	public final void addBookByNbr(String bookNbr){
		// This skips the insert when the member already has a row with this nbr, so repeated calls
		// add only one row.
		int count = count2("bookhomebg_mstr", "bookhomebg_mem_seq=? and bookhomebg_nbr=?", new String[]{MemberSession.getInstance().getUserNbr(), bookNbr});
		boolean isExist = (count > 0);
		if(isExist){
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("bookhomebg_mem_seq", MemberSession.getInstance().getUserNbr());
		// The seq is the negated result of parseAlphaNumber cast to int, so getBook resolves it by
		// that value. The type is set to 1 here, while the other inserts leave the default 0.
		cv.put("bookhomebg_bseq", -(int) CommonUtils.parseAlphaNumber(bookNbr));
		cv.put("bookhomebg_nbr", bookNbr);
		cv.put("bookhomebg_type", 1);
		insertAndGetMax("bookhomebg_mstr", cv, false, "bookhomebg_seq");

		notifyHomeBgRefresh();
	}

	/**
	 * Replace books which show on the home screen background
	 * @param books the new books
	 */
	public static void replaceHomeBooks(List<MyBook> books){
		// The delete runs before the size check, so an empty list leaves the member with no rows
		// and sends no broadcast.
		delete2("bookhomebg_mstr", "bookhomebg_mem_seq=?", new String[]{MemberSession.getInstance().getUserNbr()});
		if(books.size() == 0){
			return;
		}

		for(int i=0, n=books.size(); i<n; i++) {
			MyBook book = books.get(i);
			ContentValues cv = new ContentValues();
			cv.put("bookhomebg_mem_seq", MemberSession.getInstance().getUserNbr());
			cv.put("bookhomebg_bseq", book.getId());
			// Only single-page books store the album number as nbr. Others keep the default ''.
			if(book.getBookType() == 1){
				cv.put("bookhomebg_nbr", book.getAlbumNbr());
			}
			insertAndGetMax("bookhomebg_mstr", cv, false, "bookhomebg_seq");
		}

		notifyHomeBgRefresh();
	}

	/**
	 * Remove the given books from the home screen background
	 * @param books the books to remove
	 */
	public static void removeHomeBooks(List<MyBook> books){
		if(books == null || books.size() == 0) {
			return;
		}

		// Each book is deleted by its id in its own statement, and one broadcast follows the whole
		// loop.
		for(int i=0, n=books.size(); i<n; i++) {
			delete2("bookhomebg_mstr", "bookhomebg_mem_seq=? and bookhomebg_bseq=?", new String[]{MemberSession.getInstance().getUserNbr(), String.valueOf(books.get(i).getId())});
		}

		notifyHomeBgRefresh();
	}

	private static void notifyHomeBgRefresh(){
		// The broadcast is sent with null data, so receivers get only the action.
		WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.home.bg.refresh", null);
	}

	private static String homeAlbumsKey(){
		// For example, a user number "u1" gives the key "u1_home_albums", so each member has a
		// separate set.
		return MemberSession.getInstance().getUserNbr()+"_home_albums";
	}

	/**
	 * Non-negative seqs are accepted only when BookDao's book belongs to the session user. When no
	 * branch returns, the member's rows with this seq are deleted, a refresh is broadcast, and
	 * book is returned, possibly null.
	 */
	public final MyBook getBook(int bookSeq){
		AppLog.info(getClass(), "book_seq:"+bookSeq);
		MyBook book;
		if(bookSeq < 0){//Preset Book
			PresetBookCache presetBookCache = new PresetBookCache();
			book = presetBookCache.findBook(bookSeq);
			if(book != null){
				return book;
			}else{
				MyBookCache cache = new MyBookCache();
				book = cache.getBook(bookSeq);
				AppLog.info(getClass(), "book :"+book);
				if(book != null){
					return book;
				}
			}
		}else{
			book = new BookDao().getBookById(bookSeq);
			if(book != null && book.getMemberSeq().equals(MemberSession.getInstance().getUserNbr())){
				return book;
			}
		}
		delete2("bookhomebg_mstr", "bookhomebg_mem_seq=? and bookhomebg_bseq=?", new String[]{MemberSession.getInstance().getUserNbr(), String.valueOf(bookSeq)});
		notifyHomeBgRefresh();
		return book;
	}

}
