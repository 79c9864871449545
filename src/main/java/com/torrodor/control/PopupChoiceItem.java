/*
 * A text row whose subtitle is the label of the current choice and which, when clicked, overlays a
 * list of all choices on parentLayout. The overlay is a full-size RelativeLayout added to
 * parentLayout and reused across clicks; its touch handler hides it, so a tap outside the list
 * dismisses it. Choosing a row reports the choice id to the SelectionListener, updates and rebinds
 * the subtitle, then removes the overlay. release, called when OptionPanel replaces its items,
 * removes any overlay still shown.
 */
package com.torrodor.control;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.List;

public final class PopupChoiceItem extends TextItem {
    private List<ChoiceItem> choices;
    private RelativeLayout parentLayout;
    private RelativeLayout popupLayout;
    private View anchorView;

    PopupChoiceItem(@NonNull Context context,
                    @NonNull String title,
                    @NonNull List<ChoiceItem> choices,
                    int currentChoice,
                    @NonNull RelativeLayout root) {
        super(context, title, "");

        // The starting subtitle comes from findChoice, which falls back to the first enabled
        // choice when the id is absent.
        ChoiceItem choiceItem = findChoice(choices, currentChoice);
        subtitle = choiceItem.getLabel();
        this.choices = choices;
        this.parentLayout = root;
    }

    /**
     * Only updates fields; the visible subtitle changes on the next bindViews or createView.
     */
    public final void updateChoices(List<ChoiceItem> choices, int currentChoice) {
        ChoiceItem choiceItem = findChoice(choices, currentChoice);
        subtitle = choiceItem.getLabel();
        this.choices = choices;
    }

    public final void setSelectionListener(final SelectionListener listener) {
        // Must be called before createView: TextItem installs its click forwarder only if a
        // listener is already set when the view is built.
        setClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final android.view.View view) {
                // The popup is half as wide as the clicked row, e.g. 600 px gives 300 px.
                final int width = view.getWidth() / 2;
                if (popupLayout == null) {
                    popupLayout = new RelativeLayout(context);
                    parentLayout.addView(popupLayout,
                            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    // Clearing the reused overlay keeps repeated clicks from stacking lists.
                    popupLayout.removeAllViews();
                }
                popupLayout.setOnTouchListener(
                        new android.view.View.OnTouchListener() {
                            @Override
                            public boolean onTouch(android.view.View view,
                                                   MotionEvent motionEvent) {
                                hidePopup();
                                return true;
                            }
                        });

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                int leftRightPadding = CommonUtils.dpToPx(context, 12f);
                int topPadding = leftRightPadding;
                int bottomPadding = topPadding;
                int size = choices.size();
                for (int i = 0; i < size; i++) {
                    final ChoiceItem choice = choices.get(i);
                    final TextView textView = new TextView(context);
                    textView.setText(choice.getLabel());
                    textView.setTextColor(context.getResources().getColorStateList(
                            R.color.panel_pop_item_text));
                    textView.setTextSize(12);
                    textView.setPadding(leftRightPadding, topPadding, leftRightPadding, bottomPadding);
                    textView.setBackgroundResource(R.drawable.gw_pop_sub_item_selector);
                    textView.setEnabled(choice.isEnabled());
                    // Dividers go only between rows, so n choices get n-1 lines.
                    if (i != 0) {
                    /* 分隔线 */
                        View splitLine = new View(context);
                        splitLine.setBackgroundColor(
                                context.getResources().getColor(R.color.panel_divider));
                        layout.addView(splitLine,
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    }
                    layout.addView(textView,
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    textView.setOnClickListener(
                            new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(android.view.View view) {
                                    // The listener runs first, then setSubtitle and bindViews push
                                    // the new label into the row's current views, then the overlay
                                    // is removed.
                                    listener.onSelect(choice.getValue());
                                    setSubtitle(choice.getLabel());
                                    bindViews();
                                    hidePopup();
                                }
                            });
                }

                popupLayout.addView(layout, new RelativeLayout.LayoutParams(width, -2));

                anchorView = view;

                int toLeft = 0;
                int toTop = 0;
                View anchor = anchorView;
                // Sums offsets from the clicked view up to parentLayout, subtracting ScrollView
                // scroll, to get its position in parentLayout's coordinates; parentLayout must be
                // an ancestor of the view, since the walk stops only there.
                while (anchor != parentLayout) {
                    toLeft += anchor.getLeft();
                    toTop += anchor.getTop();
                    if (anchor instanceof ScrollView) {
                        toTop -= anchor.getScrollY();
                    }
                    anchor = (View) anchor.getParent();
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                // Right-aligns the list a dpToPx(8f) gap inside the row's right edge and starts it
                // at 4/5 of the row height, e.g. toLeft 0, row 600x100, list 300 and a 24 px gap
                // give leftMargin 276 and topMargin toTop+80.
                int leftMargin = toLeft + anchorView.getWidth() - CommonUtils.dpToPx(context, 8f) - params.width;
                int topMargin = toTop + anchorView.getHeight() * 4 / 5;

                // Measures with the fixed width and unbounded height to learn the list's natural
                // height before layout, which the clamp below needs.
                layout.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // 如果下面位置不足则向上调整位置
                int safeboxY = CommonUtils.dpToPx(context, 32f);
                // Keeps a safeboxY gap above the parent's bottom, e.g. parent 1000, list 200, gap
                // 64: topMargin 800 becomes 736; a list taller than the parent minus the gap gets
                // a negative margin.
                if (topMargin + layout.getMeasuredHeight() + safeboxY > parentLayout.getHeight()) {
                    topMargin = parentLayout.getHeight() - layout.getMeasuredHeight() - safeboxY;
                }

                params.setMargins(leftMargin, topMargin, 0, 0);
                layout.setLayoutParams(params);
            }
        });
    }

    private void hidePopup() {
        if (popupLayout != null) {
            parentLayout.removeView(popupLayout);
            popupLayout = null;
        }
    }

    /**
     * Looks the id up with indexOf on a probe ChoiceItem, so a match follows ChoiceItem.equals;
     * with no match it returns the first enabled choice, or null when none is enabled.
     */
    private static ChoiceItem findChoice(List<ChoiceItem> choices, int choiceId) {
        int index = choices.indexOf(new ChoiceItem(choiceId, "", true));
        ChoiceItem choiceItem;
        if (index < 0) {
            choiceItem = null;
            for (ChoiceItem item : choices) {
                if (item.isEnabled()) {
                    choiceItem = item;
                    break;
                }
            }
        } else {
            choiceItem = choices.get(index);
        }
        return choiceItem;
    }

    @Override
    public void release() {
        super.release();
        hidePopup();
    }

    interface SelectionListener {
        boolean onSelect(int choiceId);
    }
}
