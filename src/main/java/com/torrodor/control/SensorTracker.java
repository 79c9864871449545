/*
 * Shows an aspect-ratio picker inside a given container and forwards the choice to a
 * LayoutAnimator. createViews must run first: it inflates and attaches the panel, hides it, routes
 * every click to this object and marks the default ratio as selected. A ratio click sends a string
 * such as "4:3" to the listener and moves the highlight, while the toggle button collapses or
 * expands the scroll row and swaps which view carries the background.
 */
package com.torrodor.control;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrodor.camare.LayoutAnimator;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.view.MyImageView;

public final class SensorTracker implements View.OnClickListener {

	private Context context;
	private ViewGroup container;

	private MyImageView toggleButton;
	private HorizontalScrollView optionScroll;
	private RelativeLayout optionPanel;

	private TextView defaultRatio;
	private TextView ratio16x9;
	private TextView ratio4x3;
	private TextView ratio3x2;
	private TextView ratio1x1;

	private TextView selectedRatio;

	/**
	 * Receives the chosen ratio; until it is set, onClick ignores every click, including the
	 * toggle.
	 */
	private LayoutAnimator ratioListener;

	public SensorTracker(Context context, ViewGroup viewGroup) {
		this.context = context;
		container = viewGroup;
	}

	public final void createViews() {
		View root = LayoutInflater.from(context).inflate(R.layout.gw_ratio_panel, container, true);
		optionScroll = (HorizontalScrollView) root.findViewById(R.id.ratio_scroll);
		toggleButton = (MyImageView) root.findViewById(R.id.ratio_toggle);
		defaultRatio = (TextView) root.findViewById(R.id.ratio_default);
		ratio1x1 = (TextView) root.findViewById(R.id.ratio_1_1);
		ratio3x2 = (TextView) root.findViewById(R.id.ratio_3_2);
		ratio4x3 = (TextView) root.findViewById(R.id.ratio_4_3);
		ratio16x9 = (TextView) root.findViewById(R.id.ratio_16_9);
		optionPanel = (RelativeLayout) root.findViewById(R.id.ratio_panel);
		optionPanel.setVisibility(View.GONE);

		defaultRatio.setOnClickListener(this);
		ratio1x1.setOnClickListener(this);
		ratio3x2.setOnClickListener(this);
		ratio4x3.setOnClickListener(this);
		ratio16x9.setOnClickListener(this);
		toggleButton.setOnClickListener(this);

		defaultRatio.setSelected(true);
		selectedRatio = defaultRatio;
	}

	public final void setRatioListener(LayoutAnimator listener) {
		ratioListener = listener;
	}

	public final void hideOptions() {
		optionPanel.setVisibility(View.GONE);
		return;
	}


	/**
	 * Showing the panel also forces the toggle and the scroll row visible and puts the background
	 * on the panel with a transparent toggle, which is the same expanded state the toggle branch
	 * of onClick produces.
	 */
	public final void toggleOptions() {
		if (optionPanel.getVisibility() == View.VISIBLE) {
			hideOptions();
		} else {
			toggleButton.setVisibility(View.VISIBLE);
			optionScroll.setVisibility(View.VISIBLE);
			optionPanel.setVisibility(View.VISIBLE);
			toggleButton.setBackgroundColor(Color.parseColor("#00000000"));
			optionPanel.setBackgroundResource(R.drawable.gw_manual_bg);
		}
	}

	@Override
	public void onClick(View v) {
		if (ratioListener == null) {
			return;
		}
		int viewId = v.getId();
		// The listener is told about the new ratio before the highlight moves.
		if (viewId == R.id.ratio_default) {
			ratioListener.applyRatio("default");
			selectRatio((TextView) v);
			return;
		} else if (viewId == R.id.ratio_1_1) {
			ratioListener.applyRatio("1:1");
			selectRatio((TextView) v);
			return;
		} else if (viewId == R.id.ratio_3_2) {
			ratioListener.applyRatio("3:2");
			selectRatio((TextView) v);
			return;
		} else if (viewId == R.id.ratio_4_3) {
			ratioListener.applyRatio("4:3");
			selectRatio((TextView) v);
			return;
		} else if (viewId == R.id.ratio_16_9) {
			ratioListener.applyRatio("16:9");
			selectRatio((TextView) v);
			return;
		} else if (viewId == R.id.ratio_toggle) {
			// Collapsing hides the row and moves the background onto the toggle button; expanding
			// reverses both.
			if (optionScroll.getVisibility() == View.VISIBLE) {
				optionScroll.setVisibility(View.GONE);
				toggleButton.setBackgroundResource(R.drawable.gw_manual_btn);
				optionPanel.setBackgroundColor(Color.parseColor("#00000000"));
			} else {
				optionScroll.setVisibility(View.VISIBLE);
				toggleButton.setBackgroundColor(Color.parseColor("#00000000"));
				optionPanel.setBackgroundResource(R.drawable.gw_manual_bg);
			}
		}
	}

	/**
	 * The previous highlight is cleared first, so one ratio is selected at a time; clicking the
	 * one already selected keeps it selected.
	 */
	private void selectRatio(TextView textView) {
		selectedRatio.setSelected(false);
		selectedRatio = textView;
		selectedRatio.setSelected(true);
	}
}
