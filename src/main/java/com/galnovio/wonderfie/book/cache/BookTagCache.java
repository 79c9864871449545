/*
 * Stores user-defined book tags in two SQLite tables: book_tag_mstr has one row per tag, and
 * book_tag_det links a tag to books with a sort index. Every method that reads or writes the
 * tables takes the ReentrantLock and releases it in finally, except getTagName and the static
 * insertTagBook. Tags with an empty mem_seq are listed for whoever is logged in until
 * claimUnownedTags stamps them with that user. deleteTag, replaceTagBooks and updateTagIndex
 * refresh the book widget, and the first two also resume BookTagSync.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.book.object.BookMeta;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookTagSync;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class BookTagCache extends DbAccess {
	/**
	 * One lock per instance, so two BookTagCache objects do not exclude each other.
	 */
	final Lock lock = new ReentrantLock();

	@Override
	protected final void init() {
		// Same scheme as the detail table: below 100 creates the table, and any version below 108
		// is then stamped 108.
		int version = getVersion("book_tag_mstr");
		// 100: table created, 108: current version
		if (version < 108) {
			AppLog.info(getClass(), "version:" + version);
			if (version < 100) {
				execSql(new StringBuffer()
						.append("create table IF NOT EXISTS book_tag_mstr(")
						.append("tag_seq INTEGER PRIMARY KEY AUTOINCREMENT,") // 编号
						.append("tag_time long not null default 0,") // 创建时间
						.append("mem_seq varchar NOT NULL default '',") // 所属用户
						.append("tag_name varchar NOT NULL default ''") // 标签名字
						.append(")").toString());
				setVersion(100, "book_tag_mstr");
				version = 100;
				AppLog.info(getClass(), "version:" + version);
			}
			AppLog.info(getClass(), "version:" + version);
			setVersion(108, "book_tag_mstr");
		}
		// The detail table is checked on every init, after the master table.
		createDetailTable();
		DatabaseHelper.releaseMemory();
	}

	private void createDetailTable() {
		int version = getVersion("book_tag_det");
		// 100: table created, 108: current version
		if (version < 108) {
			AppLog.info(getClass(), "version:" + version);
			if (version < 100) {
				execSql(new StringBuffer()
						.append("create table IF NOT EXISTS book_tag_det(")
						.append("tag_seq int not null default 0,") // 标签编号
						.append("book_seq int not null default 0,") // 书籍编号
						.append("book_nbr varchar NOT NULL default '',") // 书籍编号
						.append("tag_byIndex int not null default 0, ") // 排序位置
						.append("primary key(tag_seq,book_seq)")
						.append(")").toString());
				setVersion(100, "book_tag_det");
				version = 100;
				AppLog.info(getClass(), "version:" + version);
			}
			AppLog.info(getClass(), "version:" + version);
			setVersion(108, "book_tag_det");
		}
	}

	public final int countTags() {
		lock.lock();
		try {
			// Counts this user's tags plus the unowned ones with an empty mem_seq. An exception
			// makes the method return 0.
			String wk = "mem_seq in ('',?)";
			String[] wkValues = { MemberSession.getInstance().getUserNbr() };
			int count_all = count2("book_tag_mstr", wk, wkValues);
			return count_all;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return 0;
	}

	public final List<BookMeta> queryTags() {
		List<BookMeta> list = new ArrayList<BookMeta>();
		lock.lock();
		try {
			// The left join with group by keeps tags that have no books. count(b.tag_seq) skips
			// the null join rows, so such a tag gets 0, while a tag with three detail rows gets 3.
			String table = "book_tag_mstr as a left join book_tag_det as b on a.tag_seq=b.tag_seq ";
			String fields = "a.*,count(b.tag_seq) as count";
			String wk = "mem_seq in ('',?) group by a.tag_seq";
			String[] wkValues = { MemberSession.getInstance().getUserNbr() };
			Cursor cursor = query(table, fields, wk, wkValues);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						BookMeta tag = new BookMeta();
						int seq = cursor.getInt(cursor.getColumnIndex("tag_seq"));
						tag.setTagSeq(seq);
						long time = cursor.getLong(cursor.getColumnIndex("tag_time"));
						tag.setModifiedTime(time);
						String name = cursor.getString(cursor.getColumnIndex("tag_name"));
						tag.setTagName(name);
						String mem_seq = cursor.getString(cursor.getColumnIndex("mem_seq"));
						tag.setMemberSeq(mem_seq);
						int count = cursor.getInt(cursor.getColumnIndex("count"));
						tag.setBookCount(count);
						list.add(tag);
					} while (cursor.moveToNext());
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

	public final void renameTag(BookMeta tag, String newTagName) {
		// A null tag is ignored without taking the lock.
		if (tag == null) {
			return;
		}
		lock.lock();
		try {
			ContentValues values = new ContentValues();
			values.put("tag_name", newTagName);
			String wk = "tag_seq=?";
			String[] wkValues = { String.valueOf(tag.getTagSeq()) };
			update2("book_tag_mstr", values, wk, wkValues);
			// The in-memory tag is renamed only if update2 did not throw.
			tag.setTagName(newTagName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		DatabaseHelper.releaseMemory();
	}

	public final void claimUnownedTags() {
		lock.lock();
		try {
			ContentValues values = new ContentValues();
			values.put("mem_seq", MemberSession.getInstance().getUserNbr());
			// Only rows whose mem_seq is empty change hands.
			String wk = "mem_seq=?";
			String[] wkValues = { "" };
			update2("book_tag_mstr", values, wk, wkValues);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	public final int insertTag(String tagName, long tagTime) {
		int tagSeq;
		lock.lock();
		try {
			ContentValues values = new ContentValues();
			values.put("tag_name", tagName);
			values.put("tag_time", tagTime);
			values.put("mem_seq", MemberSession.getInstance().getUserNbr());
			// The returned tag_seq is whatever insertAndGetMax yields. It is -1 if the insert
			// throws.
			tagSeq = insertAndGetMax("book_tag_mstr", values, true, "tag_seq");
		} catch (Exception e) {
			e.printStackTrace();
			tagSeq = -1;
		} finally {
			lock.unlock();
		}
		DatabaseHelper.releaseMemory();
		return tagSeq;
	}

	public final void deleteTag(int tagSeq) {
		lock.lock();
		try {
			String wk = "tag_seq=?";
			String[] wkValues = { String.valueOf(tagSeq) };
			delete2("book_tag_mstr", wk, wkValues);
			// The tag's book links are removed under the same lock, so no detail rows remain for a
			// deleted tag.
			deleteDetailsByTag(tagSeq);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		DatabaseHelper.releaseMemory();
		BookTagSync.getInstance().resume();
		AppWidgetProvider_book.refresh();
	}

	/**
	 * Takes no lock of its own. The callers already hold it.
	 */
	private static void deleteDetailsByTag(int tagSeq) {
		try {
			String wk = "tag_seq=?";
			String[] wkValues = { String.valueOf(tagSeq) };
			delete2("book_tag_det", wk, wkValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void replaceTagBooks(int tagSeq, List<?> defaultBooks) {
		// The sync is resumed before the lock is taken.
		BookTagSync.getInstance().resume();
		lock.lock();
		try {
			// Replacing means deleting every link of the tag and then inserting the given list.
			deleteDetailsByTag(tagSeq);
			if (defaultBooks != null) {
				for (int i = 0, cnt = defaultBooks.size(); i < cnt; i++) {
					MyBook book = (MyBook) defaultBooks.get(i);
					if (book == null) {
						continue;
					}
					// The first book gets the highest index: three books get 3, 2, 1. A null entry
					// keeps its slot, so [a, null, b] gives a 3 and b 1. A non-MyBook element
					// throws a cast exception that ends the loop.
					insertTagBook(tagSeq, cnt - i, book.getAlbumNbr(), book.getId());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		DatabaseHelper.releaseMemory();
		AppWidgetProvider_book.refresh();
	}

	/**
	 * Public and static, and it takes no lock. Callers outside replaceTagBooks must serialize on
	 * their own.
	 */
	public static void insertTagBook(int tagSeq, int byIndex, String bookNbr, int bookSeq) {
		ContentValues values = new ContentValues();
		values.put("tag_seq", tagSeq);
		values.put("book_nbr", bookNbr);
		values.put("book_seq", bookSeq);
		values.put("tag_byIndex", byIndex);
		insertAndGetMax("book_tag_det", values, false, "");
	}

	public final void updateTagIndex(int tagSeq, int bookSeq, int newIndex) {
		lock.lock();
		try {
			ContentValues values = new ContentValues();
			values.put("tag_byIndex", newIndex);
			String wk = "tag_seq=? and book_seq=?";
			String[] wkValues = { String.valueOf(tagSeq), String.valueOf(bookSeq) };
			update2("book_tag_det", values, wk, wkValues);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		AppWidgetProvider_book.refresh();
	}

	public final List<Integer> queryBookSeqs(int tagSeq) {
		List<Integer> list = new ArrayList<Integer>();
		lock.lock();
		try {
			String wk = "tag_seq=" + tagSeq;
			Cursor cursor = query("book_tag_det", "book_seq", wk, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						int seq = cursor.getInt(cursor.getColumnIndex("book_seq"));
						list.add(seq);
					} while (cursor.moveToNext());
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

	public final String getTagName(int tagSeq) {
		// -1 stands for the built-in entry and returns its string resource. An unknown tag_seq
		// returns an empty string.
		if (tagSeq != -1) {
			String tagName = "";
			String wk = "tag_seq=" + tagSeq;
			Cursor cursor = query("book_tag_mstr", "tag_name", wk, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					tagName = cursor.getString(cursor.getColumnIndex("tag_name"));
				}
				cursor.close();
			}

			return tagName;
		} else {
			return WFApp.getInstance().getString(R.string.wf_book_my);
		}
	}

}
