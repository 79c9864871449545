/*
 * Shows the signed-in member's profile screen and lets the member edit it: name, avatar, a
 * login-type icon, a storage-usage bar and four social counters, plus buttons that open related
 * screens or sign out. Setup in onActivityCreated routes every button to the single onClick
 * dispatcher. It then shows storage data cached in shared preferences and starts a forced network
 * load whose result rewrites both the cache and the view. Counters refresh on each resume from
 * UserCountCache, with a background fetch guarded by isRefreshing. Avatar changes go from gallery
 * or camera through a crop into a temporary file whose bitmap is uploaded, and photoUri is kept
 * across recreation through the saved state.
 */
package com.galnovio.wonderfie.member.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnovio.common.util.PermissionUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.AccountRequestHandler;
import com.galnovio.wonderfie.member.object.MemberStats;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.UserCountCache;
import com.galnovio.wonderfie.member.social2.ThirdPartyLogin;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImagePicker;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.payment.gui.WFPaymentActivity;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiemember.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberProfileFragment extends BaseFragment implements View.OnClickListener {

    private MyImageView avatarView;
    /**
     * Uri returned by ImagePicker.capturePhoto for the camera shot. It is written in
     * onSaveInstanceState and restored in onActivityCreated, so result code 501 can still crop it
     * after the fragment is recreated. It is set to null once a crop result (503) arrives.
     */
    private Uri photoUri;
    private LinearLayout changePasswordButton;
    private TextView spaceUsedView;
    private TextView spaceExpiredView;
    private ProgressBar spaceProgressBar;
    /**
     * Stays null until the first getApiClient call, so other code reads it only through that
     * method.
     */
    private AccountRequestHandler apiClient;

    private TextView bookCountView;   //画册数
    private TextView likeCountView;    //喜欢数
    private TextView followingCountView;    //关注数
    private TextView followerCountView; //粉丝数

    private View albumButton;   //我的画册
    private View likeButton;   //我喜欢的
    private View followingButton;   //关注
    private View followerButton;   //粉丝

    /**
     * Crop destination created by createTempPhotoUri; the bitmap is decoded from this file when
     * result code 503 arrives.
     */
    private File tempPhotoFile;


    /**
     * Creates the handler lazily with the current activity and reuses that one instance for every
     * later request. The first call therefore needs the fragment to be attached, or the handler is
     * built with a null activity.
     */
    final AccountRequestHandler getApiClient() {
        if (apiClient == null) {
            apiClient = new AccountRequestHandler(getActivity());
        }
        return apiClient;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle is null on first creation; it is non-null only when onSaveInstanceState ran
        // before a recreation.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        avatarView = (MyImageView) getView().findViewById(R.c.O);
        // The same 100 dp radius, converted to pixels for this device, is applied to all four
        // corners of the avatar.
        int radiusPx = CommonUtils.dpToPx(getActivity(), 100.0F);
        avatarView.setCornerRadii(radiusPx, radiusPx, radiusPx, radiusPx);
        // Each view registered here, and the ones below, sends its click to onClick, which
        // branches on the view id.
        getView().findViewById(R.c.R).setOnClickListener(this);
        getView().findViewById(R.c.ac).setOnClickListener(this);
        getView().findViewById(R.c.S).setOnClickListener(this);
        getView().findViewById(R.c.ab).setOnClickListener(this);    //消息通知

        changePasswordButton = (LinearLayout) getView().findViewById(R.c.ad);
        changePasswordButton.setOnClickListener(this);
        getView().findViewById(R.c.ag).setOnClickListener(this);//Upgrade
        getView().findViewById(R.c.m).setOnClickListener(this);

        bookCountView = (TextView) getView().findViewById(R.c.ay);
        likeCountView = (TextView) getView().findViewById(R.c.aF);
        followingCountView = (TextView) getView().findViewById(R.c.aE);
        followerCountView = (TextView) getView().findViewById(R.c.aD);

        albumButton = getView().findViewById(R.c.a);
        likeButton = getView().findViewById(R.c.P);
        followingButton = getView().findViewById(R.c.G);
        followerButton = getView().findViewById(R.c.F);
        albumButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        followingButton.setOnClickListener(this);
        followerButton.setOnClickListener(this);


        // Any exception thrown in this block is printed, and every setup step after the failing
        // one is skipped, including the storage load.
        try {
            boolean isThirdPartyLogin = MemberSession.getInstance().isThirdPartyLogin();
            // Members signed in through a third-party platform do not see the change-password
            // button at all.
            if (isThirdPartyLogin) {
                changePasswordButton.setVisibility(View.GONE);
            }

            String name = MemberSession.getInstance().getMemInfoValue("name");
            showUserName(name);

            MemberUtils.loadPhotoIfNotTagged(avatarView);

            //获取到登录类型
            ImageView loginIv = (ImageView) getView().findViewById(R.c.N);
            String type = MemberSession.getInstance().getLoginType();
            // The default icon stays for the system type and for any type string that matches none
            // of the constants below.
            int typeResourceId = R.drawable.member_ic_login_swonderfie;

            // All comparisons ignore case, so "Facebook" and "FACEBOOK" select the same icon.
            if (!type.equalsIgnoreCase(MemberSession.TYPE_SYSTEM)) {
                if (type.equalsIgnoreCase(MemberSession.TYPE_FACEBOOK)) {
                    typeResourceId = R.drawable.member_ic_login_sfb;
                } else if (type.equalsIgnoreCase(MemberSession.TYPE_GOOGLEPLUS)) {
                    typeResourceId = R.drawable.member_ic_login_sgplus;
                } else if (type.equalsIgnoreCase(MemberSession.TYPE_QQ)) {
                    typeResourceId = R.drawable.member_ic_login_sqq;
                } else if (type.equalsIgnoreCase(MemberSession.TYPE_SINA)) {
                    typeResourceId = R.drawable.member_ic_login_ssina;
                } else if (type.equalsIgnoreCase(MemberSession.TYPE_TWITTER)) {
                    typeResourceId = R.drawable.member_ic_login_stw;
                } else if (type.equalsIgnoreCase(MemberSession.TYPE_INSTAGRAM)) {
                    typeResourceId = R.drawable.member_ic_login_sinstagram;
                } else if (type.equalsIgnoreCase(MemberSession.TYPE_WECHAT)) {
                    typeResourceId = R.drawable.member_ic_login_swechat;
                }
            }
            loginIv.setImageResource(typeResourceId);

            spaceUsedView = (TextView) getView().findViewById(R.c.aJ);
            spaceExpiredView = (TextView) getView().findViewById(R.c.az);
            spaceProgressBar = (ProgressBar) getView().findViewById(R.c.al);

            // Fills the label with an empty argument, so the template shows no figures until
            // cached or fetched data arrives.
            spaceUsedView.setText(getString(R.string.wf_member_space_used, ""));
            // Cached space info from an earlier fetch is shown at once and then replaced by the forced network load below.
            SharedPreferences sp = WFApp.getInstance().getSharedPreferences(
                    "data", Context.MODE_PRIVATE);
            // An empty default means no fetch has ever stored data, and the cached display is
            // skipped.
            String cacheSpace = sp.getString("member_space", "");
            if (!TextUtils.isEmpty(cacheSpace)) {
                try {
                    JSONObject object = new JSONObject(cacheSpace);
                    showSpaceInfo(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            LoadRequest request = new LoadRequest();
            // Forcing the request makes the handler fetch fresh data instead of reusing a cached
            // result.
            request.setForce(true);
            // load member storage space info
            getApiClient().load(2014120801, request, new ResponseCallback() {
                @Override
                public void onResult(LoadResult result) {
                    if (result.isSuccess()) {
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject object = (JSONObject) result.getData();
                        SharedPreferences sp = WFApp.getInstance()
                                .getSharedPreferences("data", Context.MODE_PRIVATE);
                        // commit writes the preference synchronously before the view is updated,
                        // so the next time the screen opens it starts from this data.
                        sp.edit().putString("member_space", object.toString()).commit();
                        showSpaceInfo(object);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the expiry label, the used/total text and the progress bar from a storage JSON object.
     * It is called with cached preferences, with the network result and with a purchase broadcast.
     * Locking on spaceExpiredView lets only one call update the three views at a time.
     */
    private void showSpaceInfo(JSONObject object) {
        synchronized (spaceExpiredView) {
            try {
                String expired = CommonUtils
                        .optString(object, "expire", "");
                // An expire value containing "2099" leaves the expiry label unchanged. Every other
                // value, including the empty default, is formatted into it.
                if (!expired.contains("2099")) {
                    spaceExpiredView.setText(getString(R.string.wf_member_space_expired,
                            expired));
                }
                // StorageUsed is read as a string and parsed as a byte count, while StorageGb is
                // read as a number of gigabytes. A missing or unparsable key throws, and the catch
                // below skips the rest of the update, by which point the expiry label may already
                // have changed.
                long spaceUsed = Long.valueOf(object
                        .getString("StorageUsed"));
                double spaceTotal = object.getDouble("StorageGb");
                int progress;
                float spaceDisplay = spaceUsed;
                String unit = "B";
                // Divides by 1024 at each step, stopping at G. Example: 1610612736 bytes gives
                // 1572864 K, then 1536 M, then 1.5 G. A value of exactly 1024 is not above the
                // limit and stays "1024.0B".
                if (spaceUsed > 1024) {
                    spaceDisplay = spaceUsed / 1024f;
                    unit = "K";
                    if (spaceDisplay > 1024) {
                        spaceDisplay /= 1024f;
                        unit = "M";
                    }
                    if (spaceDisplay > 1024) {
                        spaceDisplay /= 1024f;
                        unit = "G";
                    }
                }
                // US symbols keep '.' as the decimal separator, so parseFloat does not fail in
                // locales that write a comma. "#.#" keeps at most one decimal, so 1.53 becomes
                // 1.5.
                DecimalFormat decimalFormat = new DecimalFormat("#.#",
                        DecimalFormatSymbols.getInstance(Locale.US));
                spaceDisplay = Float.parseFloat(decimalFormat.format(spaceDisplay));
                // Converts the gigabyte total to bytes before taking the percentage. Example:
                // 1610612736 used out of 2.0 GB gives 161061273600 / 2147483648 = 75. A zero
                // StorageGb yields infinity or NaN, which the int cast turns into
                // Integer.MAX_VALUE or 0.
                progress = (int) (spaceUsed * 100f / (spaceTotal * 1024 * 1024 * 1024));
                AppLog.info(getClass(), "progress:" + progress);
                // Both numbers are printed as Java floats or doubles, so the example above reads
                // "1.5G/2.0G", and a whole value still shows ".0".
                spaceUsedView.setText(getString(R.string.wf_member_space_used,
                        spaceDisplay + unit + "/" + spaceTotal + "G"));
                spaceProgressBar.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showUserName(String name) {
        ((TextView) getView().findViewById(R.c.aH))
                .setText(name);
        ((TextView) getView().findViewById(R.c.aw))
                .setText(name);
    }

    /**
     * Keeps the Uri returned by the picker so the camera result handler (501) knows which image to
     * crop.
     */
    final void takePhoto() {
        photoUri = ImagePicker.capturePhoto(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1000 is the same request code that onClick passes to PermissionUtils.checkPermission.
        // The camera opens here only if the permission was actually granted.
        if (requestCode == 1000) {
            if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                takePhoto();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counters reload on every return to this screen, for example after following someone on
        // another page.
        refreshStats();
    }

    /**
     * First shows whatever counts UserCountCache already holds, then starts a background fetch if
     * none is running. A successful fetch calls this method again on the UI thread to show the new
     * counts.
     */
    private void refreshStats() {
        UserCountCache cache = new UserCountCache();
        MemberStats stats = cache.getUserCount(MemberSession.getInstance().getUserNbr());
        // With no cached stats the four counters keep their current text.
        if (stats != null) {
            bookCountView.setText(String.valueOf(stats.getBookCount()));
            followerCountView.setText(String.valueOf(stats.getFollowerCount()));
            followingCountView.setText(String.valueOf(stats.getFollowingCount()));
            likeCountView.setText(String.valueOf(stats.getLikeCount()));
        }

        // Only one fetch thread runs at a time. Calls that arrive while the flag is set just
        // redisplay the cache.
        if (!isRefreshing) {
            isRefreshing = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new UserCountCache();
                    // The network fetch runs on this worker thread. On success the UI-thread pass
                    // below re-reads UserCountCache for the counts.
                    boolean isSuccess = UserCountCache.fetchUserCount((BaseActivity) getActivity(),
                            MemberSession.getInstance().getUserNbr());

                    if (isSuccess) {
                        // A null activity means the fragment is detached. The UI update is skipped
                        // and the flag is cleared on this thread below.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // refreshStats runs while isRefreshing is still true, so its
                                    // own guard stops it from starting another fetch. Clearing the
                                    // flag afterwards prevents an endless fetch loop.
                                    refreshStats();
                                    isRefreshing = false;
                                }
                            });
                            // Returning here keeps the flag set until the posted UI task clears
                            // it.
                            return;
                        }
                    }

                    isRefreshing = false;
                }
            }).start();
        }
    }

    /**
     * volatile because the worker thread and the UI thread both read and write this flag.
     */
    private volatile boolean isRefreshing = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the camera Uri so onActivityCreated can restore it after the fragment is
        // recreated.
        outState.putParcelable("photoUri", photoUri);
        super.onSaveInstanceState(outState);
        AppLog.info(getClass(), "onSaveInstanceState");
    }

    /**
     * Creates an empty temporary file for the crop to write into and records it in tempPhotoFile.
     * If file creation throws an IOException, the method returns null and leaves tempPhotoFile
     * null.
     */
    private Uri createTempPhotoUri() {
        Uri uri = null;
        try {
            tempPhotoFile = null;
            // File.createTempFile requires a prefix of at least three characters. An empty suffix
            // is used as given, rather than the ".tmp" that a null suffix would add.
            String prefix = "345";
            String suffix = "";
            // When getExternalCacheDir returns null, createTempFile falls back to the system
            // default temporary directory.
            File dir = WFApp.getInstance().getExternalCacheDir();
            File file = File.createTempFile(prefix, suffix, dir);
            tempPhotoFile = file;
            uri = Uri.fromFile(tempPhotoFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uri;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 500) {    // picked from album
                Uri inputUri = data.getData();
                // The picked image's Uri from the returned intent is the crop source, and the
                // output goes to a new temporary file.
                ImagePicker.cropImage(getActivity(), inputUri, createTempPhotoUri());
            } else if (requestCode == 501) {    // taken with camera
                // Crops the camera image at photoUri, which onSaveInstanceState may have carried
                // across a recreation.
                ImagePicker.cropImage(getActivity(), photoUri, createTempPhotoUri());
            } else if (requestCode == 503) {    // cropped
                try {
                    // The camera Uri is no longer needed once the cropped file exists.
                    photoUri = null;
                    // Reads the cropped image that ImagePicker wrote into the file set up by
                    // createTempPhotoUri.
                    final Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath());

                    LoadRequest request = new LoadRequest(bitmap);
                    request.setForce(true);
                    // The handler shows a progress indicator while the bitmap uploads.
                    request.setShowProgress(true);
                    // upload the new avatar
                    getApiClient().load(2014111805,
                            request, new ResponseCallback() {
                                @Override
                                public void onResult(LoadResult result) {
                                    if (result.isSuccess()) {
                                        Toast.makeText(
                                                getActivity(),
                                                getString(R.string.wf_member_update_failed)
                                                        + ":"
                                                        + result.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        avatarView.setImageBitmap(bitmap);
                                        // This app broadcast lets other screens that show the
                                        // avatar learn that it changed.
                                        WFApp.getInstance().sendAppBroadcast(
                                                "com.galnovio.wonderfie.action.member_updatephoto", null);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected final int getContentLayoutId() {
        return R.d.m;
    }

    @Override
    protected final void onActionReceived(Context context, Intent intent) {
        // The purchase broadcast carries the storage JSON as a string extra in the shape that
        // showSpaceInfo reads. Invalid JSON is printed and the display is left unchanged.
        if ("com.galnovio.wonderfie.action.space.purchased".equals(intent.getAction())) {
            String result = intent.getExtras().getString(
                    "purchase_result");
            try {
                JSONObject object = new JSONObject(result);
                showSpaceInfo(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected final void registerActions(IntentFilter intentFilter) {
        // Subscribes to the action that onActionReceived handles.
        addAction("com.galnovio.wonderfie.action.space.purchased", intentFilter);
    }

    @Override
    public void onClick(View v) {
        // Every listener registered in onActivityCreated lands here, and the branches below match
        // those view ids.
        int id = v.getId();
        if (id == R.c.R) {
            getActivity().finish();
        } else if (id == R.c.ac) {   //更改名字
            final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            final EditText nameInput = new EditText(getActivity());
            String name = MemberSession.getInstance().getMemInfoValue("name");
            nameInput.setText(name);
            // Puts the cursor after the current name so the member can edit from the end.
            nameInput.setSelection(name.length());
            confirmDialog.setCustomView(nameInput);
            // The dialog can be closed only with its buttons, not with back or an outside tap.
            confirmDialog.setCancelable(false);
            confirmDialog.addConfirmButton(android.R.string.ok,
                    new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            final String name = nameInput.getText().toString();
                            // An empty name sends no request.
                            if (TextUtils.isEmpty(name)) {
                                return;
                            }
                            reportResourceEvent(R.string.ga_member_profile_changename);
                            // The name itself is the request payload. The final local copy lets
                            // the callback show the same value the server received.
                            LoadRequest request = new LoadRequest(name);
                            request.setForce(true);
                            request.setShowProgress(true);
                            getApiClient().load(2014111803,
                                    request, new ResponseCallback() {
                                        @Override
                                        public void onResult(LoadResult result) {
                                            if (result.isSuccess()) {
                                                Toast.makeText(
                                                        getActivity(),
                                                        getString(R.string.wf_member_update_failed)
                                                                + ":"
                                                                + result.getMessage(),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            } else {
                                                showUserName(name);
                                                // Other screens listening for member_updatename
                                                // receive this app broadcast.
                                                WFApp.getInstance()
                                                        .sendAppBroadcast(
                                                                "com.galnovio.wonderfie.action.member_updatename",
                                                                null);
                                            }
                                        }
                                    });

                        }
                    });
            confirmDialog.setCancelButton(android.R.string.cancel, null);
            confirmDialog.show();
        } else if (id == R.c.S) {    //修改头像
            // The item order defines which index means what: index 0 is the album and index 1 is
            // the camera, as checked below.
            final String[] items = {
                    getString(R.string.wf_member_selectphoto_fromalbum),
                    getString(R.string.wf_member_selectphoto_takephoto),};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.wf_member_head_chg));
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Records an analytics event carrying the label of the chosen item.
                    reportResourceEventWithExtra(R.string.ga_member_profile_changephoto,
                            items[which]);
                    if (which == 0) {
                        ImagePicker.pickFromGallery(getActivity());
                    } else if (which == 1) {
                        // Uses request code 1000. onGranted covers the case where permission is
                        // already granted, and a permission prompt comes back through
                        // onRequestPermissionsResult.
                        PermissionUtils.checkPermission(getActivity(), Manifest.permission.CAMERA, 1000, new PermissionUtils.GrantedCallback() {
                            @Override
                            public void onGranted() {
                                takePhoto();
                            }
                        });
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

        } else if (id == R.c.ad) { //修改密码
            final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            // The dialog can be closed only with its buttons.
            confirmDialog.setCancelable(false);
            View modifyView = LayoutInflater.from(getActivity()).inflate(
                    R.d.e, null);
            final EditText oldText = (EditText) modifyView
                    .findViewById(R.c.B);
            final EditText newText = (EditText) modifyView
                    .findViewById(R.c.A);
            final EditText confirmText = (EditText) modifyView
                    .findViewById(R.c.x);
            final TextView errorView = (TextView) modifyView
                    .findViewById(R.c.aB);
            final ProgressBar progressBar = (ProgressBar) modifyView
                    .findViewById(R.c.ak);
            confirmDialog.setCustomView(modifyView);
            confirmDialog.setConfirmButton(android.R.string.ok,
                    new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            String old = oldText.getText()
                                    .toString();
                            String newPwd = newText
                                    .getText().toString();
                            String confirm = confirmText
                                    .getText().toString();
                            // If any of the three fields is empty, nothing happens: no error is
                            // shown and no request is sent.
                            if (!TextUtils.isEmpty(old)
                                    && !TextUtils.isEmpty(newPwd)
                                    && !TextUtils.isEmpty(confirm)) {
                                // Mismatched entries show an inline error, and the dialog stays
                                // open for correction.
                                if (!newPwd.equals(confirm)) {
                                    errorView.setVisibility(View.VISIBLE);
                                    errorView.setText(R.string.wf_member_pwd_mismatch);
                                    return;
                                }
                                // A new password equal to the old one is also refused with an
                                // inline error.
                                if (old.equals(newPwd)) {
                                    errorView.setVisibility(View.VISIBLE);
                                    errorView.setText(R.string.wf_member_pwd_same_error);
                                    return;
                                }
                                reportResourceEvent(R.string.ga_member_profile_changepwd);
                                progressBar.setVisibility(View.VISIBLE);
                                // Hides any earlier error while the request runs.
                                errorView.setVisibility(View.GONE);
                                // The handler receives the passwords in a Bundle under the keys
                                // "old" and "newpwd".
                                Bundle data = new Bundle();
                                data.putString("old", old);
                                data.putString("newpwd", newPwd);
                                LoadRequest request = new LoadRequest(data);
                                request.setForce(true);
                                getApiClient().load(2014111804,
                                        request, new ResponseCallback() {
                                            @Override
                                            public void onResult(
                                                    LoadResult result) {
                                                if (!result.isSuccess()) {
                                                    confirmDialog.dismiss();
                                                } else {
                                                    progressBar
                                                            .setVisibility(View.GONE);
                                                    errorView
                                                            .setVisibility(View.VISIBLE);
                                                    errorView
                                                            .setText(MemberUtils.getStringByName(result.getMessage()));
                                                }
                                            }
                                        });
                            }
                        }
                    }, false);
            confirmDialog.setCancelButton(android.R.string.cancel, null);
            confirmDialog.show();
        } else if (id == R.c.ag) {    //获取空间
            reportResourceEvent(R.string.ga_member_profile_buyspace);
            openPage(null, WFPaymentActivity.class);
        } else if (id == R.c.m) {    //登出
            // The cast assumes this fragment is hosted by MemberProfileActivity; any other host
            // throws ClassCastException here.
            final MemberProfileActivity activity = (MemberProfileActivity) getActivity();
            MessageHandler logoutMsgHandler = new MessageHandler() {
                @Override
                public final void handle(Message msg) {
                    MemberProfileFragment.this.getActivity().finish();
                }
            };

            // The server sign-out runs first, then the local session is cleared, and only then
            // does the third-party logout step run.
            MemberApi.signOut();
            MemberSession.getInstance().logout();
            new ThirdPartyLogin(activity);
            ThirdPartyLogin.logoutSavedPlatform(new MemberLoginBaseActivity.AccountLoginCallback(activity));
            // The handler is called directly rather than posted, so the activity finishes right
            // after the logout steps, on the same thread.
            logoutMsgHandler.handle(null);
        } else if (id == R.c.G) { // 关注
            LaunchRequest request = new LaunchRequest();
            Bundle bundle = new Bundle();
            // The following, follower and album screens all receive the current user under the
            // "user" key.
            bundle.putParcelable("user", User.getCurrentUser());
            request.setExtras(bundle);
            openPage(request, UserFollowingActivity.class);
        } else if (id == R.c.F) { // 粉丝
            LaunchRequest request = new LaunchRequest();
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", User.getCurrentUser());
            request.setExtras(bundle);
            openPage(request, UserFollowerActivity.class);
        } else if (id == R.c.P) { // 我喜欢的
            // Opened by class name, with no extras, so the target screen must work without a user
            // argument.
            openPage(null, "com.galnovio.wonderfie.book.gui.BookLikeListActivity");
        } else if (id == R.c.a) { // 我的画册
            LaunchRequest request = new LaunchRequest();
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", User.getCurrentUser());
            request.setExtras(bundle);
            openPage(request, "com.galnovio.wonderfie.book.gui.UserAlbumActivity");
        }else if (id == R.c.ab) { // 消息通知
            // The notification settings screen is also opened by class name, with no extras.
            openPage(null, "com.galnovio.wonderfiemsg.gui.MsgSettingsActivity");
        }
    }

}
