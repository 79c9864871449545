/*
 * A full-screen walkthrough that shows one page at a time from a list of maps keyed by the public
 * key constants: an image value, a description string resource, and an optional text color and
 * gravity. The constructor sizes the content to the activity, dims the rest strongly and shows
 * page 0. Each tap on the content advances index and redraws through showPage, and a tap on the
 * last page dismisses. The context must be an Activity, because it is cast for the size lookups.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiebasic.R;

import java.util.List;
import java.util.Map;

public final class GuideDialog extends Dialog
{
    public static String imageKey = "image";
    public static String descKey = "desc";
    public static String descColorKey = "desc_color";
    public static String descGravityKey = "desc_gravity";

    private Context context;
    private View contentView;
    private ImageView imageView;
    private TextView numberView;
    private TextView descView;
    private List<Map<String, Integer>> pages;
    private int index = 0;

    private ImageLoaderWrapper imageLoader = new ImageLoaderWrapper();

    public GuideDialog(Context context, final List<Map<String, Integer>> pages)
    {
        super(context, R.style.BasicDialog);
        this.setContentView(R.layout.basic_dialog_guide);
        // 背景变暗
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // 0.9 leaves the content over a nearly black backdrop, and FLAG_DIM_BEHIND turns the dim
        // on.
        lp.dimAmount = 0.9f;
        this.getWindow().setAttributes(lp);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        this.context = context;
        this.contentView = this.findViewById(R.id.guide_content);
        this.contentView.getLayoutParams().width = DeviceInfo.getActivityScreenWidth((Activity) context);
        this.contentView.getLayoutParams().height = DeviceInfo.getContentHeight((Activity) context);

        this.imageView = this.findViewById(R.id.guide_image);
        this.numberView = this.findViewById(R.id.guide_number);
        this.descView = this.findViewById(R.id.guide_desc);

        this.pages = pages;
        final int count = pages.size();
        // The page number is hidden for a single page; an empty list makes showPage throw
        // IndexOutOfBoundsException during construction.
        if (count == 1)
        {
            this.numberView.setVisibility(View.GONE);
        }

        this.showPage();

        this.contentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // With three pages, the first two taps show pages 2 and 3 and the third tap
                // dismisses.
                if (GuideDialog.this.index == count - 1)
                {
                    GuideDialog.this.dismiss();
                }
                else
                {
                    GuideDialog.this.index++;
                    GuideDialog.this.showPage();
                }
            }
        });
    }

    private void showPage()
    {
        Map<String, Integer> data = this.pages.get(this.index);

        this.imageView.setImageBitmap(this.imageLoader.loadBitmap(data.get(GuideDialog.imageKey)));
        // Numbers are 1-based, so index 0 shows 1.
        this.numberView.setText(this.index + 1 + ".");
        // The Integer unboxes to setText(int), so the desc value must be a string resource id.
        this.descView.setText(data.get(GuideDialog.descKey));

        // Color and gravity fall back to white and left when absent, so a previous page's settings
        // do not carry over.
        if (data.containsKey(GuideDialog.descColorKey))
        {
            this.descView.setTextColor(data.get(GuideDialog.descColorKey));
        }
        else
        {
            this.descView.setTextColor(Color.WHITE);
        }

        if (data.containsKey(GuideDialog.descGravityKey))
        {
            this.descView.setGravity(data.get(GuideDialog.descGravityKey));
        }
        else
        {
            this.descView.setGravity(Gravity.LEFT);
        }
    }
}
