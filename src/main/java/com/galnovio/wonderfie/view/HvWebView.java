/*
 * Configures a WebView for in-app browsing: JavaScript, DOM and database storage, geolocation and
 * app cache kept in a private database directory, pinch zoom, and a user agent with a configured
 * token appended. Its chrome client turns page alerts, confirms and location requests into native
 * dialogs and reports page titles to a MessageHandler. File inputs start a chooser of content
 * pickers plus the camera. The host activity must pass that result back through
 * onFileChooserResult, which uses the fileChooserCallback and pendingPhotoPath stored when the
 * chooser opened. Touch handling keeps an enclosing ViewPager from taking drags until
 * onOverScrolled reports a horizontal clamp. Downloads go to an external viewer.
 */
package com.galnovio.wonderfie.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.galnovio.common.util.PermissionUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImagePicker;
import com.galnovio.wonderfie.util.MessageHandler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HvWebView extends WebView {

    /**
     * Context given to the constructor. The dialogs are built on it, and onShowFileChooser casts
     * it to Activity, so it must be an Activity for file inputs to work.
     */
    private Context context;
    /**
     * Optional receiver of page titles; when null, titles are dropped.
     */
    private MessageHandler titleListener;
    /**
     * Nearest ViewPager ancestor, looked up on ACTION_DOWN and cleared when the gesture ends.
     */
    private ViewPager viewPager;
    /**
     * While true, ACTION_DOWN skips the ViewPager lookup and keeps the previous one. It is reset
     * to false at the end of each gesture seen with a pager.
     */
    private boolean touchBlocked;
    /**
     * Absolute path the camera intent was told to write to; onFileChooserResult falls back to it
     * when the result has no Uri.
     */
    private String pendingPhotoPath;
    /**
     * Pending answer for the page's file input, non-null only between onShowFileChooser and
     * onFileChooserResult.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * clampedX from the latest onOverScrolled call: true when the last scroll hit the horizontal
     * limit.
     */
    private boolean overScrollClampedX = false;

    /**
     * Installed by initView; every page-to-UI callback below runs on it.
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public final void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Each title is wrapped in a fresh Message whose obj is the title String.
            if (HvWebView.this.titleListener != null) {
                Message message = new Message();
                message.obj = title;
                HvWebView.this.titleListener.handle(message);
            }
        }

        @Override
        public final boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(HvWebView.this.context);
            b.setTitle("Alert");
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            // Not cancelable, so back or an outside tap cannot dismiss it without answering
            // result; the page's script waits until confirm() runs.
            b.setCancelable(false);
            b.create();
            b.show();
            // true tells WebView this client shows the alert itself and will answer result.
            return true;
        }

        @Override
        public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(HvWebView.this.context);
            b.setTitle("Confirm");
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            // Cancel sits on the neutral button and calls result.cancel(), so confirm() returns
            // false in the page.
            b.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            b.setCancelable(false);
            b.create();
            b.show();
            return true;
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // Same doubling for the app cache: 3 MB required gives a 6 MB quota.
            quotaUpdater.updateQuota(requiredStorage * 2);
        }

        @Override
        public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Only logs; no custom view is shown and callback is not called here.
            AppLog.debug(this.getClass(), "view:" + view + ",callback:" + callback);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            AlertDialog.Builder b = new AlertDialog.Builder(HvWebView.this.context);
            b.setTitle("Location");
            b.setMessage(origin + " would like to use your location.");
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    // retain is false, so the grant is not remembered and the origin is asked
                    // again on its next request.
                    callback.invoke(origin, true, false);
                }
            });
            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, false, false);
                }
            });
            b.setCancelable(false);
            b.create();
            b.show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Without camera permission, the permission request is started with code 10000 and
            // false is returned without keeping the callback, so the page's input must be opened
            // again after permission is granted.
            if (!PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
                PermissionUtils.requestPermission(context, Manifest.permission.CAMERA, 10000);
                return false;
            }

            // Kept so the picked Uris, or null on cancel, can be delivered later through
            // onFileChooserResult. The page's file input stays waiting until this callback gets a
            // value.
            fileChooserCallback = filePathCallback;

            // Picker for any openable content type.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            Intent[] intentArray;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String strClassName = HvWebView.this.getClass().getName();
            String IMAGE_PRE_NAME = strClassName.substring(strClassName.lastIndexOf(".") + 1, strClassName.length());
            String photoDir = FileStorage.getCameraDirPath();
            File dir = new File(photoDir);
            // Photos go in a browser-photos folder under the camera directory; mkdirs creates it
            // when missing.
            String b = dir.getAbsolutePath() + File.separator + "browser-photos";
            File f = new File(b);
            f.mkdirs();
            // The file name is the current time in milliseconds plus .jpg, so each chooser opening
            // gets a new path.
            pendingPhotoPath = f.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
            File photoFile = new File(pendingPhotoPath);
            // The camera writes the full photo to this file, so its result may carry no Uri;
            // onFileChooserResult then checks pendingPhotoPath.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            intentArray = new Intent[1];
            intentArray[0] = takePictureIntent;

            // Lists the content picker (EXTRA_INTENT), with the camera added as an extra choice
            // (EXTRA_INITIAL_INTENTS).
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Browser");
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            ((Activity)context).startActivityForResult(chooserIntent, 1);
            // Request code 1: the activity's onActivityResult must pass this result to
            // onFileChooserResult. Returning true promises WebView that the callback will be
            // answered.
            return true;
        }
    };

    public HvWebView(Context context) {
        super(context);
        this.context = context;
        // Settings come first, then initView registers the chrome client and download listener.
        initSettings();
        initView();
    }

    public HvWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initSettings();
        initView();
    }

    private void initSettings() {
        WebSettings ws = this.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // One private app directory named database holds the Web SQL data, geolocation permissions
        // and app cache.
        String dbPath = WFApp.getInstance().getDir("database", Context.MODE_PRIVATE).getPath();
        ws.setDatabasePath(dbPath);
        ws.setGeolocationEnabled(true);
        ws.setGeolocationDatabasePath(dbPath);
        // Cache mode is chosen once, at construction. Online uses normal HTTP caching; offline
        // serves any cached copy, even an expired one, before trying the network.
        boolean isNetwork = DeviceInfo.isNetworkConnected();
        if (isNetwork) {
            ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // 8 * 1024 * 1024 = 8388608 bytes, i.e. 8 MiB.
        ws.setAppCacheMaxSize(8 * 1024 * 1024);
        ws.setAllowFileAccess(true);
        ws.setAppCacheEnabled(true);
        ws.setAppCachePath(dbPath);
        ws.setPluginState(WebSettings.PluginState.ON);
        this.initZoomControls();
        String userAgentString = ws.getUserAgentString();
        // The Web/UserAgent config value, or a fixed default when it is empty or missing, is
        // appended after a space to the stock user agent.
        String customUserAgent = ConfigManager.getInstance().getString("Web", "UserAgent");
        if (TextUtils.isEmpty(customUserAgent)) {
            customUserAgent = "FiedoraApp";
        }
        userAgentString += " " + customUserAgent;
        ws.setUserAgentString(userAgentString);
    }

    private void initZoomControls() {
        this.getSettings().setSupportZoom(true);
        this.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        this.getSettings().setDisplayZoomControls(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The ViewPager is looked up only at the start of a gesture, and only while touchBlocked
        // is false.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !touchBlocked) {
            // Find the closest enclosing ViewPager, if any
            ViewParent parent = getParent();
            while (true) {
                if (parent instanceof ViewPager) {
                    viewPager = (ViewPager) parent;
                    break;
                }
                parent = parent.getParent();
                if (parent == null) {
                    viewPager = null;
                    break;
                }
            }
        }
        if (viewPager != null) {
            switch (ev.getAction()) {
                // Down clears the previous edge state and stops the pager from intercepting, so
                // the page gets the drag.
                case MotionEvent.ACTION_DOWN:
                    overScrollClampedX = false;
                    viewPager.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Move keeps the pager blocked until the page reports a horizontal clamp. At
                    // the left or right edge of the content, the pager may then take the swipe.
                    viewPager.requestDisallowInterceptTouchEvent(!overScrollClampedX);
                    break;
                default:
                    // Up, cancel and any other action value release the pager and end the
                    // gesture's state.
                    viewPager.requestDisallowInterceptTouchEvent(false);
                    viewPager = null;
                    touchBlocked = false;
                    break;
            }
        }
        // WebView still handles every event; the pager logic only changes whether the parent may
        // intercept.
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Read by the next ACTION_MOVE in onTouchEvent.
        overScrollClampedX = clampedX;
    }

    private void initView() {
        this.setHorizontalScrollbarOverlay(true);
        this.setVerticalScrollbarOverlay(true);
        this.requestFocusFromTouch();
        this.setAlwaysDrawnWithCacheEnabled(true);
        this.setWebChromeClient(chromeClient);
        this.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Each download URL is opened with an external ACTION_VIEW intent; when no
                // activity matches, it is only logged.
                Uri pageUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, pageUri);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppLog.warn(this.getClass(), "No activity to view: " + url);
                }
                // Runs after the view attempt, whether or not that intent started.
                ImagePicker.openDownloadedFile(getContext(), url);
            }
        });
    }

    /**
     * The chooser's answer (request code 1), handed on by the activity it was started on: the
     * picked Uri, the camera's photo, or null when cancelled, so the page's file input ends.
     */
    public final void onFileChooserResult(int resultCode, Intent data) {
        // With no pending request, for example a second result for the same chooser, there is
        // nothing to answer.
        if (fileChooserCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (new File(pendingPhotoPath).exists()) {
                results = new Uri[]{Uri.fromFile(new File(pendingPhotoPath))};
            }
        }
        // results is null on cancel or when nothing was produced, which ends the page's file input
        // empty. The callback is then dropped because it takes only one value.
        fileChooserCallback.onReceiveValue(results);
        fileChooserCallback = null;
    }

    public final void setTitleListener(MessageHandler titleListener) {
        this.titleListener = titleListener;
    }

    /**
     * Calls a public no-argument WebView method by name on this view, such as "reload" or
     * "goBack"; getMethod also finds inherited public methods. Missing, inaccessible or throwing
     * methods are logged, not rethrown.
     */
    public final void invokeWebViewMethod(String name) {
        try {
            Method method = WebView.class.getMethod(name);
            method.invoke(this);
        } catch (NoSuchMethodException e) {
            AppLog.warn(this.getClass(), "No such method: " + name);
        } catch (IllegalAccessException e) {
            AppLog.warn(this.getClass(), "Illegal Access: " + name);
        } catch (InvocationTargetException e) {
            AppLog.info(this.getClass(), "Invocation Target Exception: " + name);
        }
    }
}
