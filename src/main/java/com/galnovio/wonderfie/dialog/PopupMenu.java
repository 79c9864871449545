/*
 * Wraps a modal ListPopupWindow with fixed sizing; callers set the adapter and item listener, then
 * show and dismiss it through this class.
 */
package com.galnovio.wonderfie.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;

import com.galnovio.wonderfie.util.CommonUtils;

public final class PopupMenu
{
    ListPopupWindow popup;

    public PopupMenu(Context context, View anchor)
    {
        this.popup = new ListPopupWindow(context);
        this.popup.setModal(true);

        // The list is 150 dp wide and shifted 90 dp left of where it would otherwise sit; the
        // anchor is set only when one is given.
        this.popup.setHorizontalOffset(-CommonUtils.dpToPx(context, 90.0f));
        this.popup.setVerticalOffset(0);
        if(anchor != null)
        {
            this.popup.setAnchorView(anchor);
        }
        this.popup.setWidth(CommonUtils.dpToPx(context, 150.0f));
    }

    public final void setAdapter(BaseAdapter adapter)
    {
        this.popup.setAdapter(adapter);
    }

    public final void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
    {
        this.popup.setOnItemClickListener(onItemClickListener);
    }

    public final void show()
    {
        this.popup.show();
    }

    public final void dismiss()
    {
        this.popup.dismiss();
    }
}
