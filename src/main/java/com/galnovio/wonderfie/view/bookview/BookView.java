/*
 * Builds a book screen that shows a list of image pages either as a CurlView or as a FlipView. The
 * choice comes from Preferences.getAlbumViewType() when the constructor runs, together with a
 * bottom bar holding first-page and last-page buttons and a page indicator. Callers construct the
 * view, call setData with the activity, pages and cache folder, optionally set the initial page,
 * listeners and callback, and then call load(). load() wires the page provider or adapter, the
 * load-completion handlers that redraw when a nearby page finishes loading, and the page and
 * boundary listeners. currentPage is the shared position that drives the indicator, the navigation
 * buttons and the animated corner hint on the first page.
 */
package com.galnovio.wonderfie.view.bookview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.PageTurnListener;
import com.galnovio.wonderfie.view.curl.CurlView;
import com.galnovio.wonderfie.view.filpview.FlipView;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Book view that shows its pages either in a {@link CurlView} or in a
 * {@link FlipView}, depending on the album view type.
 * <p>{@link FlipView} pages are supplied by {@link BookPageAdapter}.</p>
 * <p>{@link CurlView} pages are rendered by {@link BookPageProvider}.</p>
 */
public class BookView extends RelativeLayout {

	/**
     * Callback for page changes of the book-view.
     */
	public interface OnPageChangeListener {
		/**
         * Callback interface to be invoked when the page is changed.
         * 
         * @param position the postion of the page
         */
		public void onPageChanged(int position);
	}

    /**
     * image loader for the pages
     */
	private ImageLoaderWrapper imageLoader;
    /**
     * image load callback
     */
	private MessageHandler callback; 
	
    /**
     * context
     */
	private Context context;
    /**
     * page source, every item is an image path or url
     */
	JSONArray pages;
	/**
	 * Applied only by load(), so setInitialPage must be called before load().
	 */
	private int initialPage = 0;
	/**
	 * Zero-based page index shown by the indicator and navigation buttons; it changes only through
	 * setCurrentPage.
	 */
	private int currentPage = 0;	
	OnPageChangeListener pageChangeListener;
	PageTurnListener pageTurnListener;
	
	/**
	 * -1 means unset. Both values are read only by initFlipView and initCurlView, which run from
	 * the constructors.
	 */
	private int pageWidth = -1;
	private int pageHeight = -1;

    /**
     * corner images
     */
	private ImageView cornerImage;
	private LinearLayout cornerContainer;
	CurlView curlView;
	private FlipView flipView;	
	private ViewPager viewPager;
	private BookPageAdapter pageAdapter;
	Activity activity;
	
    /**
     * navigation
     */
	private MyImageView firstPageButton;
	private MyImageView lastPageButton;
	private TextView pageIndicator;
	
	public BookView(Context context) {
        super(context);
        // init builds the page view and navigation right away, so the album view type must already
        // be settled at construction.
        init(context);
	}
	
	/**
	 * set perfect height according to the width
	 */
	public BookView(Context context, int pageWidth){
		super(context);

		// Assigned before init so the page view can be sized from it.
		this.pageWidth = pageWidth;
		init(context);
	}
	
