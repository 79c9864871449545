// Stand-in: Weibo SDK register page, present only so the Weibo login can be offered (no registry serves the Weibo SDK); it is never started.
package com.sina.weibo.sdk.register.mobile;

import android.app.Activity;

public class MobileRegisterActivity extends Activity {
}
