package com.galnovio.wonderfie.source.star;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.loader.LaunchRequest;

/**
 * Bridge of the star list page (WebFragment's "jsInterface"). The page passes the chosen entry as
 * a JSON string, which StarDetailActivity reads from its "stardetail" extra.
 */
public class StarJs extends JsInterface {

    @JavascriptInterface
    public void showDetail(String json) {
        Bundle extras = new Bundle();
        extras.putString("stardetail", json);
        LaunchRequest request = new LaunchRequest();
        request.setExtras(extras);
        getActivity().startWithOptionsClass(request, StarDetailActivity.class);
    }
}
