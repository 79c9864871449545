/*
 * Shows one stored book in a page-turning view and offers sharing, uploading, page editing, title
 * editing and saving to the system album. initViews resolves the book from the intent extras,
 * wires the header, and either opens it at once or starts a download whose handler calls openBook.
 * Page taps first go to handleLayerTap, which maps the touch to the current page's layers; taps
 * that open nothing toggle the toolbar and, for synced books, the bottom panel. Sharing needs a
 * login and a synced book, so an unsynced book goes through confirmUpload, startUpload and the
 * upload handler, which calls shareBook again on completion. While the book downloads the upload
 * queue is paused, and while it uploads downloads are stopped; paired flags make each resume
 * happen once.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.account.NetworkMonitor;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.book.action.BookTempHandler;
import com.galnovio.wonderfie.book.cache.AttachmentCache;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.PresetBookCache;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDownloader;
import com.galnovio.wonderfie.book.store.BookUploadManager;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.share.ShareDialog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.view.PageTurnListener;
import com.galnovio.wonderfie.view.bookview.BookView;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.dialog.PopupMenu;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the back, share, edit-menu and cancel-progress buttons itself through onClick; the login
 * flow from the base class reports back through onLoggedIn.
 */
public class BookActivity extends MemberLoginBaseActivity implements View.OnClickListener {
	private BookTempHandler bookHelper;
	private BookView bookView;
	private View toolbarView;
	private ProgressBar progressBar;
	private BookBottomFragment bottomFragment;

	/**
	 * Created first in initViews; every later refresh of book reads it again through this store.
	 */
	private BookDao bookStore;
	/**
	 * Replaced in place by buildMenuItems, shareBook, onActivityResult and the upload-done
	 * broadcast, so the field always holds the most recent lookup rather than the intent's copy.
	 */
	MyBook book;
	String title;
	/**
	 * Read from the "toShare" and "toReupload" extras; Bundle.getBoolean yields false when a key
	 * is absent. handleIntentActions acts on them once the book is open.
	 */
	private boolean shouldShare, shouldReupload;
	/**
	 * The same array instance is handed to bookView.setData, so onActivityResult refills it
	 * instead of assigning a new one.
	 */
	JSONArray pages;
	private int initialPosition = 0;
	/**
	 * Starts at initialPosition, follows the page-change listener, and is clamped to the last page
	 * after an edit.
	 */
	int currentPage = 0;
	/**
	 * The first onResume after creation is skipped; later ones forward to bookView.onResume,
	 * pairing with the onPause sent from onStop.
	 */
	boolean firstResume = true;
	
	/**
	 * Let stopUploadTracking and stopDownloadTracking run any number of times while restarting the
	 * other queue only once.
	 */
	private boolean uploading = false, downloading = false;

	private ShareDialog shareHelper;
	String shareText;
	
	private Map<String, List<MagDetailLayer>> layerMap;
	/**
	 * Filled on the first tap; pageScale is view width over 640, for example 1080 / 640 = 1.6875.
	 */
	private float pageScale;
	private int pageWidth, pageTopOffset;

	@Override
	protected final int getLayoutId() {
		return R.d.e;
	}

