/*
 * A full-screen portrait walkthrough of three image pages, each loaded from assets "APPInfo/1.jpg"
 * to "APPInfo/3.jpg", with a tappable hint over the pager. The hint TextView is kept in a static
 * field so the static page fragments can toggle it, and a main-activity Handler shows it on every
 * page change and hides it two seconds later on the middle page. Tapping the hint either just
 * closes the guide, when the launching intent carried a "From" extra, or records the skip in
 * preferences and moves on to Connect. The page transformer is chosen by index from a static list,
 * with index 0 applied in onCreate.
 */
package com.torrodor.device;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrodor.ui.R;
import com.torrodor.viewpager.transforms.CubeOutTransformer;
import com.torrodor.viewpager.transforms.DefaultTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Guide
  extends FragmentActivity
  implements ActionBar.OnNavigationListener
{
  private final int startPage = 0;
  private ViewPager viewPager;
  /**
   * Filled once by the static block below, so index 0 is DefaultTransformer and index 1 is
   * CubeOutTransformer; every index passed to get() must stay within these two entries.
   */
  private static final ArrayList<TransformerItem> transformers = new ArrayList();
  /**
   * Static so PlaceHolderFragment, a static nested class, can reach it; it is cleared in
   * onDestroy, which is why every use in the runnables checks for null first.
   */
  private static TextView overlayHint;
  private int selectedIndex;
  
  static {
    transformers.add(new TransformerItem(DefaultTransformer.class));
    transformers.add(new TransformerItem(CubeOutTransformer.class));
  }

  /**
   * Created in a field initializer, so it is bound to the looper of the thread that constructs the
   * activity; the show and hide runnables run there.
   */
  private Handler handler = new Handler();
  private Runnable mShowRun = new Runnable() {
    @Override
    public void run() {
      // A delayed hide can still fire after onDestroy has cleared the static field, so the null
      // check is needed.
      if (overlayHint != null) {
        overlayHint.setVisibility(View.VISIBLE);
      }
    }
  };
  private Runnable mHideRun = new Runnable() {
    @Override
    public void run() {
      if (overlayHint != null) {
        overlayHint.setVisibility(View.INVISIBLE);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // Window features must be requested before setContentView, so these calls have to stay above
    // it.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.d.z);
    LinearLayout layout = (LinearLayout)findViewById(R.c.cL);
    overlayHint = (TextView)findViewById(R.c.cD);
    // Any non-null value counts as "opened from elsewhere"; the value itself is never read.
    String from = getIntent().getStringExtra("From"); 
    overlayHint.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view) {

        if (from != null) {
          finish();
        }else{
          // Writes FirstSkip=true to the private "TorroDor" preferences before leaving, so the
          // flag is stored even though this activity finishes right away.
          getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("FirstSkip", true).apply();
          Intent intent = new Intent(Guide.this, Connect.class);
          // An existing Connect instance is brought forward instead of a new one being created.
          intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          startActivity(intent);
          // Passing 0 for both animations makes the switch to Connect happen without a transition.
          overridePendingTransition(0, 0);
          finish();
        }
      }
    });

    layout.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        if (overlayHint.getVisibility() == View.VISIBLE) {
          overlayHint.setVisibility(View.INVISIBLE);
        } else {
          overlayHint.setVisibility(View.VISIBLE);
        }
      }
    });
    TransformerPagerAdapter transformerPagerAdapter = new TransformerPagerAdapter(getSupportFragmentManager());
    viewPager = (ViewPager)findViewById(R.c.q);
    viewPager.setAdapter(transformerPagerAdapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      int selected = 0;

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // 1-based, matching the EXTRA_POSITION numbers the fragments receive. Example: swiping to
        // position 1 gives selected 2, which is neither 1 nor 3, so a hide is scheduled 2000 ms
        // later; pages 1 and 3 keep the hint visible.
        selected = 1+ position;
        // Dropping every pending callback cancels a hide queued by an earlier page, so fast
        // swiping cannot hide the hint on the page just reached.
        handler.removeCallbacksAndMessages(null);
        handler.post(mShowRun);
        if((selected != 1)&&(selected != 3))handler.postDelayed(mHideRun, 2000);

      }
    });
    selectedIndex = 0;
    try {
      // newInstance needs an accessible no-argument constructor; any reflective failure is
      // rethrown unchecked and ends onCreate.
      viewPager.setPageTransformer(true, transformers.get(0).mClazz.newInstance());
      return;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean onNavigationItemSelected(int index, long id)
  {
    // The index must be 0 or 1, or transformers.get throws.
    selectedIndex = index;
    try
    {
      viewPager.setPageTransformer(true, transformers.get(index).mClazz.newInstance());
      return true;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("KEY_SELECTED_CLASS", selectedIndex);
    outState.putInt("KEY_SELECTED_PAGE", viewPager.getCurrentItem());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clears the static hint only if it still points at this instance's view, so a newer Guide's
    // hint is left alone.
    if (overlayHint == findViewById(R.c.cD)) {
      overlayHint = null;
    }
  }

  /**
   * Pairs a transformer class with its simple class name, which toString returns as the display
   * text.
   */
  private static final class TransformerItem
  {
    final Class<? extends ViewPager.PageTransformer> mClazz;
    final String mTitle;

    TransformerItem(Class<? extends ViewPager.PageTransformer> clazz)
    {
      mClazz = clazz;
      mTitle = clazz.getSimpleName();
    }

    @Override
    public String toString() {
      return mTitle;
    }
  }

  private static final class TransformerPagerAdapter extends FragmentStatePagerAdapter
  {
    TransformerPagerAdapter(FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
      Bundle args = new Bundle();
      // Shifts to 1-based numbering. For example, position 0 becomes 1, and the fragment then
      // opens "APPInfo/1.jpg".
      args.putInt("EXTRA_POSITION", position+1);
      PlaceHolderFragment fragment = new PlaceHolderFragment();
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public int getCount() {
      // Fixed at three pages, matching the three asset images and the 1 and 3 checks in
      // onPageSelected.
      return 3;
    }
  }

  /**
   * Public and static, so the fragment manager can recreate it with its arguments bundle.
   */
  public static class PlaceHolderFragment extends Fragment
  {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup iconContainer, Bundle savedInstanceState)
    {
      int position = getArguments().getInt("EXTRA_POSITION");
      View view = layoutInflater.inflate(R.d.A, iconContainer, false);
      ImageView icon = (ImageView)view.findViewById(R.c.P);
      AssetManager assetManager = getActivity().getAssets();
      // try-with-resources closes the asset stream on both paths; if opening fails, the inflated
      // view is returned with no image and no click listener.
      try (InputStream inputStream = assetManager.open("APPInfo/" + position + ".jpg"))
      {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

        icon.setImageBitmap(bitmap);
        icon.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v) {
            if (overlayHint.getVisibility() == View.VISIBLE) {
              overlayHint.setVisibility(View.INVISIBLE);
            } else {
              overlayHint.setVisibility(View.VISIBLE);
            }
          }
        });

        return view;
      }
      catch (IOException e) {
        e.printStackTrace(); }

      return view;
    }
  }
}
