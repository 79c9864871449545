// Stand-in: QQ SDK auth page, present only so the QQ login can be offered (no registry serves the QQ SDK); it is never started.
package com.tencent.tauth;

import android.app.Activity;

public class AuthActivity extends Activity {
}
