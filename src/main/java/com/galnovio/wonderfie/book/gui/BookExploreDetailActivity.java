/*
 * Shows one explored book. The launch extras go to a BookExploreHandler load, and its callback
 * fills a BookView with the book's pages, wires the header buttons and starts a background lookup
 * for a share message. Page changes and taps drive the title panel and the bottom fragment
 * together: first and last pages show both, inner pages hide both, and a tap that misses every
 * layer toggles them. A tap on an article or image layer of the current page opens a detail screen
 * instead. Button listeners are attached only inside the load callback, so onClick runs only after
 * that callback has assigned book.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.applog.AppLog;
import com.galnovio.wonderfie.book.action.BookExploreHandler;
import com.galnovio.wonderfie.book.cache.AttachmentCache;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.dialog.PopupMenu;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.share.ShareDialog;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailStore;
import com.galnovio.wonderfie.source.mag.MagazineRecord;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.PageTurnListener;
import com.galnovio.wonderfie.view.bookview.BookView;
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

public class BookExploreDetailActivity extends MemberLoginBaseActivity implements View.OnClickListener {
	/**
	 * Assigned from the "explore" entry of the load result and cleared in onDestroy when the
	 * activity is finishing.
	 */
	Book book;
	private BookView bookView;
	View detailPanel;
	/**
	 * Index of the page on screen, written by the page change listener and used as the string key
	 * into layersMap.
	 */
	int currentPage = 0;
	BookBottomFragment bottomFragment;
	/**
	 * Format string filled by the background task; it takes the owner's user name and then the
	 * title, and onClick falls back to a string resource when it is empty.
	 */
	String shareContent;
	/**
	 * Holds the last result of UserCache.loadUser, so checkPurchase keeps starting lookups until
	 * one returns true.
	 */
	private boolean fetched = false;
	
	@Override
	protected final int getLayoutId() {
		return R.layout.book_explore_detail;
	}

	@Override
	protected final void initViews(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		// Without extras nothing is requested and the loading view stays up.
		if (bundle == null) {
			return;
		}
		// The author thumbnail comes from the parcelled book and is shown at once, before the load
		// result arrives.
		if (bundle.containsKey("bookExplore")) {
			Book book = bundle.getParcelable("bookExplore");
			if (book != null) {
				ImageView authorThumbnailImageView = (ImageView) findViewById(R.id.author_thumbnail);
				ImageLoaderWrapper imageLoader = new ImageLoaderWrapper();
				imageLoader.display(book.getShareImageUrl(), authorThumbnailImageView);
			}
		}
		
		bottomFragment = (BookBottomFragment) getSupportFragmentManager().findFragmentById(R.id.bottom_fragment);
		
		// The same extras form the load request, with force set on it.
		LoadRequest req = new LoadRequest(bundle);
		req.setForce(true);
		BookExploreHandler handler = new BookExploreHandler(this);
		handler.load(2015082101, req, new ResponseCallback() {
			@Override
			public void onResult(LoadResult result) {
				if (result.isSuccess()) {
					Toast.makeText(BookExploreDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				findViewById(R.id.loading).setVisibility(View.GONE);
				
				@SuppressWarnings("unchecked")
				Map<String, Object> dataMap = (Map<String, Object>) result.getData();
				book = (Book) dataMap.get("explore");
				// When the key is present and the data did not come from the server, the bottom
				// fragment is told to use its local counter; if the key is absent, the fragment's
				// setting is left as it was.
				if (dataMap.containsKey("fromServer")) {
					boolean fromServer = (Boolean) dataMap.get("fromServer");
					if (bottomFragment != null) {
						bottomFragment.setUseLocalCounter(!fromServer);
					}
				}
				
				// Picks a random share message off the main thread: first from the magazine of the
				// book's template sequence when it is positive, then from magazine 1 if nothing
				// was found. For example, tplSeq 0 skips the first fetch and reads magazine 1,
				// while tplSeq 1 with no messages gets no fallback and yields null.
				new AsyncTask<Void, Integer, String>(){					
					@Override
					protected String doInBackground(Void... params) {
						String shareContent = null;
						int magId = book.getTplSeq();
						if (magId > 0) {
							MagazineRecord mag = MagDetailStore.fetchInfo(BookExploreDetailActivity.this, magId);
							if (mag != null) {
								shareContent = CommonUtils.randomJsonElement(mag.getShareMsgs());
							}
						}
						if (TextUtils.isEmpty(shareContent) && magId != 1) {
							MagazineRecord defaultMag = MagDetailStore.fetchInfo(BookExploreDetailActivity.this, 1);
							if (defaultMag != null) {
								shareContent = CommonUtils.randomJsonElement(defaultMag.getShareMsgs());
							}
						}
						return shareContent;
					}
					@Override
					protected void onPostExecute(String result) {						
						// The result may be null; the share button substitutes its default text in
						// that case.
						shareContent = result;
					}
				}.executeOnExecutor(Executors.newCachedThreadPool());
				
				bookView = (BookView) findViewById(R.id.book_view);
				detailPanel = findViewById(R.id.detail_panel);
				
				findViewById(R.id.btn_back).setOnClickListener(BookExploreDetailActivity.this);
				findViewById(R.id.btn_more).setOnClickListener(BookExploreDetailActivity.this);
				findViewById(R.id.btn_share).setOnClickListener(BookExploreDetailActivity.this);
				((TextView) findViewById(R.id.tv_title)).setText(book.getTitle());
				
				// Each message from the BookView is reported as one analytics event and one app
				// log entry for the album.
				bookView.setCallback(new MessageHandler() {
					@Override
					public void handle(Message msg) {
						reportResourceEventWithExtra(R.string.ga_bookbasic_bookexplore_view, book.getAlbumNbr());
						AppLog logger = AppLog.getInstance();
						logger.log("album", "view", book.getAlbumNbr(), "");
					}
				});
				((ScrollView) findViewById(R.id.title_scroll)).requestDisallowInterceptTouchEvent(true);
				
				if (book != null){
					final JSONArray array =  book.getPages();
					bookView.setData(BookExploreDetailActivity.this,array, FileStorage.getBookExploreDirPath());
					
					bookView.setOnPageChangeListener(new BookView.OnPageChangeListener(){
						@Override
						public void onPageChanged(int currentPage) {
							BookExploreDetailActivity.this.currentPage = currentPage;
							// The panels follow the page position. With 5 pages, pages 0 and 4
							// show them and pages 1 to 3 hide them. A toggle happens only when the
							// panel and the bottom layout agree, so a mixed state is left
							// untouched.
							if (currentPage != 0 && currentPage != array.length() - 1) {
								if (detailPanel.getVisibility() == View.VISIBLE && 
										bottomFragment.getBottomLayout().getVisibility() == View.VISIBLE) {
									toggleDetailPanel();
								}
							} else {
								if (detailPanel.getVisibility() == View.GONE && 
										bottomFragment.getBottomLayout().getVisibility() == View.GONE) {
									toggleDetailPanel();
								}
							}
						}
					});
					
					bookView.setPageTurnListener(new PageTurnListener() {
	
						@Override
						public void onTap(MotionEvent event) {
							// A tap that opens a layer's detail screen does not toggle the panels.
							if (!hitTestLayer(event)) {
								toggleDetailPanel();
							}
						}
					});
					
					bookView.load();
					bottomFragment.loadBook(book);
				}
				// Starts loading the owner's user data in the background.
				checkPurchase();
			}
		});
	}
	
	/**
	 * Built lazily on the first tap and then reused for the life of the activity.
	 */
	private Map<String, List<MagDetailLayer>> layersMap;
	/**
	 * scale, screenWidth and offsetY map view touches into layer coordinates and are measured from
	 * the BookView on the first tap.
	 */
	private float scale;
	private int screenWidth;
	private int offsetY;
	private boolean hitTestLayer(MotionEvent event) {
		// The layers JSON is parsed once and cached. Keys are page indexes as strings. If parsing
		// fails, the map keeps whatever was parsed before the error and is never re-parsed.
		if (layersMap == null) {
			layersMap = new HashMap<String, List<MagDetailLayer>>();
			if (book.getLayers() != null) {
				try {
					JSONObject object = new JSONObject(book.getLayers());
					Iterator<String> iterator = object.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						layersMap.put(key, MagDetailLayer.fromJsonArray(object.getJSONArray(key)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Measured only while screenWidth is still 0, so a view that reports width 0 is measured
		// again on the next tap.
		if (screenWidth == 0) {
			screenWidth = bookView.getViewWidth();
			offsetY = bookView.getViewHeight()/2;
			scale = screenWidth/640F;
		}
		
		// Layer coordinates assume a 640-wide page whose vertical centre is at 480. For example, a
		// 1080-wide view gives scale 1.6875, so a tap at x 540 on the view's vertical centre maps
		// to (320, 480).
		float x = event.getX()/scale;
		float y = (event.getY() - offsetY)/scale + 480F;// 图片屏幕坐标偏移量
		boolean hitTest = false;
		// A page with no entry in the layers JSON has no layers, so the touch counts as a miss.
		List<MagDetailLayer> thisLayers = layersMap.get(String.valueOf(currentPage));
		if (thisLayers != null) {
			for(MagDetailLayer layer : thisLayers) {
				// Bounds are inclusive. The first layer that contains the point ends the loop,
				// even if it opens nothing, so layers under it are never tried.
				if (layer.getLeft() <= x && layer.getLeft()+layer.getWidth() >= x && layer.getTop() <= y 
						&& layer.getTop()+layer.getHeight() >= y) {
					if ("article".equals(layer.getType())) {
						LayerExtraArticle article = LayerExtraArticle.fromJson(layer.getExtra());
						// An article layer with empty text counts as a miss, and the tap then
						// toggles the panels.
						if (!TextUtils.isEmpty(article.getText())) {
							hitTest = true;
							LaunchRequest request = new LaunchRequest();
							request.setExtras(ArticleDetailActivity.createArguments(article));
							startWithOptionsClass(request, ArticleDetailActivity.class);					
							overridePendingTransition(R.anim.detail_enter, R.anim.detail_exit);
						}
					} else if ("image".equals(layer.getType())) {
						LayerExtraImage image = LayerExtraImage.fromJson(layer.getExtra());
						String shareImgPath = image.getAttach();
						// The image path is resolved in order: the attachment value itself if it
						// is an existing file or a network URL, then the book's extra info keyed
						// by that value, then the attachment cache.
						if (!new File(shareImgPath).isFile() && !URLUtil.isNetworkUrl(shareImgPath)) {
							JSONObject extraObject = book.getExtraInfo();
							if (extraObject != null) {
								shareImgPath = CommonUtils.optString(extraObject, image.getAttach(), shareImgPath);
							}
						}
						if (!new File(shareImgPath).isFile() && !URLUtil.isNetworkUrl(shareImgPath)) {
							shareImgPath = AttachmentCache.getInstance().resolveAttachmentFile(image.getAttach());
						}
						
						// Only a path that resolves to a real file or a network URL opens the
						// image screen; otherwise the tap counts as a miss.
						if (new File(shareImgPath).isFile() || URLUtil.isNetworkUrl(shareImgPath)) {
							hitTest = true;
							LaunchRequest request = new LaunchRequest();
							Bundle bundle = new Bundle();
							bundle.putString("path", shareImgPath);
							request.setExtras(bundle);							
							startWithOptionsClass(request, ImageDetailActivity.class);					
							overridePendingTransition(R.anim.detail_enter, R.anim.detail_exit);
						}
					}
					break;
				}
			}
		}
		return hitTest;
	}
	
	// 切换标题栏与底部栏的显示
	private void toggleDetailPanel() {
		// A final local copy lets the animation listener hide the same view it was started on.
		final View panel = detailPanel;
		if (panel != null) {
			if (panel.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.panel_hide);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation anim) {
					}

					@Override
					public void onAnimationRepeat(Animation anim) {
					}

					@Override
					public void onAnimationEnd(Animation anim) {
						// The panel becomes GONE only when the hide animation ends, so during the
						// animation it still reads as VISIBLE to the page and tap handlers.
						panel.setVisibility(View.GONE);
					}
				});
				panel.startAnimation(animation);
			} else {
				panel.setVisibility(View.VISIBLE);
				panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.panel_show));
			}
		}
		// The bottom layout is toggled even when there is no panel, so the two can get out of
		// step; the page listener acts only when they agree.
		bottomFragment.toggleBottomLayout();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The BookView is recycled only when the activity is really finishing.
		if (isFinishing()) {
			if (bookView != null) {
				bookView.recycle();
			}
			book = null;
			bookView = null;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The BookView is paused in onStop, not onPause, and resumed in onResume.
		if (bookView != null) {
			bookView.onPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (bookView != null) {
			bookView.onResume();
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
	
	@Override
	protected final String getPageName() {
		return getString(R.string.ga_bookbasic_bookexplore_detail);
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		if (viewId == R.id.btn_back) {
			finish();
		} else if (viewId == R.id.btn_more) {
			// The popup has a single entry, so position 0 is the abuse report. That entry needs a
			// logged-in member and passes the album number on.
			final PopupMenu menu = new PopupMenu(this, v);
			menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position == 0) {
						if (!MemberSession.getInstance().isLoggedIn()) {
							promptLogin();
						} else {
							Bundle b = new Bundle();
							b.putString("AlbumNbr", book.getAlbumNbr());
							LaunchRequest request = new LaunchRequest();
							request.setExtras(b);							
							startWithOptionsClass(request, BookAbuseActivity.class);
						}
					}
					menu.dismiss();
				}
			});

			// The menu adapter is built with the application context from WFApp.
			WFApp context = WFApp.getInstance();
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("img", R.drawable.book_menu_abuse);
			item.put("name", getString(R.string.wf_book_explore_abuse));
			data.add(item);
			menu.setAdapter(new SimpleAdapter(context, data, R.layout.menu_item,
					new String[] { "img", "name" },
					new int[] { R.id.menu_item_img, R.id.menu_item_name }));
			menu.show();
		} else if (viewId == R.id.btn_share) {
			if (!MemberSession.getInstance().isLoggedIn()) {
				promptLogin();
			} else {
				// Runs the owner lookup again if no earlier attempt has succeeded.
				checkPurchase();
				try {
					String title = book.getTitle();
					if (TextUtils.isEmpty(shareContent)) {
						shareContent = getString(R.string.wf_book_explore_share_content);
					}
					// The owner's user name fills the first placeholder and the title fills the
					// second.
					String content = String.format(shareContent, book.getOwner().getUserName(), title);
					JSONArray images = book.getPages();
					// The share dialog receives the first page's entry as its image path.
					String shareImgPath = images.getString(0); // 第一页
					String shareLink = book.getShareLink();
					ShareDialog dialog = ShareDialog.createBookShare(this, title, content, book.getShareImageUrl(), 
							shareImgPath, shareLink,
							FileStorage.getBookExploreDirPath());
					dialog.setDescription("album");
					dialog.setLink(String.valueOf(book.getAlbumNbr()));
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	final void promptLogin() {
		// When login is disabled, an app download dialog is shown instead of the login prompt.
		if (MemberUtils.isLoginDisabled()) {
			new AppDownloadDialog(this).show();
		} else {
			// Confirming the prompt opens the login dialog from the base activity.
			ConfirmDialog dlg = new ConfirmDialog(this);
			dlg.setMessageRes(R.string.wf_member_unlogin_msg);
			dlg.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
				@Override
				public void onConfirm() {
					showLoginDialog();
				}
			});
			dlg.show();
		}
	}
	
	private void checkPurchase() {
		if (!fetched) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on a plain background thread and writes fetched from there.
					fetched = new UserCache().loadUser(BookExploreDetailActivity.this, book.getOwner());
				}
			}).start();
		}
	}
	
	@Override
	public final void onLoggedIn() {}
}
