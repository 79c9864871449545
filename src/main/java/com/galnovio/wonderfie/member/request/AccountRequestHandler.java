/*
 * Runs account operations on the AsyncLoader fetch hook. fetch picks an operation by its numeric
 * request ID, unpacks the request payload and returns the LoadResult of the matching MemberApi
 * call. The payload type depends on the ID: a Bundle for login, registration, password change and
 * mobile binding; a String for password lookup; a Bitmap for the avatar upload; and any object for
 * the single-field profile updates, whose toString becomes the field value. Any ID without a case
 * returns null.
 */
package com.galnovio.wonderfie.member.request;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AccountRequestHandler extends AsyncLoader {

    public AccountRequestHandler(Activity activity) {
        super(activity);
    }

    @Override
    public LoadResult fetch(int requestId, LoadRequest request) {
        LoadResult result = null;

        // Each case casts the payload to the type its operation expects; a payload of another type
        // fails with a ClassCastException.
        switch (requestId) {
            case 2014111801: {
                Bundle bundle = (Bundle) request.getPayload();
                String account = bundle.getString("userid");
                String password = bundle.getString("passwd");
                result = MemberApi.login(account, password);
                break;
            }
            case 2014111802: {
                Bundle bundle = (Bundle) request.getPayload();
                String userName = bundle.getString("name");
                String password = bundle.getString("passwd");
                String mail = bundle.getString("email");
                // The Bundle is read as name, passwd and email, but register takes the mail first,
                // then the name and the password.
                result = MemberApi.register(mail, userName, password);
                break;
            }
            case 2014122501: {
                String mail = (String) request.getPayload();
                result = MemberApi.lookupPassword(mail);
                break;
            }
            // Each profile-field update sends a two-entry map: the session's user ID plus one
            // field (name, public_yn, gender or birth) holding the payload's string form. For
            // example, an Integer payload 1 in the gender case sends "gender" = "1".
            case 2014111803: {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", MemberSession.getInstance().getUserId());
                params.put("name", request.getPayload().toString());
                result = MemberApi.updateProfile(params);
                break;
            }
            case 2014111805:
                result = uploadAvatar(request);
                break;
            case 2014111804: {
                Bundle bundle = (Bundle) request.getPayload();
                String oldPassword = bundle.getString("old");
                String userNewPassword = bundle.getString("newpwd");
                result = MemberApi.changePassword(oldPassword, userNewPassword);
                break;
            }
            case 2015020601: {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", MemberSession.getInstance().getUserId());
                params.put("public_yn", request.getPayload().toString());
                result = MemberApi.updateProfile(params);
                break;
            }
            case 2014120801:
                result = fetchStorageInfo();
                break;

            case 2019051001: {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", MemberSession.getInstance().getUserId());
                params.put("gender", request.getPayload().toString());
                result = MemberApi.updateProfile(params);
                break;
            }

            case 2019051002: {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", MemberSession.getInstance().getUserId());
                params.put("birth", request.getPayload().toString());
                result = MemberApi.updateProfile(params);
                break;
            }

            case 2019051301: {
                Bundle bundle = (Bundle) request.getPayload();
                String mobile = bundle.getString("mobile");
                String smscode = bundle.getString("smscode");
                result = MemberApi.bindMobile(mobile, smscode);
                break;
            }
        }
        return result;
    }

    /**
     * Writes the bitmap as a JPEG in the user directory, named by the current time in
     * milliseconds, then uploads that file with updatePhoto. When the result is not a success, the
     * saved file is renamed onto the cached photo path. If the stored photo value is a valid URL,
     * that path is the user directory plus the MD5 hex of the URL; otherwise it is the stored
     * value itself. An IOException in this block yields ApiClient.errorResult().
     */
    private static LoadResult uploadAvatar(LoadRequest request) {
        LoadResult result;
        Bitmap bitmap = (Bitmap) request.getPayload();
        String path = FileStorage.getUserDirPath() + System.currentTimeMillis();
        try {
            BitmapUtils.saveAsJpeg(bitmap, path);
            result = MemberApi.updatePhoto(path);
            // update user info cache
            boolean updated = result.isSuccess();
            if (!updated) {
                String oldPath = MemberSession.getInstance().getMemInfoValue("photo");
                String newPath = oldPath;
                if (URLUtil.isValidUrl(oldPath)) {
                    String fileName = CommonUtils.md5Hex(oldPath.getBytes());
                    newPath = FileStorage.getUserDirPath() + fileName;
                }
                new File(path).renameTo(new File(newPath));
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }
        return result;
    }

    /**
     * Returns getStorageInfo's result. When that result is not a success, its data is replaced by
     * its nested "StorageInfo" JSON object. If the unwrapping throws, the data is left as it was.
     */
    private static LoadResult fetchStorageInfo() {
        LoadResult result = MemberApi.getStorageInfo();
        if (!result.isSuccess()) {
            JSONObject jsonObject = (JSONObject) result.getData();
            try {
                jsonObject = jsonObject.getJSONObject("StorageInfo");
                result.setData(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
