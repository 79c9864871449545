/*
 * Builds and drives a collapsible panel of exposure, ISO and white balance controls over a
 * CameraView. refresh() is the central entry point: it inflates the panel once, rebuilds the
 * option lists whenever the camera id changes, updates tabs and value labels, and fills the option
 * row for the active tab. It ends by pushing either the saved choices or the camera's own starting
 * values into Camera.Parameters, depending on the FaceSettings switch. Tab clicks, option clicks,
 * collapse() and expand() each end by calling refresh() again, so the views and the camera are
 * resynced from the fields.
 */
package com.torrodor.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.camera.CameraView;
import com.torrodor.ui.R;
import com.galnovio.common.util.ResourceUtils;
import com.galnovio.wonderfie.util.CommonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 负责单个界面：计算配置项
public final class GestureCaptureHelper {

	private Context context;
	private ViewGroup container;

	private View rootView;
	private LinearLayout contentLayout;

	private LinearLayout exposureTab;
	private TextView exposureValueText;
	private LinearLayout isoTab;
	private View isoDivider;
	private TextView isoValueText;
	private LinearLayout whiteBalanceTab;
	private TextView whiteBalanceValueText;
	HorizontalScrollView optionScroll;
	private LinearLayout optionRow;

	private View openButton;
	private View closeButton;
	private View resetButton;

	/**
	 * Probed in this order by findIsoKey; the first name the camera reports becomes the key that
	 * ISO is read and written under.
	 */
	private static final String[] isoKeys = {"iso", "iso-speed", "nv-picture-iso"};
	private String isoKey;

	/**
	 * 0 means no tab is open; the other values are compared against the FaceSettings FUNCTION
	 * constants.
	 */
	int selectedTab;// 1=exposure,2=iso,3=whitebalance

	/**
	 * Starts at a value no camera id is expected to match, so the first refresh with an open
	 * camera loads the options.
	 */
	private int cameraId = -999;

	private CameraView cameraView;

	private boolean exposureSupported;
	private ArrayList<Option> exposureOptions;
	private ArrayList<Option> isoOptions;
	private ArrayList<Option> whiteBalanceOptions;
	private Option selectedExposure;
	private Option selectedWhiteBalance;
	private Option selectedIso;
	/**
	 * The option highlighted in the row now shown; fillOptionRow compares each item against it
	 * with Option.equals.
	 */
	private Option currentOptions;

	/**
	 * The camera's own values, captured when a new camera id is first seen; refresh applies them
	 * while the switch is off.
	 */
	private int exposureComp;
	private String whiteBalance;
	private String isoSettingValue;

	public interface OnResetListener {
		void onReset();
	}

	private OnResetListener resetListener;

	public final void setResetListener(OnResetListener listener) {
		resetListener = listener;
	}

	public GestureCaptureHelper(Context context, ViewGroup container, CameraView cameraView) {
		this.context = context;
		this.container = container;
		this.cameraView = cameraView;
	}

