/*
 * Shows a choice list inside a parent view group and reports the chosen option's value to a
 * listener. The setters only store the title, message, item layout and options. show() inflates
 * the panel into the parent on first use and rebuilds the option rows from the stored list on
 * every call, so changes take effect at the next show(). Choosing a row or the cancel button hides
 * the panel before notifying the listener.
 */
package com.torrodor.gui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

public final class OptionPanel {
	private final ArrayList<Option> options = new ArrayList<Option>();
	private String title, message;
	OptionListener listener;
	private int itemLayoutId;
	
	private Context context;
	private ViewGroup parent;
	private View rootView;
	private TextView titleView, messageView;
	private LinearLayout optionsContainer;
	
	public OptionPanel(Context context, ViewGroup parent) {
		super();
		this.context = context;
		this.parent = parent;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final void setItemLayout(int layoutId) {
		this.itemLayoutId = layoutId;
	}

	/**
	 * Copies the given list while holding the list's lock, the same lock show() holds while
	 * iterating, so later changes to the caller's list do not reach the panel.
	 */
	public final void setOptions(List<Option> options) {
		synchronized (this.options) {
			this.options.clear();
			this.options.addAll(options);
		}
	}
	
	public final void setListener(OptionListener listener) {
		this.listener = listener;
	}

	/**
	 * Clears the stored settings only; a panel already on screen keeps its views until the next
	 * show().
	 */
	public final void reset() {
		title = null;
		message = null;
		itemLayoutId = 0;
		listener = null;
		synchronized (options) {
			options.clear();
		}
	}
	
	public final void show() {
		if (rootView==null) {
			rootView = LayoutInflater.from(context).inflate(R.layout.option_panel, parent, false);
			parent.addView(rootView);
			titleView = (TextView) rootView.findViewById(android.R.id.title);
			messageView = (TextView) rootView.findViewById(android.R.id.text1);
			rootView.findViewById(R.id.option_panel_cancel)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									hide();
									// Cancel reports a null value instead of an option's value.
									if (listener!=null)
										listener.onSelected(null);
								}
							});
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the backdrop hides the panel without calling the listener, unlike
					// the cancel button.
					hide();
				}
			});
			optionsContainer = (LinearLayout) rootView.findViewById(R.id.option_panel_container);
		}
		if (!TextUtils.isEmpty(title))
			titleView.setText(title);
		else
			titleView.setText("");
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		}
		else {
			messageView.setText("");
			messageView.setVisibility(View.GONE);
		}
		optionsContainer.removeAllViews();
		synchronized (options) {
			// An item layout id of 0, which is the value after reset(), falls back to the default
			// row layout; whichever layout is used must contain a TextView with id text1.
			int itemaLayoutId = itemLayoutId!=0 ? itemLayoutId : R.layout.option_panel_item;
			for (final Option o : options) {
				View child = LayoutInflater.from(context)
						.inflate(itemaLayoutId, optionsContainer, false);
				((TextView)child.findViewById(android.R.id.text1)).setText(o.label);
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hide();
						if (listener != null)
							listener.onSelected(o.value);
					}
				});
				optionsContainer.addView(child);
			}
		}
		if (rootView!=null)
			rootView.setVisibility(View.VISIBLE);
	}
	
	public final void hide() {
		if (rootView!=null)
			rootView.setVisibility(View.GONE);
	}
	
	public interface OptionListener {
		public void onSelected(String value);
	}
	
	public static final class Option {
		String label;
		String value;
		/**
		 * The arguments come value first, then the label shown in the row.
		 */
		public Option(String value, String label) {
			super();
			this.value = value;
			this.label = label;
		}
	}
}
