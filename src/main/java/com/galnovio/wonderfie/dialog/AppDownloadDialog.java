/*
 * Shows a dialog that points the user to a companion app. One button reads open when either of two
 * known packages is installed and download otherwise, and the icon depends on whether the locale
 * is Chinese in China. The dialog listens to its own open and close buttons: any click dismisses
 * it first, and open then launches the installed app's MainActivity by explicit class name or,
 * when neither package is present, opens the website domain from ConfigManager. Each show call
 * builds a fresh Dialog and container, and onClick clears the dialog reference.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImagePicker;
import com.galnovio.wonderfiebasic.R;

import java.util.Locale;

public final class AppDownloadDialog implements View.OnClickListener
{
    private Activity activity;
    private Dialog dialog;
    private LinearLayout container;

    public AppDownloadDialog(Activity activity)
    {
        this.activity = activity;
    }

    public final void show()
    {
        this.dialog = new Dialog(this.activity, R.style.BasicDialog);
        this.container = new LinearLayout(this.activity);
        // The content is 70 percent of the activity width, e.g. 756 px on a 1080 px wide screen,
        // and its height wraps the inflated layout.
        this.dialog.setContentView(this.container, new ViewGroup.LayoutParams((int) (DeviceInfo.getActivityScreenWidth(this.activity) * 0.7), LinearLayout.LayoutParams.WRAP_CONTENT));

        this.container.removeAllViews();

        View view = LayoutInflater.from(this.activity).inflate(R.layout.basic_dialog_app_download, null);
        this.container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.findViewById(R.id.download_button_open).setOnClickListener(this);
        view.findViewById(R.id.download_button_close).setOnClickListener(this);

        String fiedoraPkg = null;
        // Here it only matters whether either package exists; the name found just picks the button
        // label.
        if (DeviceInfo.isPackageInstalled(this.activity, "com.galnovio.pandoraSelfie"))
        {
            fiedoraPkg = "com.galnovio.pandoraSelfie";
        }
        else if (DeviceInfo.isPackageInstalled(this.activity, "com.galnovio.fiedora_cn"))
        {
            fiedoraPkg = "com.galnovio.fiedora_cn";
        }

        if (fiedoraPkg != null)
        {
            ((Button) view.findViewById(R.id.download_button_open)).setText(R.string.wf_basic_open_app);
        }
        else
        {
            ((Button) view.findViewById(R.id.download_button_open)).setText(R.string.wf_basic_download);
        }

        ImageView iconImg = view.findViewById(R.id.download_icon);
        if (!this.isChineseLocale())
        {
            iconImg.setImageResource(R.drawable.basic_ic_feidola);
        }
        else
        {
            iconImg.setImageResource(R.drawable.basic_ic_paiduola);
        }

        this.dialog.show();
    }

    private boolean isChineseLocale()
    {
        Locale locale = this.activity.getResources().getConfiguration().locale;
        // True only when the language ends in zh and the country is CN, so zh_CN matches while
        // zh_TW or zh with no country does not.
        return (locale.getLanguage().endsWith("zh") && locale.getCountry().equals("CN"));
    }

    @Override
    public final void onClick(View view)
    {
        // Dismissing before the id check means the close button needs no branch of its own.
        if (this.dialog != null)
        {
            this.dialog.dismiss();
            this.dialog = null;
        }
        int id = view.getId();
        if (id == R.id.download_button_open)
        {
            Locale locale = this.activity.getResources().getConfiguration().locale;

            String fiedoraPkg;
            String paiduolaPkg;
            // The locale decides which of the two packages is tried first; the other one is the
            // fallback.
            if ((locale.getLanguage().endsWith("zh") && locale.getCountry().equals("CN")))
            {
                fiedoraPkg = "com.galnovio.fiedora_cn";
                paiduolaPkg = "com.galnovio.pandoraSelfie";
            }
            else
            {
                fiedoraPkg = "com.galnovio.pandoraSelfie";
                paiduolaPkg = "com.galnovio.fiedora_cn";
            }

            String packageName = null;
            if (DeviceInfo.isPackageInstalled(this.activity, fiedoraPkg))
            {
                packageName = fiedoraPkg;
            }
            else if (DeviceInfo.isPackageInstalled(this.activity, paiduolaPkg))
            {
                packageName = paiduolaPkg;
            }
            if (packageName != null)
            {
                Context ctx;
                try
                {
                    // The package context is needed for setClassName(Context, String); a
                    // NameNotFoundException, for instance when the package went away after the
                    // check, is printed and nothing opens.
                    ctx = this.activity.createPackageContext(packageName, 0);
                    Intent intent = new Intent();
                    intent.setPackage(packageName);
                    intent.setClassName(ctx, "com.galnovio.wonderfie.gui.MainActivity");
                    intent.setAction(Intent.ACTION_MAIN);
                    this.activity.startActivity(intent);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                String domain = null;
                // On the Chinese locale the DomainCN entry is tried first; a null or empty result,
                // or any other locale, falls back to Domain.
                if (this.isChineseLocale())
                {
                    domain = ConfigManager.getInstance().getString("DomainCN", "website");
                }
                if(TextUtils.isEmpty(domain))
                {
                    domain = ConfigManager.getInstance().getString("Domain", "website");
                }
                ImagePicker.openUrl(this.activity, domain);
            }
        }
    }
}