	public final void refresh() {
		// Inflation and listener wiring run only on the first call; later calls reuse the same
		// views.
		if (rootView == null) {
			rootView = LayoutInflater.from(context).inflate(R.layout.gw_manual_panel, container, false);
			contentLayout = (LinearLayout) rootView.findViewById(R.id.manual_content);
			exposureTab = (LinearLayout) rootView.findViewById(R.id.manual_exposure);
			exposureValueText = (TextView) rootView.findViewById(R.id.manual_exposure_value);
			isoTab = (LinearLayout) rootView.findViewById(R.id.manual_iso);
			isoValueText = (TextView) rootView.findViewById(R.id.manual_iso_value);
			isoDivider = rootView.findViewById(R.id.manual_iso_divider);
			whiteBalanceTab = (LinearLayout) rootView.findViewById(R.id.manual_white_balance);
			whiteBalanceValueText = (TextView) rootView.findViewById(R.id.manual_white_balance_value);
			optionScroll = (HorizontalScrollView) rootView.findViewById(R.id.manual_option_scroll);
			optionRow = (LinearLayout) rootView.findViewById(R.id.manual_option_row);
			openButton = rootView.findViewById(R.id.manual_open);
			closeButton = rootView.findViewById(R.id.manual_close);
			resetButton = rootView.findViewById(R.id.manual_reset);
			container.addView(rootView);

			exposureTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the tab that is already open closes it (0); clicking any other tab
					// opens that one.
					if (selectedTab == 1) {
						selectedTab = 0;
					} else {
						selectedTab = 1;
					}
					refresh();
				}
			});

			isoTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedTab == 2) {
						selectedTab = 0;
					} else {
						selectedTab = 2;
					}
					refresh();
				}
			});

			whiteBalanceTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedTab == 3) {
						selectedTab = 0;
					} else {
						selectedTab = 3;
					}
					refresh();
				}
			});

			// Hiding the open button is what reveals the controls, because refresh decides from
			// its visibility whether the content is shown.
			openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collapse();
				}
			});

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					expand();
				}
			});
			// Reset turns the switch off before expand() runs its refresh, so that refresh applies
			// the captured camera values; then the whole panel is hidden and the optional listener
			// is told.
			if (resetButton != null) {
				resetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FaceSettings.setSwitchOn(context, false);
						expand();
						hidePanel();
						if (resetListener != null) {
							resetListener.onReset();
						}
					}
				});
			}

			// The panel starts collapsed: a visible open button means the content stays hidden.
			openButton.setVisibility(View.VISIBLE);

			// centerOptions does nothing while the scroll view has zero width, so the row is
			// rebuilt whenever its width changes, including the first layout after it becomes
			// visible.
			optionScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				int lastWidth;

				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (v.getWidth() != lastWidth) {
						lastWidth = v.getWidth();
						if (optionScroll.getVisibility() == View.VISIBLE) {
							showOptions();
						}
					}
				}
			});

			// Scroll requests arrive as message 0 with the target x in arg1; see scrollToSelected.
			scrollHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						optionScroll.smoothScrollTo(msg.arg1, 0);
					}
				}
			};
		}

		// Options are rebuilt only when a camera is open and its id differs from the last one
		// loaded; otherwise the existing lists and selections are kept.
		if (cameraId != cameraView.getCameraId() && cameraView.camera != null) {
			Camera camera = cameraView.camera;
			if (cameraView.camera != null) {
				Camera.Parameters params = cameraView.camera.getParameters();
				if (params != null) {
					// Snapshot taken before any manual value is applied to this camera.
					exposureComp = params.getExposureCompensation();
					whiteBalance = params.getWhiteBalance();
					isoSettingValue = params.get(findIsoKey(params));
				}
			}
			cameraId = cameraView.getCameraId();
			// Cleared so that each loader below either finds the saved value or falls back to its
			// first option.
			selectedExposure = null;
			selectedWhiteBalance = null;
			selectedIso = null;
			if (camera.getParameters() != null) {
				int savedIndex = FaceSettings.getExposure(context, cameraId);
				Camera.Parameters params = camera.getParameters();
				int minIndex = params.getMinExposureCompensation();
				int maxIndex = params.getMaxExposureCompensation();
				float step = params.getExposureCompensationStep();
				exposureOptions = new ArrayList<Option>();
				// A range of 0 to 0 means no exposure compensation; the list stays empty and the
				// exposure tab is disabled.
				if (minIndex == 0 && maxIndex == 0) {
					exposureSupported = false;
				} else {
					for (int index = minIndex; index <= maxIndex; index++) {
						// The label is index times step, rounded half up to one decimal, with
						// whole numbers shown without a decimal and positives with a plus: with
						// step 0.5, index -1 gives "-0.5", index 2 gives "+1" and index 0 gives
						// "0". The option value stays the raw index, which is what is saved and
						// applied.
						BigDecimal bigDecimal = new BigDecimal(index * step);
						float scaledValue = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
						String valueString;
						if (scaledValue - (int) scaledValue != 0) {
							valueString = String.valueOf(scaledValue);
						} else {
							valueString = String.valueOf((int) scaledValue);
						}
						if (scaledValue > 0) {
							valueString = "+" + String.valueOf(valueString);
						}
						Option option = new Option(FaceSettings.FUNCTION_EXPOSURE, String.valueOf(index), valueString);
						exposureOptions.add(option);
						if (savedIndex == index) {
							selectedExposure = option;
						}
					}
					// A saved index outside the current range falls back to the lowest index.
					if (selectedExposure == null && exposureOptions.size() > 0) {
						selectedExposure = exposureOptions.get(0);
					}
					exposureSupported = true;
				}
				loadWhiteBalanceOptions(camera);
				loadIsoOptions(camera);
			}
		}

		// The content is shown only while the open button is gone.
		if (openButton.getVisibility() == View.GONE) {
			contentLayout.setVisibility(View.VISIBLE);
			exposureTab.setSelected(false);
			isoTab.setSelected(false);
			whiteBalanceTab.setSelected(false);

			exposureTab.setEnabled(exposureSupported);
			// The ISO tab is hidden while recording, and a hidden tab is then disabled, so no ISO
			// row can appear.
			if (cameraView.recording) {
				isoTab.setVisibility(View.GONE);
				isoDivider.setVisibility(View.GONE);
			} else {
				isoTab.setVisibility(View.VISIBLE);
				isoDivider.setVisibility(View.VISIBLE);
			}
			isoTab.setEnabled(isoTab.getVisibility() == View.VISIBLE && isoKey != null);
			whiteBalanceTab.setEnabled(whiteBalanceOptions != null && whiteBalanceOptions.size() > 0);

			// A tab is highlighted only if it is enabled, so an open but disabled tab shows
			// neither a highlight nor a row.
			if (selectedTab == FaceSettings.FUNCTION_EXPOSURE) {
				exposureTab.setSelected(exposureTab.isEnabled());
			} else if (selectedTab == FaceSettings.FUNCTION_WHITE_BALANCE) {
				whiteBalanceTab.setSelected(whiteBalanceTab.isEnabled());
			} else if (selectedTab == FaceSettings.FUNCTION_ISO) {
				isoTab.setSelected(isoTab.isEnabled());
			}

			// "AUTO" is shown when a list produced no selection, for example when the camera
			// reports no modes.
			exposureValueText.setText(selectedExposure != null ? selectedExposure.label : "AUTO");
			whiteBalanceValueText.setText(selectedWhiteBalance != null ? selectedWhiteBalance.label : "AUTO");
			isoValueText.setText(selectedIso != null ? selectedIso.label : "AUTO");

			showOptions();

		} else {
			contentLayout.setVisibility(View.GONE);
			optionScroll.setVisibility(View.GONE);
		}

		// With the switch on, the selections are applied, with the exposure index parsed back from
		// its string (0 if it does not parse), and a null white balance or ISO leaves that
		// parameter alone. With the switch off, the snapshot values are applied.
		if (FaceSettings.isSwitchOn(context)) {
			applyParameters(
					selectedExposure != null ? CommonUtils.parseIntegerOrDefault(selectedExposure.value, Integer.valueOf(0)).intValue() : 0,
					selectedWhiteBalance != null ? selectedWhiteBalance.value : null,
					selectedIso != null ? selectedIso.value : null
			);
		} else {
			applyParameters(
					exposureComp,
					whiteBalance,
					isoSettingValue
			);
		}
	}

	public final void showPanel() {
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
	}

	public final void hidePanel() {
		if (rootView != null) {
			rootView.setVisibility(View.GONE);
		}
	}

	/**
	 * A null supported list leaves the list empty, which disables the white balance tab in
	 * refresh.
	 */
	private void loadWhiteBalanceOptions(Camera camera) {
		String savedWhiteBalance = FaceSettings.getWhiteBalance(context, cameraId);
		List<String> supportedList = camera.getParameters().getSupportedWhiteBalance();
		whiteBalanceOptions = new ArrayList<Option>();
		if (supportedList != null) {
			for (String wbValue : supportedList) {
				int labelResourceId = 0;
				switch (wbValue) {
					case Camera.Parameters.WHITE_BALANCE_AUTO:
						labelResourceId = R.string.gw_manual_wb_auto;
						break;
					case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
						labelResourceId = R.string.gw_manual_wb_incandescent;
						break;
					case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
						labelResourceId = R.string.gw_manual_wb_fluorescent;
						break;
					case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
						labelResourceId = R.string.gw_manual_wb_warm_fluorescent;
						break;
					case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
						labelResourceId = R.string.gw_manual_wb_daylight;
						break;
					case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
						labelResourceId = R.string.gw_manual_wb_cloudy_daylight;
						break;
					case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
						labelResourceId = R.string.gw_manual_wb_twilight;
						break;
					case Camera.Parameters.WHITE_BALANCE_SHADE:
						labelResourceId = R.string.gw_manual_wb_shade;
						break;
				}
				String labelText;
				// Known modes use fixed strings; any other mode looks up a string resource named
				// from its lowercased value and falls back to the raw mode text.
				if (labelResourceId > 0) {
					labelText = context.getString(labelResourceId);
				} else {
					int resourceId = ResourceUtils.getResourceId(context, "string", "gw_manual_wb_" + wbValue.toLowerCase());
					labelText = resourceId > 0 ? context.getString(resourceId) : wbValue;
				}

				Option option = new Option(FaceSettings.FUNCTION_WHITE_BALANCE, wbValue, labelText);
				whiteBalanceOptions.add(option);
				if (wbValue.equals(savedWhiteBalance)) {
					selectedWhiteBalance = option;
				}
			}
			if (selectedWhiteBalance == null && whiteBalanceOptions.size() > 0) {
				selectedWhiteBalance = whiteBalanceOptions.get(0);
			}
		}
	}

	private void loadIsoOptions(Camera camera) {
		String savedIso = FaceSettings.getIso(context, cameraId);
		isoOptions = new ArrayList<Option>();
		Camera.Parameters params = camera.getParameters();
		// The supported values come from the first of these four parameter names present, as a
		// comma-separated string: "auto,100,200" becomes three options whose label equals their
		// value.
		String supportedIsoValuesString = params.get("iso-values");
		if (supportedIsoValuesString == null) {
			supportedIsoValuesString = params.get("iso-mode-values");
			if (supportedIsoValuesString == null) {
				supportedIsoValuesString = params.get("iso-speed-values");
				if (supportedIsoValuesString == null) {
					supportedIsoValuesString = params.get("nv-picture-iso-values");
				}
			}
		}

		List<String> supportedIsoList = null;
		if (supportedIsoValuesString != null && supportedIsoValuesString.length() > 0) {
			String[] parts = supportedIsoValuesString.split(",");
			if (parts.length > 0) {
				supportedIsoList = new ArrayList<String>();
				Collections.addAll(supportedIsoList, parts);
			}
		}

		// Without an ISO key the list stays empty and the tab is disabled; with a key but no
		// reported list, a fixed list from auto to 1600 is offered.
		isoKey = findIsoKey(params);
		if (isoKey != null) {
			if (supportedIsoList == null) {
				supportedIsoList = new ArrayList<String>();
				supportedIsoList.add("auto");
				supportedIsoList.add("50");
				supportedIsoList.add("100");
				supportedIsoList.add("200");
				supportedIsoList.add("400");
				supportedIsoList.add("800");
				supportedIsoList.add("1600");
			}
			for (String isoValue : supportedIsoList) {
				Option option = new Option(FaceSettings.FUNCTION_ISO, isoValue, isoValue);
				isoOptions.add(option);
				// The saved value is selected if the list contains it; otherwise the first entry
				// is.
				if (isoValue.equals(savedIso)) {
					selectedIso = option;
				}
			}
			if (selectedIso == null && isoOptions.size() > 0) {
				selectedIso = isoOptions.get(0);
			}
		}
	}

	/**
	 * Returns the first probed key that the parameters contain; on models whose name contains
	 * "Z00" it returns "iso" even when that key is absent, and otherwise null.
	 */
	private static String findIsoKey(Camera.Parameters params) {
		for (String key : isoKeys) {
			if (params.get(key) != null) {
				return key;
			}
		}
		if (Build.MODEL.contains("Z00")) {
			return "iso";
		}
		return null;
	}

	@SuppressLint("HandlerLeak")
	private Handler scrollHandler;

	/**
	 * Shows the row only when the selected tab is visible, enabled and has at least one option,
	 * and hides it otherwise. Making it visible first puts the scroll view into layout, so it can
	 * get the width that centering needs.
	 */
	final void showOptions() {
		optionScroll.setVisibility(View.VISIBLE);
		ArrayList<Option> options = null;
		currentOptions = null;
		if (selectedTab == FaceSettings.FUNCTION_EXPOSURE) {
			if (exposureTab.getVisibility() == View.VISIBLE && exposureTab.isEnabled()) {
				options = exposureOptions;
				currentOptions = selectedExposure;
			}
		} else if (selectedTab == FaceSettings.FUNCTION_WHITE_BALANCE) {
			if (whiteBalanceTab.getVisibility() == View.VISIBLE && whiteBalanceTab.isEnabled()) {
				options = whiteBalanceOptions;
				currentOptions = selectedWhiteBalance;
			}
		} else if (selectedTab == FaceSettings.FUNCTION_ISO) {
			if (isoTab.getVisibility() == View.VISIBLE && isoTab.isEnabled()) {
				options = isoOptions;
				currentOptions = selectedIso;
			}
		}
		if (options != null && options.size() > 0) {
			fillOptionRow(options);
			optionScroll.setVisibility(View.VISIBLE);
		} else {
			optionScroll.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds every item from scratch, with 8 dp on each side and 16 dp on the outer side of the
	 * first and last items; a single option takes the first-item branch, giving 16 dp left and 8
	 * dp right.
	 */
	private void fillOptionRow(ArrayList<Option> options) {
		optionRow.removeAllViews();
		int horizontalPadding = CommonUtils.dpToPx(context, 8.0F);
		int firstLastPadding = horizontalPadding * 2;
		int lastPosition = options.size();
		for (int position = 0; position < lastPosition; position++) {
			final Option option = options.get(position);
			View item = LayoutInflater.from(context).inflate(R.layout.gw_manual_option_item, optionRow, false);
			TextView textView = (TextView) item.findViewById(android.R.id.title);
			textView.setText(option.label);
			item.setSelected(option.equals(currentOptions));

			if (position == 0) {
				item.setPadding(firstLastPadding, 0, horizontalPadding, 0);
			} else if (position == lastPosition - 1) {
				item.setPadding(horizontalPadding, 0, firstLastPadding, 0);
			} else {
				item.setPadding(horizontalPadding, 0, horizontalPadding, 0);
			}

			// The click persists the value for the current camera under its type, makes it the
			// selection, and refreshes so that labels, highlight and camera parameters follow.
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (option.type == FaceSettings.FUNCTION_EXPOSURE) {
						FaceSettings.setExposure(context, cameraId, CommonUtils.parseIntegerOrDefault(option.value, Integer.valueOf(0)).intValue());
						selectedExposure = option;
					} else if (option.type == FaceSettings.FUNCTION_WHITE_BALANCE) {
						FaceSettings.setWhiteBalance(context, cameraId, option.value);
						selectedWhiteBalance = option;
					} else if (option.type == FaceSettings.FUNCTION_ISO) {
						FaceSettings.setIso(context, cameraId, option.value);
						selectedIso = option;
					}
					refresh();
				}
			});
			optionRow.addView(item);
		}
		centerOptions();
	}

	/**
	 * When the row is narrower than the scroll view, the leftover width becomes extra padding: a
	 * 1000 px view, a 600 px row and 3 items give 400 / 4 / 2 = 50 px added to each side of each
	 * item. Integer division drops any remainder.
	 */
	private void centerOptions() {
		int childCount = optionRow.getChildCount();
		if (childCount > 0 && optionScroll.getWidth() > 0) {
			// measure(0, 0) uses unspecified specs, so the row reports its natural width rather
			// than its laid-out width.
			optionRow.measure(0, 0);
			int totalWidth = optionRow.getMeasuredWidth();
			int availableSpace = optionScroll.getWidth() - totalWidth;
			if (availableSpace > 0) {
				int extraPadding = availableSpace / (childCount + 1) / 2;
				for (int index = 0; index < childCount; index++) {
					View child = optionRow.getChildAt(index);
					int newLeftPadding = child.getPaddingLeft() + extraPadding;
					int newRightPadding = child.getPaddingRight() + extraPadding;
					child.setPadding(newLeftPadding, 0, newRightPadding, 0);
				}
			}
			scrollToSelected();
		}
	}

	/**
	 * When the row is wider than the view, it sums child widths up to and including the selected
	 * item and scrolls so that item's right edge meets the view's right edge: a 500 px view with
	 * three 200 px items, third selected, gives 600 - 500 = 100. No selected item means no scroll.
	 */
	private void scrollToSelected() {
		int width = optionScroll.getWidth();
		optionRow.measure(0, 0);
		if (optionRow.getMeasuredWidth() > width) {
			int childCount = optionRow.getChildCount();
			int totalWidth = 0;
			for (int index = 0; index < childCount; index++) {
				View child = optionRow.getChildAt(index);
				totalWidth += child.getMeasuredWidth();
				if (child.isSelected()) {
					int scrollX = 0;
					if (totalWidth > width) {
						scrollX = totalWidth - width;
					}
					// Pending scrolls are dropped so only the latest target runs; the 1 ms delay
					// sends it through the message queue instead of scrolling immediately.
					scrollHandler.removeMessages(0);
					Message message = Message.obtain(scrollHandler);
					message.what = 0;
					message.arg1 = scrollX;
					scrollHandler.sendMessageDelayed(message, 1L);
					return;
				}
			}
		}
	}

	/**
	 * Hiding the open button makes the following refresh show the controls.
	 */
	public final void collapse() {
		if (openButton != null) {
			openButton.setVisibility(View.GONE);
		}
		refresh();
	}

	/**
	 * Showing the open button makes the following refresh hide the controls.
	 */
	public final void expand() {
		if (openButton != null) {
			openButton.setVisibility(View.VISIBLE);
		}
		refresh();
	}

	/**
	 * Sets only the parameters that differ from the camera's current ones, and calls setParameters
	 * only if at least one changed. A null white balance or ISO is skipped, and a RuntimeException
	 * from the camera is printed and swallowed, so the camera keeps its previous parameters.
	 */
	private void applyParameters(int exposureCompensation, String whiteBalance, String isoSetting) {
		Camera camera = cameraView.camera;
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			boolean parametersChanged = false;
			if (params != null) {
				if (exposureCompensation != params.getExposureCompensation()) {
					params.setExposureCompensation(exposureCompensation);
					parametersChanged = true;
				}
				if (whiteBalance != null && !whiteBalance.equals(params.getWhiteBalance())) {
					params.setWhiteBalance(whiteBalance);
					parametersChanged = true;
				}
				if (isoSetting != null && !isoSetting.equals(params.get(isoKey))) {
					params.set(isoKey, isoSetting);
					parametersChanged = true;
				}
			}
			if (parametersChanged) {
				try {
					camera.setParameters(params);
				} catch (RuntimeException exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	/**
	 * type is one of the FaceSettings FUNCTION constants, value is what is saved and sent to the
	 * camera, and label is the text shown.
	 */
	private final class Option {
		private int type;
		private String value;
		private String label;

		Option(int type, String value, String label) {
			this.type = type;
			this.value = value;
			this.label = label;
		}

		/**
		 * Options with equal type and value match, so an option from a rebuilt list still matches
		 * the stored selection.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Option) {
				Option other = (Option) obj;
				return type == other.type && value.equals(other.value);
			}
			return super.equals(obj);
		}
	}

}
