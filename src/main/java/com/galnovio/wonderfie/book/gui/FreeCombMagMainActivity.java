/*
 * Hosts a list fragment in a left drawer and an edit fragment in the main area, and keeps the two
 * in step through the drawer's open and close events. The drawer is locked closed, so the user
 * cannot swipe it open. It opens from code instead: on the back key, from the edit fragment's
 * result listener, or after a delay when the list's state asks for it. The list's item listener
 * closes it. The edit fragment is created only after the list fragment calls back with its state
 * bundle, which becomes the edit fragment's arguments. On each slide the menu and content views
 * are transformed according to the slide offset.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.b.a.a.a;
import com.b.a.a_2;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

public class FreeCombMagMainActivity extends BaseActivity {
    /**
     * Stays null until the list fragment's callback runs, so the handlers that can run earlier
     * check it first.
     */
    FreeCombMagEditFragment editFragment;
    FreeCombMagListFragment listFragment;
    DrawerLayout drawerLayout;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    Handler handler = new Handler();
    
    @Override
    protected final int getLayoutId() {
        return R.d.R;
    }
    
    @Override
    public void onBackPressed() {
        // With the drawer closed, a back press opens it instead of leaving. With the drawer open,
        // the list fragment may first end its edit mode and consume the press. Otherwise its temp
        // files are deleted and the activity finishes.
        if(drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else {
            if(listFragment != null && listFragment.exitEditIfActive()) {
                return;
            }
            if(listFragment != null) {
                listFragment.deleteTempFiles();
            }
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to both fragments that exist, because the activity does not decide which
        // one started the request.
        super.onActivityResult(requestCode, resultCode, data);
        if(listFragment != null) {
            listFragment.onActivityResult(requestCode, resultCode, data);
        }
        if(editFragment != null) {
            editFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected final String getPageName() {
        return getString(R.string.ga_freecombmag);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // 处理drawer
        drawerLayout = (DrawerLayout) findViewById(R.c.O);
        // Locked for the left edge only; openDrawer and closeDrawer calls elsewhere still move it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {}
            
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // 按滑动进度缩放、淡入菜单，并平移缩放内容
                View mContent = drawerLayout.getChildAt(0);
                View mMenu = drawerView;
                // slideOffset runs from 0 (closed) to 1 (open), so the content scale runs
                // from 1.0 down to 0.8. For example, 0.5 gives 0.9.
                final float slide = 0.2f * (1 - slideOffset) + 0.8f;
                // Only a drawer view tagged "LEFT" gets these effects.
                if(mMenu.getTag().equals("LEFT")) {
                    // Menu scale runs from 0.7 closed to 1.0 open. Alpha simplifies to 0.6 + 0.4 *
                    // slideOffset, and translationX to menuWidth * slideOffset, so when fully open the content
                    // moves by the whole menu width.
                    float xscale = 1 - 0.3f * (1 - slideOffset);
                    
                    a_2.a(mMenu, xscale);
                    a_2.b(mMenu, xscale);
                    float alpha = 0.4f * (1 - (1 - slideOffset)) + 0.6f;
                    // Each property is applied through a.a(view) when the static flag a.a is set,
                    // and through the plain View setter otherwise.
                    if(a.a) {
                        a.a(mMenu).a(alpha);
                    } else {
                        mMenu.setAlpha(alpha);
                    }
    
                    float translationX = mMenu.getMeasuredWidth()
                            * (1 - (1 - slideOffset));
                    if(a.a) {
                        a.a(mContent).e(
                                translationX);
                    } else {
                        mContent.setTranslationX(translationX);
                    }
                    // Pivot at the left edge and vertical middle, so the content is transformed
                    // around its left side while it moves right.
                    if(a.a) {
                        a.a(mContent).a();
                    } else {
                        mContent.setPivotX(0f);
                    }
                    // The division is in ints before the cast, so a measured height of 1001 gives
                    // a pivot of 500.0.
                    float pivotHeight = (float)(mContent.getMeasuredHeight() / 2);
                    if(a.a) {
                        a.a(mContent).b(
                                pivotHeight);
                    } else {
                        mContent.setPivotY(pivotHeight);
                    }
                    mContent.invalidate();
                    a_2.a(mContent, slide);
                    a_2.b(mContent, slide);
                }
            }
            
            @Override
            public void onDrawerOpened(View drawerView) {
                // If the edit fragment is still flagged as navigating when the drawer finishes
                // opening, the flag is cleared. The list then restores its state from the bundle
                // the edit fragment builds.
                if(drawerView.getTag().equals("LEFT")) {
                    if(editFragment != null 
                            && listFragment != null && editFragment.isNavigating()) {
                        editFragment.clearNavigating();
                        listFragment.restoreState(editFragment.buildResultBundle());
                    }
                }
            }
            
            @Override
            public void onDrawerClosed(View drawerView) {
                if(drawerView.getTag().equals("LEFT")) {
                    if(editFragment != null 
                            && listFragment != null) {
                        // After a reorder, the list's new state bundle is pushed to the edit
                        // fragment so both agree on the order. stopEditing runs on every close,
                        // whether or not a reorder happened.
                        if(listFragment.isReordering()) {
                            listFragment.finishReordering();
                            
                            // 更新editFragment中的页面
                            Bundle state = listFragment.getStateBundle();
                            editFragment.updateFromBundle(state);
                        }
                        
                        listFragment.stopEditing();
                    }
                }
            }
        });
        
        // 加载listFragment
        listFragment = (FreeCombMagListFragment) getSupportFragmentManager().findFragmentById(R.c.P);
        // The list is the screen width minus 70dp, so a strip of content stays visible beside it.
        // For example, on a 1080px screen where 70dp converts to 210px, the list is 870px wide.
        int width = DeviceInfo.getScreenWidth(this) - CommonUtils.dpToPx(getApplicationContext(), 70.0F);
        listFragment.getView().getLayoutParams().width = width;
        
        listFragment.setCallback(new MessageHandler() {
            
            @Override
            public void handle(Message msg) {
                // The callback carries the list's state bundle in msg.obj.
                Bundle state = (Bundle) msg.obj;
                
                // 加载editFragment
                if(savedInstanceState == null) {
                    editFragment = new FreeCombMagEditFragment();
                    editFragment.setArguments(state);
                    getSupportFragmentManager().beginTransaction().replace(R.c.N, editFragment, "freecombEdit").commit();
                } else {
                    editFragment = (FreeCombMagEditFragment) getSupportFragmentManager().findFragmentByTag("freecombEdit");
                }
                
                // 重组回调
                editFragment.setResultListener(new MessageHandler() {
                    @Override
                    public void handle(Message msg) {
                        if(drawerLayout != null) {
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }
                });
                
                // 需要时延迟打开DrawerLayout
                if(state.getBoolean("openLeft", false)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }, 500);
                }
            }
        });
        
        listFragment.setItemListener(new MessageHandler() {
            
            @Override
            public void handle(Message msg) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
    }
}