	public final void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }
	
	public final void setCallback(MessageHandler callback) {
        this.callback = callback;
    }
	
	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		this.context = context;
		
		// init view
		initPageView();
		// init navigation
		initNavigation();
	}

	/**
	 * Creates a centred horizontal bar 10 dp above the bottom edge. The bar's button visibility
	 * and indicator text are filled in later by setCurrentPage.
	 */
	private void initNavigation(){
		LinearLayout navigation = new LinearLayout(context);
		navigation.setOrientation(LinearLayout.HORIZONTAL);
		navigation.setGravity(Gravity.CENTER);
		
		LayoutParams pa = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pa.addRule(ALIGN_PARENT_BOTTOM);
		pa.addRule(CENTER_HORIZONTAL);
		pa.bottomMargin = CommonUtils.dpToPx(context, 10);
		addView(navigation, pa);
		
		OnClickListener clickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// One listener serves both buttons and tells them apart by identity; a click that
				// targets the page already shown is ignored.
				if(v == firstPageButton){
					if(currentPage == 0){
						return;
					}
					goToPage(0);
				}else if(v == lastPageButton){
					// Needs pages from setData. With 10 pages this jumps to index 9.
					int lastPage = pages.length() -1;
					if(currentPage == lastPage){
						return;
					}
					goToPage(lastPage);
				}
			}
		};
		int btnSize = CommonUtils.dpToPx(context, 16);
		firstPageButton = new MyImageView(context);
		firstPageButton.setImageResource(R.drawable.book_page_first);
		firstPageButton.setOnClickListener(clickListener);
		navigation.addView(firstPageButton, btnSize, btnSize);
		
		pageIndicator = new TextView(context);
		pageIndicator.setBackgroundResource(R.drawable.book_page_bg);
		pageIndicator.setTextColor(Color.WHITE);
		int vPad = CommonUtils.dpToPx(context, 5), hPad = CommonUtils.dpToPx(context, 15);
		pageIndicator.setPadding(hPad, vPad, hPad, vPad);
		LinearLayout.LayoutParams pageIndicatorLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pageIndicatorLp.leftMargin = pageIndicatorLp.rightMargin = CommonUtils.dpToPx(context, 35);
		navigation.addView(pageIndicator, pageIndicatorLp);
		
		lastPageButton = new MyImageView(context);
		lastPageButton.setImageResource(R.drawable.book_page_last);
		lastPageButton.setOnClickListener(clickListener);
		navigation.addView(lastPageButton, btnSize, btnSize);
	}

	/**
	 * Does nothing until pages has been set through setData.
	 */
	public final void setCurrentPage(int currentPage) {
		if(pages == null){
			return;
		}
		
		this.currentPage = currentPage;
		
		// navigation
		if(pages == null){
			pageIndicator.setText("0/0");
		}
		// The indicator is one-based: index 2 of 10 pages shows "3/10".
		pageIndicator.setText((currentPage+1) + "/" + pages.length());
		
		// With a single page, index 0 is both first and last. The first branch runs, and because
		// the length is not above 1, both buttons end up hidden.
		if(currentPage == 0 || currentPage == pages.length() -1){
			if(currentPage == 0){
				firstPageButton.setVisibility(View.INVISIBLE);
				lastPageButton.setVisibility(pages.length() > 1 ? View.VISIBLE : View.INVISIBLE);
			}else if(currentPage == pages.length() -1){
				lastPageButton.setVisibility(View.INVISIBLE);
				firstPageButton.setVisibility(View.VISIBLE);
			}
		}else{
			firstPageButton.setVisibility(View.VISIBLE);
			lastPageButton.setVisibility(View.VISIBLE);
		}
		
		// set page selected
		if(pageAdapter != null){
			// pageAdapter exists only after load() has run in flip mode.
			pageAdapter.setSelectedPosition(currentPage);
		}
	}

	private void initPageView(){
		// View type 1 selects FlipView and any other value selects CurlView. load() reads the
		// preference again, so it must not change between construction and load().
		if(Preferences.getAlbumViewType() != 1){
			initCurlView();
		}else{
			initFlipView();
		}
	}

    /**
     * After the view initialize and passes in data, invoke this method to start loading
     */
	public final void load(){
		// Shows page 1 immediately; in the curl branch this is overwritten with initialPage once
		// the view is wired.
		setCurrentPage(0);
		
		if(Preferences.getAlbumViewType() != 1){
			
			// The activity, pages and imageLoader all come from setData, so it must run before
			// load().
			BookPageProvider curlPageProvider = new BookPageProvider(activity, pages, imageLoader);
			curlPageProvider.setPageCallback(new MessageHandler() {
				
				@Override
				public void handle(Message msg) {
					// A load can finish after the screen is closing; the handler then does
					// nothing.
					if(activity == null || activity.isFinishing()){
						return ;
					}
					
					if(msg != null){
						Object currentPageUrl = msg.obj;
						int currentIndex = curlView.getCurrentIndex();
						try {
	                        // msg.obj is compared by reference (==) with the current, previous and
	                        // next entries, the same three pages renderPage prefetches. Only a
	                        // match triggers redrawPages, and a failed lookup is caught and
	                        // printed.
	                        boolean isCurrentPageMatch = pages.get(currentIndex) == currentPageUrl;
	                        if (isCurrentPageMatch) {
	                            isCurrentPageMatch = true;
	                        } else {
	                            if (currentIndex - 1 >= 0) {
	                                isCurrentPageMatch = pages.get(currentIndex - 1) == currentPageUrl ? true : false;
	                            }
	                            if (!isCurrentPageMatch) {
	                                if (currentIndex + 1 < pages.length()) {
	                                    isCurrentPageMatch = pages.get(currentIndex + 1) == currentPageUrl ? true : false;
	                                }
	                            }
	                        }
	                        
	                        if(isCurrentPageMatch){
	                            curlView.redrawPages();
	                        }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
					}
				}
			});
			// The callback given to setCallback is handed to the provider unchanged.
			curlPageProvider.setLoadCallback(callback);
			
			curlView.setPageProvider(curlPageProvider);
			curlView.setCurrentIndex(initialPage);
			setCurrentPage(initialPage);
			// Once CurlView reports its layout is ready, the layout and the pages are refreshed.
			curlView.setLayoutListener(new CurlView.LayoutListener() {
		        @Override
		        public void onLayoutReady() {
					curlView.refreshLayout();
		    		curlView.refreshPages();
		        }
		    });
			curlView.setPageListener(new CurlView.PageListener() {
		        @Override
		        public void onPageChanged(int postion) {
		        	AppLog.info(getClass(),"postion:" + postion);
		        	// Posted to the UI thread because it touches views and listeners. Returning to
		        	// page 0 brings the corner hint back.
		        	activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(postion == 0){
								showCorner();
							}
							setCurrentPage(postion);
							if(pageChangeListener != null){
								pageChangeListener.onPageChanged(postion);
							}
						}
					});
		        }
		        @Override
		        public void onPageTurning() {
		        	// Any page turn hides the corner hint.
		        	activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							hideCorner();
						}
					});
		        }
		    });
			curlView.setBoundaryListener(new CurlView.BoundaryListener() {
				
				@Override
				public void onBoundaryReached(boolean isFirst) {
					// isFirst selects which toast to show; no toast is shown while the activity is
					// missing or finishing.
					if(isFirst) {
						if(activity != null && !activity.isFinishing()){
							Toast.makeText(activity, R.string.wf_book_shelf_first_page, Toast.LENGTH_SHORT).show();
							if(pageChangeListener != null){
							}
						}
					}else{
						if(activity != null && !activity.isFinishing()){
							Toast.makeText(activity, R.string.wf_book_shelf_last_page, Toast.LENGTH_SHORT).show();
							if(pageChangeListener != null){
							}
						}
					}
				}
			});
			// Applies the stored listener, which is null if setPageTurnListener was never called.
			curlView.setPageTurnListener(pageTurnListener);
		}else{
			
			// The old adapter is read before it is replaced. When one already existed, as when
			// load() runs again, the new adapter is told to refresh.
			ListAdapter curAdapter = flipView.getAdapter();
			
			pageAdapter = new BookPageAdapter(activity, pages, imageLoader);
			pageAdapter.setCallback(callback);
			
			flipView.setAdapter(pageAdapter);
			flipView.setCurrentItem(initialPage);
			if(curAdapter != null){
				pageAdapter.notifyDataSetChanged();
			}
			flipView.setBoundaryListener(new FlipView.BoundaryListener() {
				
				@Override
				public void onBoundaryReached(boolean isFirst) {
					if(isFirst) {
						if(activity != null && !activity.isFinishing()){
							Toast.makeText(activity, R.string.wf_book_shelf_first_page, Toast.LENGTH_SHORT).show();
							if(pageChangeListener != null){
							}
						}
					}else{
						if(activity != null && !activity.isFinishing()){
							Toast.makeText(activity, R.string.wf_book_shelf_last_page, Toast.LENGTH_SHORT).show();
							if(pageChangeListener != null){
							}
						}
					}
				}
			});
			// Uses the same current, previous and next reference matching as the curl branch, but
			// refreshes the adapter instead. The next page is checked only when the previous one
			// doesn't match.
			flipView.setLoadCallback(new MessageHandler() {
				
				@Override
				public void handle(Message msg) {
					if(activity == null || activity.isFinishing()){
						return ;
					}
					
					if(msg != null){
                        AppLog.info(BookView.class, "complete:" + msg.obj);
						Object currentPageUrl = msg.obj;
						int currentIndex = flipView.getCurrentItem();
						try {
							if(pages.get(currentIndex) == currentPageUrl){
								pageAdapter.notifyDataSetChanged();
							}else{
								if(currentIndex - 1 >= 0 && pages.get(currentIndex - 1) == currentPageUrl){
									pageAdapter.notifyDataSetChanged();
								}else if(currentIndex +1 < pages.length()){
									if(pages.get(currentIndex + 1) == currentPageUrl){
										pageAdapter.notifyDataSetChanged();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			flipView.setPageTurnListener(pageTurnListener);
		}
	}
	
	public final int getViewWidth(){
		// FlipView is checked first; init builds only one of the two views for an instance.
		if(flipView != null){
			return flipView.getWidth();
		}else if(curlView != null){
			return curlView.getWidth();
		}
		return 0;
	}
	
	public final int getViewHeight(){
		if(flipView != null){
			return flipView.getHeight();
		}else if(curlView != null){
			return curlView.getHeight();
		}
		return 0;
	}

	/**
     * generate view
     */
	private void initFlipView(){
		// Flip pages keep a 640:960 (2:3) ratio. pageWidth 480 gives height 720, and pageHeight
		// 900 gives width 600, which is used only when pageWidth is unset. With neither set, the
		// view fills the parent.
		LayoutParams pa = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		if(pageWidth != -1){
			pa.width = pageWidth;
			pa.height = (int) (pageWidth * 960 / 640f);
			pa.addRule(CENTER_IN_PARENT);
		}else if(pageHeight != -1){
			pa.width = (int) (pageHeight * 640 / 960f);
			pa.height = pageHeight;
			pa.addRule(CENTER_IN_PARENT);
		}
		
		flipView = new FlipView(context);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			// Software layer on API levels above Honeycomb (11).
			flipView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Index 0 places the page view first among the children, so it is drawn beneath the corner
		// and navigation views added later.
		addView(flipView, 0, pa);
	}
	
	/**
     * generate view
     */
	private void initCurlView(){
		LayoutParams pa = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		int curlPadding = CommonUtils.dpToPx(context, 6);
		// Needs the context to be an Activity when pageWidth is unset. Example: pageWidth 618 with
		// an 18 px padding gives width 600 and height 600*1.5+18 = 918.
		int width = pageWidth == -1 ? DeviceInfo.getActivityScreenWidth((Activity)context) : pageWidth - curlPadding;
		pa.height = (int)(width * 960 / 640f + curlPadding);
		
		// An unset pageWidth is -1, the value of MATCH_PARENT, so the width then fills the parent.
		pa.width = pageWidth;
		
		// pageHeight overrides the computed size: height 918 with an 18 px padding gives width
		// 900*640/960+18 = 618.
		if(pageHeight != -1){
			pa.height = pageHeight;
			pa.width = ((int)((pa.height - curlPadding) * 640 / 960f + curlPadding));
		}
		pa.addRule(CENTER_IN_PARENT);
		
		curlView = new CurlView(context);
		// The id lets the corner container align its top and right edges to the curl view.
		curlView.setId(R.id.book_curl_view);
		curlView.initView();
		addView(curlView, 0, pa);
		
		// add corner
		cornerContainer = new LinearLayout(context);
		int cornerBg = CommonUtils.dpToPx(context, 48);
		pa = new LayoutParams(cornerBg, cornerBg);
		pa.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		pa.addRule(RelativeLayout.ALIGN_TOP, R.id.book_curl_view);
		pa.addRule(RelativeLayout.ALIGN_RIGHT, R.id.book_curl_view);
		int padding = CommonUtils.dpToPx(context, 3);
		cornerContainer.setPadding(0, padding, padding, 0);
		addView(cornerContainer, pa);
		
		cornerImage = new ImageView(context);
		cornerImage.setVisibility(View.GONE);
		cornerImage.setImageResource(R.drawable.book_corner);
		cornerContainer.addView(cornerImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The hint starts visible; page changes later hide it or show it again.
		showCorner();
	}

    /**
     * Pass in necessary data
     * @param activity
     *            Activity
     * @param pages
     *            pages
     * @param cacheFolderPath
     *            cache folder path
     */
	public final void setData(Activity activity, JSONArray pages, String cacheFolderPath) {
		// Must be called before load(), which reads all three values.
		this.activity = activity;
		this.pages = pages;
		// Each call replaces the loader; recycle() cancels downloads only on the loader that is
		// current at that time.
		imageLoader = new ImageLoaderWrapper(cacheFolderPath, WFApp.getInstance().getResources().getDrawable(R.drawable.book_loading));
	}
	
	public final void setInitialPage(int initialPage) {
		this.initialPage = initialPage;
	}
	
	public final void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
		this.pageChangeListener = onPageChangeListener;
	}

	public final void setPageTurnListener(PageTurnListener pageTurnListener) {
		this.pageTurnListener = pageTurnListener;
		// Forwarded to whichever page view exists now; load() applies the stored value again.
		if(curlView != null) {
			curlView.setPageTurnListener(pageTurnListener);
		}else if(flipView != null) {
			flipView.setPageTurnListener(pageTurnListener);
		}
	}
	
	public final void onResume(){
		// CurlView gets the lifecycle calls. In flip mode, resuming refreshes the adapter.
		if(curlView != null){
			curlView.onResume();
		}
		if(pageAdapter != null){
			pageAdapter.notifyDataSetChanged();
		}
	}
	
	public final void onPause(){
		if(curlView != null){
			curlView.onPause();
		}
	}
	
	public final void recycle(){
		if(imageLoader != null) {
			// Cancels the pending page downloads of the current loader.
			imageLoader.cancelDownloads();
		}
	}

    public final void goToPage(int index){
        // In curl mode this resets any curl in progress, moves to the page, updates the corner,
        // indicator and listener directly. The FlipView branch only moves the current item.
        if(curlView != null) {
            curlView.resetCurl();
            curlView.setCurrentIndex(index);
            if(index == 0){
                showCorner();
            }else{
                hideCorner();
            }
            setCurrentPage(index);
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged(index);
            }
        }else if(flipView != null){
            flipView.setCurrentItem(index);
        }else if(viewPager != null){
            viewPager.setCurrentItem(index);
        }
    }
	
	/**
	 * Idempotent: a visible corner is left alone. Otherwise it plays the entry animation and then
	 * a looping nudge.
	 */
	final void showCorner(){
		if(cornerImage != null){
			if(cornerImage.getVisibility() == View.VISIBLE){
				return;
			}
			cornerImage.setVisibility(View.VISIBLE);
			
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.book_corner_in);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Re-checked because hideCorner may have run while the entry animation was
					// playing.
					if(cornerImage.getVisibility() == View.VISIBLE){
						cornerImage.clearAnimation();
						
						int offset = CommonUtils.dpToPx(context, 4);
						// Moves the corner 4 dp right and up and back, one second each way,
						// repeating until cleared.
						TranslateAnimation curlAnim = new TranslateAnimation(0, offset, 0, -offset);
						curlAnim.setDuration(1000);
						curlAnim.setRepeatCount(Animation.INFINITE);
						curlAnim.setRepeatMode(Animation.REVERSE);
						cornerImage.startAnimation(curlAnim);
					}
				}
			});
			cornerImage.startAnimation(animation);
		}
	}
	
	final void hideCorner(){
		if(cornerImage != null){
			if(cornerImage.getVisibility() == View.GONE){
				return;
			}
			// The looping animation is cleared before the exit animation replaces it.
			cornerImage.clearAnimation();
			cornerImage.setVisibility(View.GONE);
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.book_corner_out);
			cornerImage.startAnimation(animation);
		}
	}
}
