/*
 * Robolectric tests that drive the member screens end to end against a local stub server started
 * before each test. Each test arranges server state through Host.admin calls, walks real
 * activities and dialogs by clicking views and typing into fields, moves results between screens
 * through the Host helper, and then checks both the client session (MemberSession) and the
 * server's stored record. Shared static state is reset around every test: the MemberSession
 * singleton is cleared and the dictionary tables are reloaded before each test, and the
 * AppCredentials login and register modes are put back after it. Server lookups for a mobile's SMS
 * code only make sense after a send-code request for that number.
 */
package com.galnovio.wonderfie.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.member.gui.MemberForgotPwdActivity;
import com.galnovio.wonderfie.member.gui.MemberLoginActivity;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.MemberPrivacyActivity;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.member.gui.MemberRegisterActivity;
import com.galnovio.wonderfie.member.gui.UserFollowerActivity;
import com.galnovio.wonderfie.member.gui.UserFollowingActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.share.ShareDialog;
import com.galnovio.wonderfie.member.social.FollowApi;
import com.galnovio.wonderfie.payment.gui.WFPaymentActivity;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.TableDictStore;
import com.galnovio.wonderfiemember.R;
import com.google.android.gms.plus.Plus;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** The member jobs, from a screen's login prompt (MemberLoginBaseActivity.showLoginDialog) and the profile on. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {
    /**
     * Id of the primary confirm button from the basic module's resources; the rename and password
     * dialogs are confirmed through it.
     */
    private static final int OK = com.galnovio.wonderfiebasic.R.id.confirm_button_primary;
    private final Host host = new Host();
    private Server server;
    /**
     * Read when JUnit builds the test instance, before any test changes these static settings, so
     * the After method can write them back.
     */
    private final String loginMode = AppCredentials.loginMode, registerType = AppCredentials.registerType;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        // The session is a static singleton that would otherwise carry a login from one test into
        // the next in the same JVM; nulling its instance field makes getInstance start over.
        Field session = MemberSession.class.getDeclaredField("instance");   // a fresh process: no session held
        session.setAccessible(true);
        session.set(null, null);
        // Loads the dictionary tables from the db.json asset so lookups made by the screens find
        // their table definitions.
        TableDictStore.getInstance().syncTables(AssetReader.readAsset("db.json"));
    }

    @After
    public void stopServer() {
        server.stop();
        // Writes the saved loginMode into both loginMode and LOGIN_TYPE and puts back the saved
        // registerType, undoing the mode changes some tests make.
        AppCredentials.loginMode = AppCredentials.LOGIN_TYPE = loginMode;
        AppCredentials.registerType = registerType;
    }

    /** Server-side setup: an email member; answers its UserNbr and logininfo. */
    private static JSONObject member(String email, String name) throws Exception {
        // Registers through the same api.php member call the app uses, always with the password
        // "secret", which loggedInAs and the login tests rely on.
        return new JSONObject(Host.admin("/api.php", "Fun", "mem", "op", "register", "userid", email,
                "passwd", "secret", "name", name));
    }

    private static String nbr(JSONObject registered) throws Exception {
        return registered.getJSONObject("meminfo").getString("UserNbr");
    }

    /**
     * Reads the server's record for a user id; third-party accounts are keyed by type and id, as
     * in "googleplus#G1" or "qq#Q1", and mobile accounts by the number itself.
     */
    private static JSONObject stored(String userid) throws Exception {
        return new JSONObject(Host.admin("/admin/member", "userid", userid));
    }

    /**
     * Returns the last code the stub server issued for this mobile, so it must follow a send-code
     * request for the same number.
     */
    private static String smsCode(String mobile) throws Exception {
        return new JSONObject(Host.admin("/admin/sms", "mobile", mobile)).getString("code");
    }

    /**
     * Activity and Dialog share no type that declares findViewById, so the screen is cast by kind;
     * any other object, or an id that is not an EditText, fails with a cast or null error.
     */
    private static void type(Object screen, int id, String text) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        ((EditText) view).setText(text);
    }

    private static void click(Object screen, int id) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        view.performClick();
    }

    /**
     * Collects the visible text of the whole window, used as the failure message so a failed check
     * shows what the screen displayed.
     */
    private static String shown(Activity screen) {
        return Host.visibleText(screen.getWindow().getDecorView());
    }

    /** A screen standing on MemberLoginBaseActivity, asked to prompt login, as book screens do. */
    private MemberLoginBaseActivity prompt() {
        // The profile screen serves as a host that stands on MemberLoginBaseActivity; the login
        // prompt it opens becomes ShadowDialog's latest dialog, which the tests then reach.
        MemberLoginBaseActivity screen = (MemberLoginBaseActivity) host.launch(MemberProfileActivity.class, new Intent());
        screen.showLoginDialog();
        return screen;
    }

    /** The login page, opened from the login prompt's own button. */
    private Activity loginPage(Activity screen) throws Exception {
        // The prompt must already be the latest dialog, so this only works directly after prompt()
        // or after swapping the prompt's view.
        click(ShadowDialog.getLatestDialog(), R.id.btn_login);
        // follow resolves the activity the screen just started, and the instanceof check confirms
        // the prompt opened the login page and nothing else.
        Activity login = host.follow(screen);
        assertTrue(login instanceof MemberLoginActivity);
        return login;
    }

    private void loggedInAs(String email) {
        // The API login comes first and then the session is marked logged in, without going
        // through any screen; the member must exist with password "secret".
        MemberApi.login(email, "secret");
        MemberSession.getInstance().login();
    }

    @Test
    public void loginByEmailWithWrongPasswordAndEmptyFields() throws Exception {
        member("ann@example.org", "Ann");
        MemberLoginBaseActivity screen = prompt();
        Activity login = loginPage(screen);
        // An unchanged isFinishing confirms that the page stayed open rather than closing on an
        // empty submit.
        click(login, R.id.btn_login);                       // empty: nothing is sent
        host.settle();
        assertFalse(login.isFinishing());
        type(login, R.id.et_email, "ann@example.org");
        type(login, R.id.et_password, "wrong");
        click(login, R.id.btn_login);
        host.settle();
        assertFalse(login.isFinishing());
        // A wrong password leaves the page open and shows the server's error in a dialog, not a
        // toast.
        assertTrue(Host.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("wrong password"));
        type(login, R.id.et_password, "secret");
        click(login, R.id.btn_login);
        host.settle();
        assertTrue(login.isFinishing());
        // The login page's result is handed back to the prompting screen, and the session is
        // checked only after that delivery.
        host.deliverResult(login, screen, login.getIntent());
        assertTrue(MemberSession.getInstance().isLoggedIn());
        assertEquals("Ann", MemberSession.getInstance().getMemInfoValue("name"));
        // The server counts this member as logged in (1); the sign-out test later expects 0.
        assertEquals(1, stored("ann@example.org").getInt("loggedIn"));
    }

    @Test
    public void loginByMobileAndSmsCode() throws Exception {
        // The mobile member is created through the same SMS flow the app uses: a code is
        // requested, then registration is sent with the code the server issued.
        Host.admin("/api.php", "Fun", "sms", "op", "getRegisterCode", "mobile", "5550001");
        Host.admin("/api.php", "Fun", "sms", "op", "register", "mobile", "5550001", "name", "Bo",
                "smscode", smsCode("5550001"));
        // In mobile mode the prompt itself is the phone dialog, so the latest dialog holds the
        // mobile and code fields.
        AppCredentials.loginMode = "mobile";
        prompt();
        Dialog phone = ShadowDialog.getLatestDialog();
        type(phone, R.id.et_mobile, "5550001");
        click(phone, R.id.tv_send_code);
        host.settle();
        // Chooses a code that cannot match: if the real code is "000000" it types "111111",
        // otherwise "000000".
        type(phone, R.id.et_sms_code, "000000".equals(smsCode("5550001")) ? "111111" : "000000");
        click(phone, R.id.btn_login);                        // a wrong code
        host.settle();
        assertFalse(MemberSession.getInstance().isLoggedIn());
        assertEquals("wrong sms code", ShadowToast.getTextOfLatestToast());
        type(phone, R.id.et_sms_code, smsCode("5550001"));
        click(phone, R.id.btn_login);
        host.settle();
        assertTrue(MemberSession.getInstance().isLoggedIn());
        assertEquals("5550001", MemberSession.getInstance().getMemInfoValue("BindMobile"));
        // A successful login closes the phone dialog.
        assertFalse(phone.isShowing());

        // the login page in mobile mode, as [Member] popLoginDialog=false opens it
        MemberSession.getInstance().logout();
        // LOGIN_TYPE, not loginMode, decides the layout of the login page opened directly, so it
        // is set before launch.
        AppCredentials.LOGIN_TYPE = "mobile";
        Activity login = host.launch(MemberLoginActivity.class, new Intent());
        type(login, R.id.et_mobile, "5550001");
        click(login, R.id.btn_send_code);
        host.settle();
        type(login, R.id.et_sms_code, smsCode("5550001"));
        click(login, R.id.btn_login);
        host.settle();
        assertTrue(login.isFinishing());
        // Launched without a caller, the page's RESULT_OK is read straight from its shadow.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void registerByEmailWithThePrivacyPage() throws Exception {
        MemberLoginBaseActivity screen = prompt();
        Activity login = loginPage(screen);
        click(login, R.id.btn_register);
        Activity register = host.follow(login);
        assertTrue(register instanceof MemberRegisterActivity);

        TextView agreement = register.findViewById(R.id.agreement_text);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
        Activity privacy = host.follow(register);
        assertTrue(privacy instanceof MemberPrivacyActivity);
        host.settle();
        WebView page = findWebView(privacy.getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL the WebView was told to load is fetched directly from the stub server to check
        // that it really serves the policy text.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Privacy policy"));
        }

        type(register, R.id.name_edit, "Cy");
        type(register, R.id.email_edit, "cy@example.org");
        type(register, R.id.password_edit, "secret");
        // The agree box toggles on each click; this click leaves it unagreed, as the note says,
        // and the second click below sets it again before the accepted submit.
        click(register, R.id.agree_check);                   // not agreed: nothing is sent
        click(register, R.id.submit_button);
        host.settle();
        assertFalse(register.isFinishing());
        click(register, R.id.agree_check);
        click(register, R.id.submit_button);
        host.settle();
        assertTrue(register.isFinishing());
        // Results travel back one step at a time: register closes the login page, then the login
        // page's result reaches the prompting screen.
        host.deliverResult(register, login, register.getIntent());
        assertTrue(login.isFinishing());
        host.deliverResult(login, screen, login.getIntent());
        assertTrue(MemberSession.getInstance().isLoggedIn());
        // The name typed on the register page is the one the server stored.
        assertEquals("Cy", stored("cy@example.org").getJSONObject("meminfo").getString("name"));
    }

    private static WebView findWebView(View view) {
        // Searches the privacy page's view tree for its WebView, whose id the test does not use.
        return (WebView) Host.find(view, v -> v instanceof WebView);
    }

    @Test
    public void registerByMobile() throws Exception {
        // In mobile mode the register page asks for a mobile and an SMS code instead of an email
        // and a password.
        AppCredentials.registerType = "mobile";
        Activity register = host.launch(MemberRegisterActivity.class, new Intent());
        type(register, R.id.name_edit, "Di");
        type(register, R.id.mobile_edit, "5550002");
        click(register, R.id.send_code_button);
        host.settle();
        type(register, R.id.sms_code_edit, smsCode("5550002"));
        click(register, R.id.submit_button);
        host.settle();
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The server keys a mobile-registered member by the number itself.
        assertEquals("Di", stored("5550002").getJSONObject("meminfo").getString("name"));
    }

    @Test
    public void forgotPassword() throws Exception {
        member("ann@example.org", "Ann");
        Activity login = loginPage(prompt());
        // The unknown address is typed on the login page, and the forgot page's first submit is
        // made without typing, so the "unknown member" error depends on that address reaching the
        // forgot page.
        type(login, R.id.et_email, "nobody@example.org");
        click(login, R.id.btn_forgot_password);
        Activity forgot = host.follow(login);
        assertTrue(forgot instanceof MemberForgotPwdActivity);
        click(forgot, R.id.btn_submit);
        host.settle();
        assertTrue(Host.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("unknown member"));
        type(forgot, R.id.et_account, "ann@example.org");
        click(forgot, R.id.btn_submit);
        host.settle();
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.tv_succeed).getVisibility());
        // Only the lookup for the known member is counted, giving 1; the failed lookup was for
        // another account.
        assertEquals(1, stored("ann@example.org").getInt("pwdLookups"));
        // After a successful lookup the same submit button closes the page.
        click(forgot, R.id.btn_submit);
        assertTrue(forgot.isFinishing());
    }

    /**
     * Walks the tree depth-first and adds EditTexts in layout order, so the first entry is the
     * topmost field; the list passed in is filled and returned.
     */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                fields(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void profileRenamesChangesAvatarAndPasswordShowsStorageAndSignsOut() throws Exception {
        member("ann@example.org", "Ann");
        loggedInAs("ann@example.org");
        Activity profile = host.launch(MemberProfileActivity.class, new Intent());
        host.save(profile);
        // A newly registered member is expected to show "0.0B/1.0G" in this view; the whole screen
        // text is the failure message.
        assertTrue(shown(profile), ((TextView) profile.findViewById(R.c.aJ)).getText().toString().contains("0.0B/1.0G"));

        click(profile, R.c.ac);
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename dialog's field is taken as the first EditText in its window.
        fields(rename.getWindow().getDecorView(), new ArrayList<>()).get(0).setText("Annie");
        click(rename, OK);
        host.settle();
        assertEquals("Annie", ((TextView) profile.findViewById(R.c.aH)).getText().toString());
        // The new name appears on the profile and is stored on the server.
        assertEquals("Annie", stored("ann@example.org").getJSONObject("meminfo").getString("name"));

        // new avatar: the gallery hands back a picture, the crop page writes its output
        click(profile, R.c.S);
        // The first item of the choice dialog makes the profile start the gallery for a result,
        // which the next line collects.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // A real 8x8 JPEG is written to the cache so the profile receives a readable file as the
        // gallery's pick.
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Handing back the pick makes the profile start a crop intent whose EXTRA_OUTPUT says
        // where the cropped picture should be written.
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the crop output itself, copying the picked file to that path, before
        // reporting the crop as done.
        java.nio.file.Files.copy(picked.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
        host.settle();
        String photo = stored("ann@example.org").getJSONObject("meminfo").getString("photo");
        // The uploaded picture is stored as a photo URL on the local stub server, and the session
        // is updated to the same URL.
        assertTrue(photo, photo.startsWith("http://127.0.0.1:" + Host.serverPort + "/photo/"));
        assertEquals(photo, MemberSession.getInstance().getMemInfoValue("photo"));

        click(profile, R.c.ad);
        Dialog password = ShadowDialog.getLatestDialog();
        type(password, R.c.B, "secret");
        type(password, R.c.A, "better");
        type(password, R.c.x, "bettor");
        click(password, OK);
        // A confirmation that differs ("bettor" against "better") is rejected in the dialog
        // itself, without a settle, by showing the mismatch string.
        assertEquals(profile.getString(R.string.wf_member_pwd_mismatch), ((TextView) password.findViewById(R.c.aB)).getText().toString());
        type(password, R.c.x, "better");
        click(password, OK);
        host.settle();
        // With matching values the request is sent and the dialog closes.
        assertFalse(password.isShowing());
        assertFalse(MemberApi.login("ann@example.org", "better").isSuccess());

        click(profile, R.c.m);
        host.settle();
        // The last click finishes the profile, ends the session and clears the server's loggedIn
        // flag to 0.
        assertTrue(profile.isFinishing());
        assertFalse(MemberSession.getInstance().isLoggedIn());
        assertEquals(0, stored("ann@example.org").getInt("loggedIn"));
    }

    @Test
    public void buyingSpaceEndsUnpaid() throws Exception {
        // Defines the columns of the wonderfie getStorageItems table on the server, then adds one
        // row: item GB5 at 1.99 USD for 5 GB, default quantity 1.
        Host.admin("/admin/dict", "plugin", "wonderfie", "cacheType", "getStorageItems", "columns",
                "[[\"ItemCode\",\"ItemCode\",\"text\"],[\"Currency\",\"Currency\",\"text\"],[\"Price\",\"Price\",\"text\"],"
                + "[\"GB\",\"GB\",\"text\"],[\"UM\",\"UM\",\"text\"],[\"DefaultQty\",\"DefaultQty\",\"text\"]]");
        Host.admin("/admin/rows", "plugin", "wonderfie", "cacheType", "getStorageItems", "key", "1",
                "data", "[\"GB5\",\"USD\",\"1.99\",\"5\",\"GB\",\"1\"]");
        member("ann@example.org", "Ann");
        loggedInAs("ann@example.org");
        Activity profile = host.launch(MemberProfileActivity.class, new Intent());
        click(profile, R.c.ag);
        Activity pay = host.follow(profile);
        assertTrue(pay instanceof WFPaymentActivity);
        ListView items = pay.findViewById(com.galnovio.wonderfiepayment.R.id.payment_list);
        // The payment list shows exactly the one row set up above.
        assertEquals(1, items.getAdapter().getCount());
        host.save(pay);
        shadowOf(items).performItemClick(0);
        click(pay, com.galnovio.wonderfiepayment.R.id.payment_buy);
        host.settle();
        // Buying ends with the unpaid toast, and the payment page stays open.
        assertEquals(pay.getString(com.galnovio.wonderfiepayment.R.string.wf_payment_unpaid), ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        String orders = Host.admin("/admin/pay");
        // The server still records an order for GB5, with status UNPAID.
        assertTrue(orders, orders.contains("\"Status\":\"UNPAID\"") && orders.contains("\"ItemCode\":\"GB5\""));
        // Storage is not raised by an unpaid order and stays at 1.0 GB.
        assertEquals(1.0, stored("ann@example.org").getJSONObject("StorageInfo").getDouble("StorageGb"), 0);
    }

    @Test
    public void followersAndFollowingListsFollowAndUnfollow() throws Exception {
        String bo = nbr(member("bo@example.org", "Bo"));
        JSONObject cy = member("cy@example.org", "Cy");
        // Cy follows Bo, set up on the server with Cy's logininfo, so Bo's follower list holds one
        // row.
        Host.admin("/api.php", "Fun", "follow", "op", "addFollow", "UserNbr", bo, "logininfo", cy.getString("logininfo"));
        member("ann@example.org", "Ann");
        User user = new User();
        user.setUserId(bo);
        // The follower page takes the user whose followers it lists as the "user" extra; here that
        // is Bo.
        MemberLoginBaseActivity followers = (MemberLoginBaseActivity) host.launch(UserFollowerActivity.class, new Intent().putExtra("user", user));
        host.settle();
        ListView list = followers.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The row view is built once and reused for every click below, so each follow_button press
        // acts on the same row, Cy.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cy", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
        // Following while logged out opens the login prompt instead of sending a request.
        row.findViewById(R.id.follow_button).performClick();        // logged out: the login prompt
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        loggedInAs("ann@example.org");
        row.findViewById(R.id.follow_button).performClick();
        host.settle();
        // Once logged in as Ann, the same button follows Cy, seen both by FollowApi and by the
        // server's follow list for Ann's logininfo.
        assertTrue(new FollowApi().isFollowed(nbr(cy)));
        assertTrue(Host.admin("/api.php", "Fun", "follow", "op", "myFollowList", "logininfo",
                MemberSession.getInstance().getLoginInfo()).contains("\"UserNbr\":\"" + nbr(cy) + "\""));
        Activity following = host.launch(UserFollowingActivity.class, new Intent().putExtra("user", User.getCurrentUser()));
        host.settle();
        // Ann's following page, opened for the current user, now lists the one member she follows.
        assertEquals(1, ((ListView) following.findViewById(android.R.id.list)).getAdapter().getCount());

        // Pressing the button again unfollows Cy.
        row.findViewById(R.id.follow_button).performClick();
        host.settle();
        assertFalse(new FollowApi().isFollowed(nbr(cy)));
    }

    @Test
    public void thirdPartyLoginRegistersTypeAndId() throws Exception {
        // Test identities stand in for the QQ and Google+ sign-ins, which then report these ids
        // and profiles.
        Tencent.setTestIdentity("Q1", new JSONObject().put("nickname", "Quinn").put("gender", "\u5973"));
        Plus.setTestIdentity("G1", "Gee", "gee@example.org");
        MemberLoginBaseActivity screen = prompt();
        Activity login = loginPage(screen);
        click(login, R.id.btn_googleplus);
        // The Google+ path waits for a permission answer before the login page finishes.
        host.answerPermissions(login);
        assertTrue(login.isFinishing());
        host.deliverResult(login, screen, login.getIntent());
        assertTrue(MemberSession.getInstance().isLoggedIn());
        assertEquals(MemberSession.TYPE_GOOGLEPLUS, MemberSession.getInstance().getLoginType());
        // A third-party login registers the member under type and id, here "googleplus#G1", with
        // the name from the identity.
        assertEquals("Gee", stored("googleplus#G1").getJSONObject("meminfo").getString("name"));

        MemberSession.getInstance().logout();
        screen = prompt();                                  // the last login is offered first
        // The prompt now leads with the previous login type, so "other login" swaps it to the
        // usual prompt whose login button loginPage clicks.
        click(ShadowDialog.getLatestDialog(), R.id.btn_other_login);
        login = loginPage(screen);
        click(login, R.id.btn_qq);
        // The QQ path finishes without a permission step.
        host.settle();
        assertTrue(login.isFinishing());
        assertEquals(MemberSession.TYPE_QQ, MemberSession.getInstance().getLoginType());
        assertEquals("Quinn", stored("qq#Q1").getJSONObject("meminfo").getString("name"));
    }

    @Test
    public void shareDialogOffersTheTargetsAndHandsOn() throws Exception {
        MemberLoginBaseActivity screen = (MemberLoginBaseActivity) host.launch(MemberProfileActivity.class, new Intent());
        // Builds the share dialog for a book with a title, a description, a picture URL, an empty
        // field, the book's URL and a cache path, all pointing at the local server.
        ShareDialog.createBookShare(screen, "Trip", "Our trip", "http://127.0.0.1:18480/b.jpg", "",
                "http://127.0.0.1:18480/book/1", screen.getCacheDir().getPath()).show();
        Dialog share = ShadowDialog.getLatestDialog();
        ListView targets = share.findViewById(R.id.share_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            // Each share target is a map whose "name" entry is its label, so targets are found by
            // their label string rather than by position.
            names.add(String.valueOf(((java.util.Map<?, ?>) targets.getAdapter().getItem(i)).get("name")));
        }
        targets.performItemClick(null, names.indexOf(screen.getString(R.string.wf_member_share_qq)), 0);
        assertEquals(screen.getString(R.string.wf_member_cancelled), ShadowToast.getTextOfLatestToast());   // QQ: no app to share with

        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        // Registering a WhatsApp activity with a SEND text/plain filter lets the package manager
        // resolve the share intent.
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(whatsApp, send);
        targets.performItemClick(null, names.indexOf(screen.getString(R.string.wf_member_share_whatsapp)), 0);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the description, two spaces, then the book URL: "Our trip" followed
        // by "  " and the URL.
        assertEquals("Our trip  http://127.0.0.1:18480/book/1", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Picking a target that has an app closes the dialog.
        assertFalse(share.isShowing());
    }

    @Test
    public void aLoginWithoutMobileInMobileModeAsksToBindOne() throws Exception {
        AppCredentials.loginMode = "mobile";
        Plus.setTestIdentity("G2", "Gus", "gus@example.org");
        MemberLoginBaseActivity screen = prompt();
        // The Google+ icon on the mobile-mode prompt signs in straight from the dialog;
        // permissions are answered on the prompting screen.
        click(ShadowDialog.getLatestDialog(), R.id.iv_googleplus);
        host.answerPermissions(screen);
        // The login succeeds first, and because this account has no mobile the bind dialog
        // follows.
        assertTrue(MemberSession.getInstance().isLoggedIn());
        Dialog bind = ShadowDialog.getLatestDialog();
        assertNotNull(bind.findViewById(R.id.mobile_input));
        type(bind, R.id.mobile_input, "5550003");
        click(bind, R.id.send_code);
        host.settle();
        type(bind, R.id.code_input, smsCode("5550003"));
        click(bind, R.id.bind);
        host.settle();
        assertFalse(bind.isShowing());
        assertEquals("5550003", stored("googleplus#G2").getJSONObject("meminfo").getString("BindMobile"));
        // The bound number is stored on the server and the session reports a bound mobile.
        assertTrue(MemberSession.getInstance().hasBindMobile());
    }

    @Test
    public void sessionBroadcastsRunsTriggersAndIsKickedOutBy999() throws Exception {
        String bo = nbr(member("bo@example.org", "Bo"));
        JSONObject ann = member("ann@example.org", "Ann");
        // Ann follows Bo on the server before logging in, so the follow only shows on the client
        // once the login trigger has synced.
        Host.admin("/api.php", "Fun", "follow", "op", "addFollow", "UserNbr", bo, "logininfo", ann.getString("logininfo"));
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.galnovio.wonderfie.action.login");
        filter.addAction("com.galnovio.wonderfie.action.logout");
        // The receiver records each login and logout broadcast in arrival order.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        loggedInAs("ann@example.org");
        host.settle();
        assertTrue("the member trigger synced the follows", new FollowApi().isFollowed(bo));

        Activity profile = host.launch(MemberProfileActivity.class, new Intent());
        Host.admin("/admin/session", "member", nbr(ann));                // logged in elsewhere
        click(profile, R.c.ac);
        Dialog rename = ShadowDialog.getLatestDialog();
        fields(rename.getWindow().getDecorView(), new ArrayList<>()).get(0).setText("Anna");
        // With the session replaced on the server, the rename request fails, which ends the local
        // session and shows a dialog.
        click(rename, OK);
        host.settle();
        assertFalse(MemberSession.getInstance().isLoggedIn());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Exactly one login and then one logout broadcast were heard, in that order.
        assertEquals(List.of("com.galnovio.wonderfie.action.login", "com.galnovio.wonderfie.action.logout"), heard);
    }
}
