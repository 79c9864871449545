/*
 * Runs SMS-based account operations on the AsyncLoader fetch hook. fetch picks one of four SmsApi
 * calls by request ID: login code, register code, SMS login or SMS registration. It reads the
 * phone number from the Bundle payload's "mobile" key, plus "smscode" and "name" where the call
 * needs them. Every payload must be a Bundle, and unrecognised IDs return null.
 */
package com.galnovio.wonderfie.member.request;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.SmsApi;

public final class SmsRequestHandler extends AsyncLoader {

    public SmsRequestHandler(Activity activity) {
        super(activity);
    }

    @Override
    public LoadResult fetch(int requestId, LoadRequest request) {
        LoadResult result = null;

        switch (requestId) {
            case 2015112601: {
                Bundle bundle = (Bundle) request.getPayload();
                String account = bundle.getString("mobile");
                result = SmsApi.getLoginCode(account);
                break;
            }
            case 2015112602: {
                Bundle bundle = (Bundle) request.getPayload();
                String account = bundle.getString("mobile");
                result = SmsApi.getRegisterCode(account);
                break;
            }
            // The login and registration calls pass on whatever code and name the Bundle holds. A
            // missing key reaches SmsApi as null, because Bundle.getString returns null for absent
            // keys.
            case 2015112603: {
                Bundle bundle = (Bundle) request.getPayload();
                String account = bundle.getString("mobile");
                String smscode = bundle.getString("smscode");
                result = SmsApi.smsLogin(account, smscode);
                break;
            }
            case 2015112604: {
                Bundle bundle = (Bundle) request.getPayload();
                String account = bundle.getString("mobile");
                String name = bundle.getString("name");
                String smscode = bundle.getString("smscode");
                result = SmsApi.smsRegister(account, name, smscode);
                break;
            }
        }
        return result;
    }
}
