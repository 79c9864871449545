/*
 * Lets the user pick at least two and at most 50 photos, shows each pick as a 65dp thumbnail in a
 * horizontal strip, and then launches FreeCombMagMainActivity with the chosen paths. The photo
 * select fragment reports picks through the pick listener, which adds thumbnails. It reports
 * removals through its result listener, which drops matching paths and thumbnails. selectedCount,
 * selectedPaths and the children of thumbContainer are changed together, so the count label, the
 * list and the strip agree. An optional defPath extra is added as a thumbnail at start-up.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.b.a.e;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.photo.gui.PhotoSelectFragment;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class FreeCombMagSelectImageActivity extends BaseActivity {
    
    private PhotoSelectFragment photoFragment;
    private Button confirmButton;
    private HorizontalScrollView thumbScroll;
    LinearLayout thumbContainer;
    /**
     * Paths in pick order. Each one has a thumbnail in thumbContainer tagged with the same path
     * string, which is how removals find the view.
     */
    List<String> selectedPaths;
    /**
     * Kept in step with selectedPaths by hand rather than read from its size. Both the 2-photo
     * minimum and the 50-photo maximum are checked against this value.
     */
    int selectedCount = 0;
    private TextView selectedCountText;

    /**
     * addThumbnail refuses new picks and shows a toast once selectedCount equals this.
     */
    private int maxCount = 50;
    
    private Handler handler = new Handler();
    
    @Override
    protected final int getLayoutId() {
        return R.d.S;
    }
    
    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // On recreation the fragment manager restores the photo fragment, so it is looked up by
        // tag instead of being added again.
        if (savedInstanceState == null) {
            photoFragment = new PhotoSelectFragment();
            photoFragment.setHasVideo(false);
            getSupportFragmentManager().beginTransaction().replace(R.c.aN, photoFragment, "freecombmagselectimage").commit();
        } else {
            photoFragment = (PhotoSelectFragment) getSupportFragmentManager().findFragmentByTag("freecombmagselectimage");
        }
        
        // 默认图片
        String defPath = "";
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // getString returns null when the key is absent, and TextUtils.isEmpty treats that the
            // same as the empty default.
            defPath = bundle.getString("defPath");
        }
        
        final LinearLayout panelLayout = (LinearLayout) findViewById(R.c.aT);
        selectedPaths = new ArrayList<String>();
        selectedCountText = (TextView) findViewById(R.c.bV);
        confirmButton = (Button) findViewById(R.c.p);
        thumbScroll = (HorizontalScrollView) findViewById(R.c.M);
        thumbContainer = (LinearLayout) findViewById(R.c.aS);
        
        // Shows the starting count of zero; the default image below updates it again when it is
        // added.
        updateSelectedCount();
        
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The incoming extras are reused, so keys such as actForClose travel on to the
                // next activity along with the selected paths.
                Bundle args = getIntent().getExtras();
                // With 0 or 1 photos only a toast appears and nothing is launched.
                if (selectedCount < 2) {
                    Toast.makeText(FreeCombMagSelectImageActivity.this, R.string.wf_book_make_atleast,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if(args == null) {
                        args = new Bundle();
                    }
                    // The cast holds because selectedPaths is created as an ArrayList.
                    args.putStringArrayList("selectedPaths", (ArrayList<String>) selectedPaths);
                    
                    LaunchRequest request = new LaunchRequest();
                    request.setExtras(args);
                    startWithOptionsClass(request, FreeCombMagMainActivity.class);
                    
                    // ActivityStack.finishTo receives the name in actForClose when the extras
                    // carry it, and MagazineTemplateActivity otherwise.
                    if(args.containsKey("actForClose")) {
                        ActivityStack.getInstance().finishTo(args.getString("actForClose"));
                    } else {
                        ActivityStack.getInstance().finishTo(MagazineTemplateActivity.class);
                    }
                }
            }
        });
        
        photoFragment.setPickListener(selectListener);
        // The first callback hides panelLayout and the second shows it again.
        photoFragment.setCallbacks(new MessageHandler() {
            @Override
            public void handle(Message msg) {
               panelLayout.setVisibility(View.GONE); 
            }
        }, new MessageHandler() {
            @Override
            public void handle(Message msg) {
                panelLayout.setVisibility(View.VISIBLE); 
            }
        });
        
        photoFragment.setResultListener(new MessageHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handle(Message msg) {
                // msg.obj holds the paths the fragment reports; every selected path found among
                // them is dropped from the count, the list and the strip.
                List<String> newPaths = (List<String>) msg.obj;
                int size = selectedPaths.size();
                // Walking backwards keeps the lower indexes valid while entries are removed. For
                // example, with [a, b, c] selected and newPaths [b], only b goes and the count
                // falls from 3 to 2.
                for(int i = size - 1; i >= 0; i--) {
                    String path = selectedPaths.get(i);
                    if(newPaths.contains(path)) {
                        selectedCount --;
                        // 移除对应的路径
                        selectedPaths.remove(path);
                        // 移除缩略图
                        View thumb = thumbContainer.findViewWithTag(path);
                        thumbContainer.removeView(thumb);
                    }
                }
                updateSelectedCount();
            }
        });
        
        // The default image is decoded with the 65dp size, in pixels, passed for both dimensions.
        // Any failure is only printed, so the screen still opens without it.
        if(!TextUtils.isEmpty(defPath)) {
            try {
                int size = CommonUtils.dpToPx(this, 65.0F);
                ImageLoaderWrapper wrapper = new ImageLoaderWrapper();
                Bitmap bitmap = wrapper.loadBitmapWithOptions(defPath, new e(size, size));
                addThumbnail(bitmap, defPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected final String getTitleText() {
        return super.getTitleText();
    }

    final void updateSelectedCount() {
        selectedCountText
                .setText(getString(R.string.wf_basic_selected,
                        selectedCount));
    }
    
    @Override
    protected final String getPageName() {
        return getString(R.string.ga_photo_select);
    }
    
    private PhotoSelectFragment.PhotoPickListener selectListener = new PhotoSelectFragment.PhotoPickListener() {
        
        @Override
        public void onPhotoPicked(Bitmap bitmap, String path) {
            addThumbnail(bitmap, path);
        }
    };
    
    private void addThumbnail(Bitmap bitmap, final String path) {
        // Equality is enough because selectedCount only grows here and this check stops it at
        // maxCount. At 50 a toast names the limit and nothing is added.
        if (selectedCount == maxCount) {
            Toast.makeText(this,
                    getString(R.string.wf_book_make_pick_max, maxCount),
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            selectedCount++;
            updateSelectedCount();
            
            selectedPaths.add(path);
            
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent; addView then gives it a 65dp by 65dp size. The path tag
            // is what the result listener uses to find this view.
            final View thumb = inflater.inflate(R.d.V, null);
            thumb.setTag(path);
            
            thumbContainer.addView(thumb, CommonUtils.dpToPx(this, 65.0F), CommonUtils.dpToPx(this, 65.0F));
            // 滚动到最后一项
            handler.post(new Runnable() {
                @Override
                public void run() {
                    thumbScroll.scrollTo(thumbContainer.getWidth(), 0);
                }
            });
            
            // 缩略图
            ImageView img = (ImageView) thumb.findViewById(R.c.ah);
            img.setImageBitmap(bitmap);
            
            // 显示标记图标
            ImageView hook = (ImageView) thumb.findViewById(R.c.X);
            hook.setVisibility(View.VISIBLE);
            
            // 处理点击事件
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedCount--;
                    updateSelectedCount();
                    thumbContainer.removeView(thumb);
                    
                    selectedPaths.remove(path);
                }
            });
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells a real exit apart from a destroy caused by a configuration change; the
        // fields are cleared only on a real exit.
        if(isFinishing()) {
            photoFragment = null;
            confirmButton = null;
            thumbScroll = null;
            thumbContainer = null;
            selectedPaths = null;
            handler = null;
            selectListener = null;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back is offered to the photo fragment first, and the activity handles it only when the
        // fragment does not.
        if(photoFragment != null && photoFragment.canGoBack()) {
            // canGoBack() has already taken the step back
            return;
        } else {
            super.onBackPressed();
        }
    }
}
