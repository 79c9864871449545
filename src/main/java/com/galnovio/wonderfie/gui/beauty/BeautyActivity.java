/*
 * Base beauty screen: it takes the bitmap held by FilterManager, hands it to a BeautyJni processor
 * as its source and shows it. Holding the compare button shows the original and releasing it shows
 * the edited bitmap, but both steps only happen once editedBitmap is set. Saving stores the edited
 * bitmap, or the original when there is none, back in FilterManager and finishes with RESULT_OK.
 * The fields are protected so subclasses can fill the three panels and set editedBitmap.
 */
package com.galnovio.wonderfie.gui.beauty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.graphlibray.FilterManager;
import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiegraph.R;

public class BeautyActivity extends BaseActivity implements View.OnClickListener{	

	protected TextView compareButton;
	protected LinearLayout leftPanel;
	protected LinearLayout middlePanel;
	protected LinearLayout rightPanel;
	protected BeautyJni beautyProcessor;
	protected ImageView imageView;
	
	protected Bitmap originalBitmap;
	/**
	 * Stays null until it is assigned. The compare button and save both check it before use.
	 */
	protected Bitmap editedBitmap;

	
	@Override
	protected final int getLayoutId(){
		return R.layout.graph_beauty;
	}
	
	@Override
	protected final String getPageName() {
		return "Beauty";
	}
	
	@Override
	protected final void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		originalBitmap = FilterManager.getInstance().getBitmap();
		
		beautyProcessor = new BeautyJni();
		beautyProcessor.setSource(originalBitmap);
		
		imageView = (ImageView) findViewById(R.id.iv_image);
		imageView.setImageBitmap(originalBitmap);
		
		compareButton = (TextView) findViewById(R.id.tv_compare);
		compareButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(null != editedBitmap){
						imageView.setImageBitmap(originalBitmap);
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL){
					if(null != editedBitmap){
						imageView.setImageBitmap(editedBitmap);
					}
				}

				// Returning true claims the whole gesture, so the up or cancel event that restores
				// the edited image reaches this listener.
				return true;
			}
		});
		
		leftPanel = (LinearLayout) findViewById(R.id.ll_left_panel);
		middlePanel = (LinearLayout) findViewById(R.id.ll_middle_panel);
		rightPanel = (LinearLayout) findViewById(R.id.ll_right_panel);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.graph_save, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_save){
			reportResourceEventWithExtra(R.string.ga_save, "");
			// With no edit, the original is saved unchanged.
			Bitmap bitmap = (editedBitmap!=null? editedBitmap:originalBitmap);
			FilterManager.getInstance().setBitmap(bitmap);
			setResult(RESULT_OK, new Intent());
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
	}
}
