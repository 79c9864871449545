/*
 * A concrete AbsHListView that adds nothing, so it can be created in code or inflated from layout
 * XML.
 */
package com.galnovio.wonderfie.view.horizontallist;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {
    public HListView(Context context) {
        super(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