	@Override
	protected final void initViews(Bundle savedInstanceState) {
		bookStore = new BookDao();
		
		Bundle bundle = this.getIntent().getExtras();
		// Without extras, or with neither key, book stays null and initViews returns before any
		// view is wired.
		if (bundle != null) {
			// "album_seq" wins over "album_nbr"; an id missing from the store falls back to the
			// preset cache.
			if (bundle.containsKey("album_seq")) {
				int seq = bundle.getInt("album_seq");
				book = bookStore.getBookById(seq);
				if (book == null){
					book = new PresetBookCache().findBook(seq);
				}
			} else if (bundle.containsKey("album_nbr")) {
				String nbr = bundle.getString("album_nbr");
				book = bookStore.getBookByNbr(nbr);
			}
			shouldShare = bundle.getBoolean("toShare");
			shouldReupload = bundle.getBoolean("toReupload");
			if (bundle.containsKey("position")){
				initialPosition = bundle.getInt("position");
			}
		}
		AppLog.info(this.getClass(), "m_myBook:" + book);
		AppLog.info(this.getClass(), "m_defaultPos:" + initialPosition);
		currentPage = initialPosition;
		
		// With no book, or below with no pages, nothing further is set up, so bottomFragment,
		// toolbarView and bookView stay null.
		if (book == null) {
			return;
		}
		
		// Copied into a final local so the background task keeps the book even if the field is
		// later replaced.
		final MyBook bookToStore = book;
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// Downloaded books missing from the local store are saved in the background.
				if (bookToStore.isDownloaded() && bookStore.getBookById(bookToStore.getId()) == null){
					bookStore.saveClientBook(bookToStore, null);
				}
				return null;
			}
		}.executeOnExecutor(Executors.newCachedThreadPool());

		pages = book.getPages();
		if (pages == null) {
			return;
		}
		bottomFragment = (BookBottomFragment) getSupportFragmentManager().findFragmentById(R.c.i);
		bottomFragment.markPending();
		bottomFragment.setBook(book);

		title = book.getTitle();
		// launchShare falls back to a default string when shareText is still empty at share time.
		new BookActivityShareTextTask(this).execute();
		((TextView) this.findViewById(R.c.bE)).setText(title);
		findViewById(R.c.g).setOnClickListener(this);
		// Negative ids hide the share button; buildMenuItems uses the same id >= 0 cut for its
		// edit items.
		if (book.getId() < 0){
			findViewById(R.c.bD).setVisibility(View.GONE);
		} else {
			findViewById(R.c.bD).setVisibility(View.VISIBLE);
		}
		findViewById(R.c.bD).setOnClickListener(this);
		
		View editView = findViewById(R.c.bC);
		editView.setOnClickListener(this);
		// buildMenuItems also re-reads book from the store; the edit button hides when it yields
		// no items.
		editView.setVisibility(buildMenuItems().size() > 0 ? View.VISIBLE : View.GONE);

		toolbarView = findViewById(R.c.aA);
		// Books without an album number, and downloaded books, open at once. Others download first,
		// and the view is set up only from the completion callback.
		if (TextUtils.isEmpty(book.getAlbumNbr()) || book.isDownloaded()) {
			openBook();
		} else {
			// Set before pausing uploads so stopDownloadTracking, from completion or onDestroy,
			// resumes them exactly once.
			downloading = true;
			BookUploadManager.getInstance().pauseUploadQueue();
			final LinearLayout downloadLayout = (LinearLayout) findViewById(R.c.aV);
			downloadLayout.setVisibility(View.VISIBLE);
			
			final TextView downloadTextView = (TextView) findViewById(R.c.bW);
			// The progress text starts at 0 out of the page count.
			downloadTextView.setText(getString(R.string.wf_book_shelf_download_progress, 0, pages.length()));
			BookDownloader.getInstance().download(book, new BookActivityDownloadProgressHandler(this, downloadTextView, downloadLayout));
		}
	}
	
	/**
	 * Builds the view before applying the intent's share and reupload flags.
	 */
	final void openBook(){
		setupBookView();
		handleIntentActions();
	}
	
	/** 开始配置bookview */
	private void setupBookView(){
		((ScrollView) findViewById(R.c.bA)).requestDisallowInterceptTouchEvent(true);
		bookView = (BookView) findViewById(R.c.h);
		bookView.setVisibility(View.VISIBLE);

		String bookRootDir = BookDao.getBookDir(book.getBookType());
		// The initial page is set before setData and load so the view opens there directly.
		bookView.setInitialPage(initialPosition);
		bookView.setData(this, pages, bookRootDir);
		bookView.setOnPageChangeListener(new BookView.OnPageChangeListener() {
			@Override
			public final void onPageChanged(int position) {
				currentPage = position;
				// The first and last pages force the toolbar visible and middle pages force it
				// hidden, through onPageTap so synced books toggle the bottom panel with it; with
				// 10 pages, positions 0 and 9 show it.
				if (position == 0 || position == pages.length() - 1) {
					if (toolbarView.getVisibility() == View.GONE) {
						onPageTap();
					}
				} else {
					if (toolbarView.getVisibility() == View.VISIBLE) {
						onPageTap();
					}
				}
			}
		});
		bookView.setPageTurnListener(new PageTurnListener() {
			@Override
			public final void onTap(MotionEvent e) {
				// A tap that opens an article layer is consumed; any other tap toggles the chrome.
				if (!BookActivity.this.handleLayerTap(e)) {
					onPageTap();
				}
			}
		});
		bookView.load();
	}
	
	private boolean handleLayerTap(MotionEvent e){
		// Built lazily from the layers JSON, whose keys are page indexes as decimal strings. A
		// JSONException keeps whatever was parsed so far and is not retried until the map is reset
		// to null after an edit.
		if (layerMap == null){
			layerMap = new HashMap<String, List<MagDetailLayer>>();
			if (book.getLayers() != null){
				try {
					JSONObject jsonObject = new JSONObject(book.getLayers());
					Iterator<String> keyIt = jsonObject.keys();
					while (keyIt.hasNext()){
						String key = keyIt.next();
						layerMap.put(key, MagDetailLayer.fromJsonArray(jsonObject.getJSONArray(key)));
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		// Zero marks "not measured yet"; the scale and offset are taken once from the view's size
		// and kept afterwards.
		if (pageWidth == 0){
			pageWidth = bookView.getViewWidth();
			pageTopOffset = bookView.getViewHeight() / 2;
			pageScale = pageWidth / 640f;
		}
		// 将触摸坐标换算成页面设计坐标（宽640，纵向以480为中心）
		float left = e.getX() / pageScale;
		// With a 1080x1600 view, scale 1.6875 and offset 800: a tap at (540, 800) maps to (320,
		// 480), and one at y=1000 maps to top 598.5.
		float top = (e.getY() - pageTopOffset) / pageScale + 480;
		
		boolean hit = false;
		List<MagDetailLayer> pageList = layerMap.get(String.valueOf(currentPage));
		if (pageList != null){
			for (MagDetailLayer layer : pageList){
				// Edges are inclusive, and the loop stops at the first layer containing the point,
				// whatever that layer does.
				if (layer.getLeft() <= left &&
						layer.getLeft() + layer.getWidth() >= left &&
						layer.getTop() <= top &&
						layer.getTop() + layer.getHeight() >= top){
					// An article layer counts as a hit only when its text is non-empty; otherwise
					// the tap falls through to the toolbar toggle.
					if ("article".equals(layer.getType())){
						LayerExtraArticle extra = LayerExtraArticle.fromJson(layer.getExtra());
						if (!TextUtils.isEmpty(extra.getText())) {
							hit = true;
							LaunchRequest request = new LaunchRequest();
							request.setExtras(ArticleDetailActivity.createArguments(extra));
							this.startWithOptionsClass(request, ArticleDetailActivity.class);
							this.overridePendingTransition(R.a.l, R.a.i);
						}
					}else if ("image".equals(layer.getType())){
						LayerExtraImage extra = LayerExtraImage.fromJson(layer.getExtra());
						String sourcePath = extra.getAttach();
						File attachFile = new File(sourcePath);
						if (!attachFile.isFile() && !URLUtil.isNetworkUrl(sourcePath)){
							JSONObject sourceJson = book.getExtraInfo();
							if (sourceJson != null){
								sourcePath = CommonUtils.optString(sourceJson, extra.getAttach(), sourcePath);
							}
						}
						if (!new File(sourcePath).isFile() && !URLUtil.isNetworkUrl(sourcePath)){
							sourcePath = AttachmentCache.getInstance().resolveAttachmentFile(extra.getAttach());
						}
						if (!new File(sourcePath).isFile() && !URLUtil.isNetworkUrl(sourcePath)){
							// No usable source: the loop ends without opening anything.
							break;
						}
						LaunchRequest request = new LaunchRequest();
						Bundle args = new Bundle();
						args.putString("path", sourcePath);
						request.setExtras(args);
						this.startWithOptionsClass(request, ImageDetailActivity.class);
						this.overridePendingTransition(R.a.l, R.a.i);
					}
					break;
				}
			}
		}
		return hit;
	}
	
	/** 获取bookTempHelper */
	final BookTempHandler getBookHelper(){
		if (bookHelper == null){
			bookHelper = new BookTempHandler(this);
		}
		return bookHelper;
	}

	@Override
	protected final void onRegisterActions(IntentFilter filter) {
		super.onRegisterActions(filter);
		addAction("com.galnovio.wonderfie.action.book.upload.done", filter);
	}

	@Override
	protected final void onIntentReceived(Context context, Intent intent) {
		super.onIntentReceived(context, intent);
		String action = intent.getAction();
		if ("com.galnovio.wonderfie.action.book.upload.done".equals(action)){
			MyBook book = intent.getParcelableExtra("book");
			// Only a broadcast for the shown book matters; it is re-read from the store so the
			// bottom panel gets the stored copy, not the parcel.
			if (book.getId() == this.book.getId()) {
				this.book = bookStore.getBookById(this.book.getId());
				bottomFragment.loadBook(this.book);
			}
		}
	}

	/** 点击事件处理 */
	private void onPageTap() {
		boolean isSynced = book.isSynced();
		// Synced books skip the toolbar toggle only while the toolbar is shown and the bottom
		// layout is hidden. Then a tap just opens the bottom layout, and the next tap hides both
		// together.
		if(!isSynced || (toolbarView.getVisibility() != View.VISIBLE || bottomFragment.getBottomLayout().getVisibility() != View.GONE)){
			toggleToolbar();
		}
		
		// Unsynced books only toggle the toolbar; their bottom panel is never shown from here.
		if (!isSynced) {
			return;
		}
		
		if (bottomFragment != null) {
			bottomFragment.toggleBottomLayout();
		}
	}

	/** toolbar上下缩放 */
	private void toggleToolbar() {
		animateView(toolbarView, R.a.j, R.a.k);
	}

	/**
	 * 动画视图显示和隐藏
	 * 
	 * @param view
	 *            动画视图
	 * @param inAnim
	 *            视图显示的动画
	 * @param outAnim
	 *            视图消失时动画
	 */
	private void animateView(final View view, int inAnim, int outAnim) {
		// Hiding plays the out animation and sets GONE only when it ends, so the view still reads
		// VISIBLE meanwhile; showing sets VISIBLE first, then animates in.
		if (view == null) {
			return;
		}
		if (view.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this, outAnim);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public final void onAnimationStart(Animation animation) {
				}

				@Override
				public final void onAnimationRepeat(Animation animation) {
				}

				@Override
				public final void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
			view.startAnimation(anim);
		} else {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(this, inAnim));
		}
	}

	/** 处理参数 */
	private void handleIntentActions() {
		// Both flags may be set; share runs first, then reupload.
		if (shouldShare) {
			shareBook();
		}
		if (shouldReupload) {
			// 判断是否去重传
			if (!bookStore.isBookSynced(book.getId())) {
				confirmUpload();
				return;
			} else {
				if (!bottomFragment.isLoaded()) {
					bottomFragment.loadBook(book);
				}
				Toast.makeText(getApplicationContext(), R.string.wf_book_upload_success, Toast.LENGTH_SHORT).show();
				launchShare();
			}
		}
	}

	/**
	 * Rebuilds the menu from a fresh copy of book. For example, a downloaded book with id 5,
	 * template seq 0 and a creation time past the cutoff, with isBookToHome "true", gives four
	 * items: title, page edit, home display, save.
	 */
	private final List<Map<String, Object>> buildMenuItems() {
		int id = book.getId();
		book = bookStore.getBookById(id);
		if (book == null){
			book = new PresetBookCache().findBook(id);
		}
		List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
		// Negative ids get no title or page-edit items.
		if (book.getId() >= 0){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", R.drawable.book_menu_edit_title);
			map.put("name", this.getString(R.string.wf_book_shelf_edit_titleAndPms));
			menuList.add(map);
			// The page-edit item needs a positive template seq or a creation time, in milliseconds,
			// after a fixed cutoff.
			if (book.getTplSeq() > 0 || book.getCreateTime() > 1466150400000L){
				map = new HashMap<String, Object>();
				map.put("img", R.drawable.book_menu_edit);
				map.put("name", getString(R.string.wf_book_shelf_edit_page));
				menuList.add(map);
			}
		}
		// Home display and save items exist only for downloaded books; save also needs id >= 0.
		if (book.isDownloaded()){
			String isSetToHome = ConfigManager.getInstance().getString("WonderfieBook", "isBookToHome");
			if ("true".equalsIgnoreCase(isSetToHome)){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("img", R.drawable.book_menu_setbg);
				map.put("name", this.getString(R.string.wf_book_home_display));
				menuList.add(map);
			}
			if (book.getId() >= 0){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("img", R.drawable.basic_menu_save);
				map.put("name", this.getString(R.string.wf_book_shelf_save_to_system));
				menuList.add(map);
			}
		}
		return menuList;
	}
	
	/** 分享图书 */
	private void shareBook(){
		// Login disabled shows the app download dialog; logged out prompts login, and onLoggedIn
		// calls shareBook again afterwards.
		if (MemberUtils.isLoginDisabled()){
			new AppDownloadDialog(this).show();
			return;
		} else if (!MemberSession.getInstance().isLoggedIn()){
			promptLogin();
			return;
		}
		//get latest book info
		int id = this.book.getId();
		book = bookStore.getBookById(book.getId());
		if (book == null){
			book = new PresetBookCache().findBook(id);
		}
		if (book != null) {
			// A book not yet downloaded cannot be shared and the call returns silently; an
			// unsynced one must be uploaded first.
			if (!book.isDownloaded()) {
				return;
			}
			if (!bookStore.isBookSynced(book.getId())) {
				confirmUpload();
				return;
			}
		}
		launchShare();
	}
	
	/** 唤起分享 */
	private void launchShare(){
		// Clears any upload progress overlay before the share dialog appears.
		hideProgress();
		try {
			if (TextUtils.isEmpty(shareText)){
				shareText = this.getString(R.string.wf_book_share_content);
			}
			// The share text is formatted with the member's name and the book title, in that
			// order. An empty pages array makes getString(0) throw, and the catch then skips the
			// dialog.
			shareHelper = ShareDialog.createBookShare(this,
					book.getTitle(),
					String.format(shareText, MemberSession.getInstance().getMemInfoValue("name"), book.getTitle()),
					book.getShareImageUrl(), 
					book.getPages().getString(0), 
					book.getShareUrl(),
					BookDao.getBookDir(book.getBookType()));
			shareHelper.setDescription("album");
			shareHelper.setLink(String.valueOf(book.getAlbumNbr()));
			shareHelper.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void confirmUpload() {
		// The confirmation appears only off Wi-Fi with Wi-Fi-only sync enabled; in every other
		// case the upload starts directly.
		if (!NetworkMonitor.getInstance().isWifiConnected() && Preferences.isWifiSyncEnabled()){
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessageRes(R.string.wf_book_upload_first);
			dialog.setCancelButton(android.R.string.cancel, null);
			dialog.addConfirmButton(R.string.wf_book_upload, new ConfirmDialog.ConfirmCallback() {
				@Override
				public final void onConfirm() {
					startUpload();
				}
			});
			dialog.show();
		} else {
			startUpload();
		}
	}

	/** 初始化进度条 */
	private void initProgressBar() {
		// The progress bar and its cancel button are found and wired lazily, on the first upload.
		progressBar = (ProgressBar) this.findViewById(R.c.bi);
		this.findViewById(R.c.U).setOnClickListener(this);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		this.findViewById(R.c.bb).setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		// The overlay is looked up on every call, so this works even before initProgressBar has
		// run.
		this.findViewById(R.c.bb).setVisibility(View.GONE);
	}

	private void startUpload() {
		// 显示加载ui
		if (progressBar == null) {
			initProgressBar();
		}
		showProgress();

		// The progress UI is already shown when a null book ends the call here.
		if(book == null) {
			return;
		}
		// Stops downloads before queuing the upload; stopUploadTracking restarts them when it
		// completes.
		startUploadTracking();
		BookUploadManager.getInstance().uploadBook(this.book, this.createUploadHandler());
	}
	
	private MessageHandler createUploadHandler(){
		return new MessageHandler(){
			@Override
			public final void handle(final Message msg) {
				// The handler may be called off the UI thread, so the work is posted to it and
				// dropped once the activity is finishing.
				runOnUiThread(new Runnable() {
						
					@Override
					public final void run() {
						if (isFinishing()) {
							return;
						}
						// arg1 carries percent progress and obj carries the LoadResult.
						int progress = msg.arg1;
						LoadResult result = (LoadResult) msg.obj;
						if (result == null || result.isSuccess()) {
							// This branch shows the upload-failed dialog; confirming retries the
							// upload, cancelling clears and hides the progress.
							final ConfirmDialog dialog = new ConfirmDialog(BookActivity.this);
							dialog.setMessageRes(R.string.wf_book_upload_failed);
							dialog.addConfirmButton(android.R.string.yes, new ConfirmDialog.ConfirmCallback() {
								@Override
								public final void onConfirm() {
									// 重传
									if (toolbarView.getVisibility() == View.GONE) {
										toggleToolbar();
									}
									if (progressBar != null) {
										progressBar.setProgress(0);
									}
									// The retry re-checks the store, since the book may have
									// synced meanwhile; a synced book finishes as at 100 percent.
									if (!bookStore.isBookSynced(book.getId())) {
										showProgress();
										BookUploadManager.getInstance().uploadBook(book, createUploadHandler());
									} else {
										if (!bottomFragment.isLoaded()) {
											bottomFragment.loadBook(book);
										}
										stopUploadTracking();
										hideProgress();
										Toast.makeText(getApplicationContext(), R.string.wf_book_upload_success, Toast.LENGTH_SHORT).show();
										shareBook();
									}
								}
							});
							dialog.setCancelButton(android.R.string.no, new ConfirmDialog.ConfirmCallback() {
								@Override
								public final void onConfirm() {
									if (progressBar != null) {
										progressBar.setProgress(0);
									}
									hideProgress();
								}
							});
							dialog.show();
							return;
						}
						// Only exactly 100 counts as completion; for example 104 is shown as 100
						// but not finished. Completion restarts downloads and calls shareBook,
						// which checks sync again.
						if (progress == 100) {
							if (!bottomFragment.isLoaded()) {
								bottomFragment.loadBook(book);
							}
							stopUploadTracking();
							hideProgress();
							Toast.makeText(getApplicationContext(), R.string.wf_book_upload_success, Toast.LENGTH_SHORT).show();
							shareBook();
						} else {
							if (progress > 100) {
								progress = 100;
							}
							if (progressBar != null) {
								progressBar.setProgress(progress);
							}
						}
					}
				});
			}
		};
	}

	/** 弹出提示框，请求登录 */
	private final void promptLogin(){
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessageRes(R.string.wf_member_unlogin_msg);
		dialog.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
				
			@Override
			public final void onConfirm() {
				showLoginDialog();
			}
		});
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips forwarding on the first resume only.
		if (firstResume) {
			firstResume = false;
			return;
		}
		if (bookView != null) {
			bookView.onResume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (bookView != null) {
			bookView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a real finish cancels this book's transfers and clears fields; a destroy for
		// recreation leaves them running.
		if (isFinishing()) {
			BookUploadManager.getInstance().cancelBookUpload(book);
			BookDownloader.getInstance().cancelBook(book);
			// Restarts whichever queue this activity paused.
			stopDownloadTracking();
			stopUploadTracking();

			bookView = null;
			book = null;
			title = null;
			pages = null;
			bookHelper = null;
		}

	}
	
	@Override
	public final void onLoggedIn(){
		shareBook();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			//更新图书
			if((requestCode == 1000) || (requestCode == 1001)){
				if(book != null){
					int bookId = book.getId();
					// A book with id 0 is looked up by its album number instead of by id.
					if(bookId == 0){
						book = bookStore.getBookByNbr(book.getAlbumNbr());
					}else{
						book = bookStore.getBookById(bookId);
						if (book == null){
							book = new PresetBookCache().findBook(bookId);
						}
					}
					// Reset so the layer map is rebuilt from the edited layers on the next tap.
					layerMap = null;
					// The pages are copied element by element into the array the book view reads.
					while (pages.length() > 0) {
						pages.remove(0);
					}
					JSONArray pagesNew = book.getPages();
					for (int i = 0; i < pagesNew.length(); i++) {
						try {
							pages.put(pagesNew.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}				
				
				// 刷新数据
				if(currentPage >= book.getPages().length()){
					currentPage = book.getPages().length() - 1;
				}
				bookView.goToPage(currentPage);
				// Queues the edited book for upload.
				BookUploadManager.getInstance().scheduleBook(book);
				reportResourceEvent(R.string.ga_bookbasic_view_edit);
			}
		} else {
			// Only results other than RESULT_OK reach the share dialog.
			if (shareHelper != null) {
				shareHelper.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_bookbasic_view);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
	    if (id == R.c.g) {
	    	//返回
		    this.finish();
		} else if (id == R.c.bD) {
			//分享
			shareBook();
		} else if (id == R.c.bC) {
			//编辑
			final PopupMenu popupMenu = new PopupMenu(this, v);
			// Rebuilt on each click so it reflects the current book; the same list feeds the
			// adapter and the click listener, so their positions agree.
			final List<Map<String, Object>> listItems = buildMenuItems();
			MenuAdapter adapter = new MenuAdapter(this, listItems);
			popupMenu.setOnItemClickListener(new BookActivityMenuClickListener(this, listItems, popupMenu));
			popupMenu.setAdapter(adapter);
			popupMenu.show();
			
		} else if (id == R.c.U) {
			//取消等待
			hideProgress();
		}
	}
	
	private void startUploadTracking() {
		uploading = true;
		// Halts all downloads while this book uploads.
		BookDownloader.getInstance().stopAll();
	}
	
	private void stopUploadTracking() {
		if (!uploading){
			return;
		}
		uploading = false;
		BookDownloader.getInstance().startDownload();
	}
	
	final void stopDownloadTracking() {
		// Called both from download completion and onDestroy; the flag keeps resumeUploadQueue to
		// one call.
		if (!downloading){
			return;
		}
		downloading = false;
		BookUploadManager.getInstance().resumeUploadQueue();
	}

	/** 保存到系统相册 */
	final void saveToSystem() {
		// Runs through the helper as a cancelable load with progress shown;
		// BookActivitySaveCallback receives the result.
		LoadRequest params = new LoadRequest(book);
		params.setShowProgress(true);
		params.markProgressCancelable();
		getBookHelper().load(2015050801, params, new BookActivitySaveCallback(this));
	}

	/** 修改书名及权限 */
	final void showEditTitleDialog() {
		// The text starts from the title field with the cursor at its end; the row and checkbox
		// for download permission hide when logged out, and the checkbox starts from
		// isAllowDownload.
		ConfirmDialog dialog = new ConfirmDialog(this);
		View view = LayoutInflater.from(this).inflate(R.d.C, null);
		dialog.setCustomView(view);
		final EditText titleEdit = (EditText) view.findViewById(R.c.A);
		titleEdit.setText(title);
		titleEdit.setSelection(title.length());
		if (!MemberSession.getInstance().isLoggedIn()) {
			view.findViewById(R.c.aF).setVisibility(View.GONE);
		}
		final CheckBox publicBox = (CheckBox) view.findViewById(R.c.v);
		publicBox.setChecked(book.isAllowDownload());
		if (!MemberSession.getInstance().isLoggedIn()) {
			publicBox.setVisibility(View.GONE);
		}
		dialog.addConfirmButton(android.R.string.ok, new BookActivityTitleConfirmCallback(this, titleEdit, publicBox));
		dialog.show();
	}

	/** 编辑页面 */
	final void editPages() {
		// With isMultiEdit "true", the multi-edit path gets the book id and current page;
		// otherwise the page editor gets the config and layers JSON and the current position.
		// Exceptions from either load are printed and ignored.
		if ("true".equalsIgnoreCase(ConfigManager.getInstance().getString("WonderfieBook", "isMultiEdit"))) {
			Bundle args = new Bundle();
			args.putInt("album_seq", book.getId());
			args.putInt("index", currentPage);
			LoadRequest params = new LoadRequest(args);
			try {
				getBookHelper().load(2018121101, params, new BookActivityMultiEditCallback(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		Bundle args = new Bundle();
		args.putString("config", book.getConfig());
		args.putString("layers", book.getLayers());
		args.putInt("curPos", currentPage);
		LoadRequest params = new LoadRequest(args);
		try {
			getBookHelper().load(2014101002, params, new BookActivityEditCallback(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected final boolean shouldInitFacebook() {
		return true;
	}
	
	@Override
	protected final boolean wantsAccountEvents() {
		return true;
	}
	
	/**
	 * Caches a row's icon and label so recycled rows skip findViewById.
	 */
	private static final class MenuItemHolder {
		ImageView icon;
		TextView label;
	}

	/**
	 * An inner class so getView can read the activity's book for greying.
	 */
	private final class MenuAdapter extends BaseAdapter{
		private Context context;
		private List<Map<String, Object>> items;

		MenuAdapter(Context context, final List<Map<String, Object>> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public final int getCount() {
			if (items != null) {
				return items.size();
			}
			return 0;
		}

		@Override
		public final Object getItem(final int position) {
			if (items != null) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public final long getItemId(final int position) {
			// Every row reports id 0; clicks are handled by position.
			return 0;
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			MenuItemHolder holder;
			View view = convertView;
			// Inflates only when no recycled row is given; recycled rows reuse the holder stored
			// as their tag.
			if (view == null) {
				// 获得控件
				view = LayoutInflater.from(context).inflate(R.d.d, null);
				holder = new MenuItemHolder();
				holder.icon = (ImageView) view.findViewById(R.c.ab);
				holder.label = (TextView) view.findViewById(R.c.bT);
				view.setTag(holder);
			} else {
				holder = (MenuItemHolder) view.getTag();
			}

			Map<String, Object> item = items.get(position);

			// 设置值
			int icon = (Integer) item.get("img");
			holder.icon.setImageResource(icon);
			holder.label.setText((CharSequence) item.get("name"));
			holder.label.setTextColor(Color.WHITE);
			
			// The row at index 1 is greyed whenever the sub type isn't 0, whichever item it
			// holds. Its click still works.
			if (position == 1){
				if (book.getSubType() != 0){
					holder.label.setTextColor(Color.GRAY);
				}
			}
			return view;
		}
	}
}
