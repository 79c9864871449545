/*
 * Drives the social book screens under Robolectric against a stub server started for each test.
 * Each test seeds the server through Host.admin calls: members, a public album in an explore
 * category, likes, comments, follows and pushes. It may then log the app's own member in and
 * launch or follow into a screen. Because those screens load asynchronously, a test waits with
 * until before asserting on visible text, grid cell counts or the server's answers. Setup resets
 * the database helper's and member session's singletons by reflection and reports each launched
 * screen as the foreground task, which the app's workers check.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.book.gui.BookAbuseActivity;
import com.galnovio.wonderfie.book.gui.BookCommentActivity;
import com.galnovio.wonderfie.book.gui.BookTagActivity;
import com.galnovio.wonderfie.book.gui.BookTagSelectActivity;
import android.widget.ListPopupWindow;
import org.robolectric.shadows.ShadowDialog;
import com.galnovio.wonderfie.book.gui.BookExplore2Activity;
import com.galnovio.wonderfie.book.gui.BookExploreDetailActivity;
import com.galnovio.wonderfie.book.gui.BookLikeListActivity;
import com.galnovio.wonderfie.book.gui.BookMsgListActivity;
import com.galnovio.wonderfie.book.gui.UserAlbumActivity;
import com.galnovio.wonderfie.book.gui.UserBookLikeListActivity;
import com.galnovio.wonderfie.book.gui.UserProfileActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiebook.R;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import com.galnovio.wonderfie.apn.ApnDelegate;
import java.util.HashMap;
import java.util.List;
import android.content.Context;
import android.view.View;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import java.util.Collections;
import org.robolectric.RuntimeEnvironment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;

import com.galnovio.wonderfie.cache.CachedRequest;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.TableDictStore;

import java.lang.reflect.Field;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/**
 * Books, the social side: explore, likes, user pages, messages, abuse reports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExploreTest {
    /**
     * JUnit builds a new instance of the class for each test method, so each test gets its own
     * Host.
     */
    private final Host host = new Host();
    /**
     * Started in serverAndStorage and stopped in stopServer, so each test talks to a freshly
     * started server.
     */
    private Server server;

    @Before
    public void serverAndStorage() throws Exception {
        server = Host.startServer();
        // Clears the private database field on the helper's singleton by reflection, so no value
        // set during an earlier test in the same JVM stays in it.
        Field database = DatabaseHelper.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(DatabaseHelper.getInstance(), null);
        // The session's instance field is static, so set is called with a null receiver; this
        // drops any session, logged in or not, that an earlier test left behind.
        Field session = MemberSession.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A bare Activity is reported as the running task before any screen exists, so workers
        // started during setup already see an app in the foreground.
        inForeground(Robolectric.buildActivity(Activity.class).get());
        TableDictStore.getInstance().syncTables(AssetReader.readAsset("db.json"));
        new CachedRequest().requestInform();
    }

    /** A member registered on the server; its logininfo for the test's own calls. */
    private static String member(String userid, String name) throws Exception {
        // The register answer is ignored and only the login answer is parsed. Calling this again
        // for a userid that already exists, as userPageFollowsAndListsAlbumsAndLikes does, still
        // yields a logininfo when the login succeeds. getString throws a JSONException when the
        // answer has no logininfo.
        Host.admin("/api.php", "Fun", "mem", "op", "register", "userid", userid, "passwd", "secret", "name", name);
        return new JSONObject(Host.admin("/api.php", "Fun", "mem", "op", "login", "userid", userid, "passwd", "secret"))
                .getString("logininfo");
    }

    private static String userNbr(String userid) throws Exception {
        // UserNbr is the member number that follow, push and the user screens take, as opposed to
        // the userid used to log in.
        return new JSONObject(Host.admin("/admin/member", "userid", userid)).getJSONObject("meminfo").getString("UserNbr");
    }

    /** A public one-page album uploaded by that member (as another phone would); its nbr. */
    private static String publicAlbum(String logininfo, String name) throws Exception {
        // The add call declares the one page (p1.png with a size) in img_req before any bytes
        // exist. The upload below then sends the picture under that same file name.
        String nbr = new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "add", "logininfo", logininfo, "name", name,
                "public_yn", "1", "img_req", "[{\"fname\":\"p1.png\",\"fsize\":\"1000\"}]")).getString("nbr");
        // the page: a blue picture, its bytes one char each as the server takes a file
        java.awt.image.BufferedImage page = new java.awt.image.BufferedImage(120, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = page.createGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 120, 160);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(page, "png", png);
        // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so the PNG's bytes
        // pass through a String field unchanged.
        Host.admin("/api.php", "Fun", "album", "op", "upload", "logininfo", logininfo, "nbr", nbr,
                "Upload", new String(png.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1), "Upload.filename", "p1.png");
        return nbr;
    }

    /** The app's member logs in. */
    private void login(String userid) throws Exception {
        // Uses the same fixed password "secret" that member registers with, so only members made
        // through member can log in here.
        MemberApi.login(userid, "secret");
        MemberSession.getInstance().login();
        host.settle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void until(java.util.function.BooleanSupplier condition) {
        // Checks first and settles only while the condition is false, at most 10 times. It returns
        // silently when the condition never holds, so each call is followed by an assertion that
        // reports the failure.
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            host.settle();
        }
    }

    private static View firstOf(View view, Class<?> type) {
        // Only the view's own visibility is checked, not its parents'. The first match in
        // Host.find's order wins.
        return Host.find(view, v -> type.isInstance(v) && v.getVisibility() == View.VISIBLE);
    }

    /** An admin answer inside a wait: the text, empty on failure. */
    private static String ask(String path, String... fields) {
        try {
            // Any failure turns into an empty string, so a poll inside until reads it as not yet
            // and keeps waiting instead of throwing.
            return Host.admin(path, fields);
        } catch (Exception e) {
            return "";
        }
    }

    /** The albums a grid shows on the screen: its cells laid out and shown, without the footer's. */
    private static int count(GridView grid) {
        int shown = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only children that are shown and laid out with a nonzero height count, so cells not
            // yet measured are ignored.
            shown += grid.getChildAt(i).isShown() && grid.getChildAt(i).getHeight() > 0 ? 1 : 0;
        }
        // Capped by the original adapter's size because the grid's children can include cells
        // beyond the albums. Example: three children shown with one album in the adapter gives 1.
        // The cast fails for any grid that is not a GridViewWithHeaderAndFooter.
        return Math.min(shown, ((GridViewWithHeaderAndFooter) grid).getOriginalAdapter().getCount());
    }

    /** The screen is the top of the task for the whole app too (the app's workers ask). */
    private static void inForeground(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The one task reported has this activity as both its top and its base, and setTasks
        // replaces whatever list was reported before.
        task.topActivity = activity.getComponentName();
        task.baseActivity = activity.getComponentName();
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    private static String text(Activity activity) {
        return Host.visibleText(activity.getWindow().getDecorView());
    }

    private static User user(String nbr) {
        User user = new User();
        // Only the id is set, to a member number, which is all the user extra carries in
        // userAlbumScreenListsTheAlbums.
        user.setUserId(nbr);
        return user;
    }

    /** Ann's public album, put into the explore category "Travel" by the server's editors; its nbr. */
    private static String annsAlbumInTravel() throws Exception {
        String nbr = publicAlbum(member("ann@example.org", "Ann"), "Seaside");
        // The category number 1 is given its name first, and the album is then put under that same
        // number.
        Host.admin("/admin/explore", "ExpNbr", "1", "ExpName", "Travel");
        Host.admin("/admin/explore", "ExpNbr", "1", "AlbumNbr", nbr);
        return nbr;
    }

    /** Explore: the category tab lists the album; a tap opens it in the explore reader. */
    private Activity openFromExplore() throws Exception {
        Activity explore = host.launch(BookExplore2Activity.class, new Intent());
        inForeground(explore);
        host.settle();
        host.save(explore);
        // The Travel tab must be visible before the grid is searched, so the first visible
        // GridView found belongs to the loaded explore screen.
        assertTrue(text(explore), text(explore).contains("Travel"));
        final GridView grid = (GridView) firstOf(explore.getWindow().getDecorView(), GridView.class);
        // The adapter null check comes first because count dereferences the original adapter.
        until(() -> ((GridViewWithHeaderAndFooter) grid).getOriginalAdapter() != null && count(grid) > 0);
        // Exactly one cell is expected because each test seeds only the one album into the
        // category.
        assertEquals(1, count(grid));
        // Position 0 and id 0 select the first album cell, which is the only one the grid shows.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity detail = host.follow(explore);
        assertTrue(String.valueOf(detail), detail instanceof BookExploreDetailActivity);
        host.settle();
        host.save(detail);
        return detail;
    }

    @Test
    public void exploreCategoryListsTheAlbumAndOpensIt() throws Exception {
        annsAlbumInTravel();
        Activity detail = openFromExplore();
        assertTrue(text(detail), text(detail).contains("Seaside"));
    }

    @Test
    public void likeAndUnlikeInTheExploreReader() throws Exception {
        String nbr = annsAlbumInTravel();
        member("bo@example.org", "Bo");
        login("bo@example.org");
        Activity detail = openFromExplore();
        // The test treats this view's text as the like count: it must read 1 after the first click
        // and 0 after the second.
        final TextView likes = (TextView) detail.findViewById(R.c.bR);
        // The same view is clicked twice: the first click is expected to add the like and the
        // second to remove it.
        detail.findViewById(R.c.ac).performClick();
        until(() -> "1".equals(likes.getText().toString()));
        assertEquals("1", likes.getText().toString());
        // getCounter is asked for this one album number, so Rows holds a single row and index 0 is
        // this album.
        JSONObject counter = new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "getCounter", "nbrs", nbr));
        assertEquals(1, counter.getJSONArray("Rows").getJSONObject(0).getInt("LikeCnt"));
        host.save(detail);
        detail.findViewById(R.c.ac).performClick();
        until(() -> "0".equals(likes.getText().toString()));
        assertEquals("0", likes.getText().toString());
        counter = new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "getCounter", "nbrs", nbr));
        assertEquals(0, counter.getJSONArray("Rows").getJSONObject(0).getInt("LikeCnt"));
    }

    @Test
    public void myLikesListShowsTheLikedAlbum() throws Exception {
        String nbr = annsAlbumInTravel();
        String bo = member("bo@example.org", "Bo");
        // The like is placed on the server before the app logs in, so the list can only show it by
        // loading it from the server.
        Host.admin("/api.php", "Fun", "album", "op", "addLike", "logininfo", bo, "AlbumNbr", nbr);
        login("bo@example.org");
        Activity likes = host.launch(BookLikeListActivity.class, new Intent());
        inForeground(likes);
        final GridView grid = (GridView) likes.findViewById(R.id.bookLikeGridView);
        until(() -> ((GridViewWithHeaderAndFooter) grid).getOriginalAdapter() != null && count(grid) > 0);
        host.save(likes);
        assertEquals(1, count(grid));
    }

    @Test
    public void userPageFollowsAndListsAlbumsAndLikes() throws Exception {
        String nbr = annsAlbumInTravel();
        String ann = userNbr("ann@example.org");
        String cy = member("cy@example.org", "Cy");
        // The owner likes her own album so that her profile's like counter reads 1. member is
        // called again here only to get her logininfo.
        Host.admin("/api.php", "Fun", "album", "op", "addLike", "logininfo", member("ann@example.org", "Ann"), "AlbumNbr", nbr);
        member("bo@example.org", "Bo");
        login("bo@example.org");
        // the owner's photo in the explore reader opens her page
        Activity detail = openFromExplore();
        // Clicking this view in the reader is expected to open the owner's page, as the comment
        // above says.
        detail.findViewById(R.c.at).performClick();
        Activity page = host.follow(detail);
        assertTrue(String.valueOf(page), page instanceof UserProfileActivity);
        inForeground(page);
        host.settle();
        // the user's albums below the profile
        final GridView albums = (GridView) page.findViewById(R.c.F);
        until(() -> ((GridViewWithHeaderAndFooter) albums).getOriginalAdapter() != null && count(albums) > 0);
        assertEquals(1, count(albums));
        assertTrue(text(page), text(page).contains("Ann"));
        // her counters, each labelled, from what the server holds: 1 like, following 0, followers 0, 1 album
        until(() -> text(page).contains("1\nLikes\n0\nFollowing\n0\nFollowers\n1\nAlbums"));
        assertTrue(text(page), text(page).contains("1\nLikes\n0\nFollowing\n0\nFollowers\n1\nAlbums"));
        // follow
        page.findViewById(R.c.bM).performClick();
        // The follow list is fetched with the app's own logininfo, and the match requires her
        // UserNbr as a quoted JSON field. It uses ask because a failed request mid-wait must not
        // end the test.
        until(() -> ask("/api.php", "Fun", "follow", "op", "myFollowList", "logininfo", MemberSession.getInstance().getLoginInfo()).contains("\"UserNbr\":\"" + ann + "\""));
        host.save(page);
        assertTrue(Host.admin("/api.php", "Fun", "follow", "op", "myFollowList", "logininfo", MemberSession.getInstance().getLoginInfo()).contains(ann));
        // her likes
        page.findViewById(R.c.av).performClick();
        Activity liked = host.follow(page);
        assertTrue(String.valueOf(liked), liked instanceof UserBookLikeListActivity);
        final GridView grid = (GridView) liked.findViewById(R.c.F);
        until(() -> ((GridViewWithHeaderAndFooter) grid).getOriginalAdapter() != null && count(grid) > 0);
        host.save(liked);
        assertEquals(1, count(grid));
    }

    @Test
    public void userAlbumScreenListsTheAlbums() throws Exception {
        annsAlbumInTravel();
        // The screen gets only a User whose id is the owner's member number, and nobody is logged
        // in.
        Activity albums = host.launch(UserAlbumActivity.class, new Intent().putExtra("user", user(userNbr("ann@example.org"))));
        inForeground(albums);
        final GridView grid = (GridView) albums.findViewById(R.c.F);
        until(() -> ((GridViewWithHeaderAndFooter) grid).getOriginalAdapter() != null && count(grid) > 0);
        host.save(albums);
        assertEquals(1, count(grid));
    }

    @Test
    public void followedMembersAlbumsInExplore() throws Exception {
        annsAlbumInTravel();
        String bo = member("bo@example.org", "Bo");
        // The follow is made on the server before the app logs in, so the Following tab has to
        // load it.
        Host.admin("/api.php", "Fun", "follow", "op", "addFollow", "logininfo", bo, "UserNbr", userNbr("ann@example.org"));
        login("bo@example.org");
        Activity explore = host.launch(BookExplore2Activity.class, new Intent());
        inForeground(explore);
        host.settle();
        host.save(explore);
        // the first tab: the albums of the members followed
        assertTrue(text(explore), text(explore).contains("Following"));
        final GridView grid = (GridView) explore.findViewById(R.id.bookShelfGridView);
        until(() -> ((GridViewWithHeaderAndFooter) grid).getOriginalAdapter() != null && count(grid) > 0);
        host.save(explore);
        assertEquals(1, count(grid));
    }

    @Test
    public void messagesListLikesAndCommentsOnMyAlbum() throws Exception {
        String nbr = annsAlbumInTravel();
        String bo = member("bo@example.org", "Bo");
        Host.admin("/api.php", "Fun", "album", "op", "addLike", "logininfo", bo, "AlbumNbr", nbr);
        Host.admin("/api.php", "Fun", "album", "op", "addComment", "logininfo", bo, "AlbumNbr", nbr, "Comment", "Nice sea");
        login("ann@example.org");
        Activity msgs = host.launch(BookMsgListActivity.class, new Intent());
        inForeground(msgs);
        final ListView list = (ListView) msgs.findViewById(R.c.be);
        // At least two rows are expected: one for the like and one for the comment that the second
        // member left.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        host.save(msgs);
        assertTrue(text(msgs), text(msgs).contains("Nice sea"));
    }

    @Test
    public void commentAndShareInTheExploreReader() throws Exception {
        String nbr = annsAlbumInTravel();
        member("bo@example.org", "Bo");
        login("bo@example.org");
        Activity detail = openFromExplore();
        detail.findViewById(R.id.btn_share).performClick();
        host.settle();
        // The share click must show a dialog, which is dismissed before the comment view is
        // clicked.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        detail.findViewById(R.c.aG).performClick();
        final Activity comments = host.follow(detail);
        assertTrue(String.valueOf(comments), comments instanceof BookCommentActivity);
        inForeground(comments);
        ((EditText) comments.findViewById(R.id.comment_input)).setText("Lovely sea");
        comments.findViewById(R.id.send_button).performClick();
        // Waits on the visible text of the comment list itself rather than the whole window, so
        // the typed input box does not satisfy the check.
        until(() -> Host.visibleText(comments.findViewById(R.id.list_view)).contains("Lovely sea"));
        host.save(comments);
        JSONObject counter = new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "getCounter", "nbrs", nbr));
        // CommentCnt is 1 only if the comment went to the server, not merely into the list.
        assertEquals(1, counter.getJSONArray("Rows").getJSONObject(0).getInt("CommentCnt"));
    }

    @Test
    public void reportAbuseFromTheExploreReader() throws Exception {
        String nbr = annsAlbumInTravel();
        member("bo@example.org", "Bo");
        login("bo@example.org");
        Activity detail = openFromExplore();
        // the reader's menu: its one item is the abuse report
        detail.findViewById(R.id.btn_more).performClick();
        // The popup is taken from the application's shadow, and item 0 is the one item that the
        // comment above names.
        ListPopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        menu.performItemClick(0);
        Activity abuse = host.follow(detail);
        assertTrue(String.valueOf(abuse), abuse instanceof BookAbuseActivity);
        inForeground(abuse);
        ((RadioButton) abuse.findViewById(R.id.rb_other)).setChecked(true);
        ((EditText) abuse.findViewById(R.id.et_reason)).setText("Not mine");
        host.save(abuse);
        // The report is submitted through the options menu item, not a button.
        shadowOf(abuse).clickMenuItem(R.id.action_submit);
        until(() -> ask("/admin/abuses").contains("Not mine"));
        // The stored report must name this album's number and carry the typed reason.
        assertTrue(Host.admin("/admin/abuses").contains("\"AlbumNbr\":\"" + nbr + "\""));
        assertTrue(Host.admin("/admin/abuses").contains("Not mine"));
        host.settle();
        // After the report is stored, the abuse screen must close itself.
        assertTrue(abuse.isFinishing());
    }

    @Test
    public void anAbuseReportWithNoReasonChosenSendsTheFirstReason() throws Exception {
        String nbr = annsAlbumInTravel();
        member("bo@example.org", "Bo");
        login("bo@example.org");
        // Opened directly with only the album number and with no radio button checked.
        Activity abuse = host.launch(BookAbuseActivity.class, new Intent().putExtra("AlbumNbr", nbr));
        inForeground(abuse);
        shadowOf(abuse).clickMenuItem(R.id.action_submit);
        // The first reason's label is read from the screen, so the test does not fix its wording.
        String first = ((RadioButton) abuse.findViewById(R.id.rb_reason_1)).getText().toString();
        until(() -> ask("/admin/abuses").contains(first));
        assertTrue(Host.admin("/admin/abuses").contains(first));
    }

    @Test
    public void aPushedAlbumMessageOpensTheMessages() throws Exception {
        String nbr = annsAlbumInTravel();
        String bo = member("bo@example.org", "Bo");
        Host.admin("/api.php", "Fun", "album", "op", "addComment", "logininfo", bo, "AlbumNbr", nbr, "Comment", "Nice sea");
        login("ann@example.org");
        // A push of type wfAlbum is queued on the server for the owner's member number, and its
        // alert text becomes the notification's text.
        Host.admin("/admin/push", "T", "wfAlbum", "alert", "Bo commented on Seaside", "member", userNbr("ann@example.org"));
        // the app's push check, as its worker runs it
        ApnDelegate.getInstance().CallBack_getMsg(new HashMap<String, Object>(), new HashMap<String, Object>());
        host.settle();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Exactly one notification is expected, so a duplicate from the push check fails the test.
        assertEquals(1, shown.size());
        assertEquals("Bo commented on Seaside", shadowOf(shown.get(0)).getContentText().toString());
        // The intent saved in the notification's PendingIntent is launched as tapping it would, so
        // the messages screen gets exactly its extras.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        final Activity msgs = host.launch(BookMsgListActivity.class, open);
        inForeground(msgs);
        until(() -> text(msgs).contains("Nice sea"));
        host.save(msgs);
        assertTrue(text(msgs), text(msgs).contains("Nice sea"));
    }

    private static View withText(View view, String text) {
        // Requires the whole text to be equal, not merely to contain the string, and the view to
        // be shown.
        return Host.find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown());
    }

    /** Tags: the picker (move to tag, the widget) makes a tag and hands it back; the tag list offers it. */
    @Test
    public void aTagIsMadeInThePickerAndListed() throws Exception {
        // A tag_seq of -1 is passed so that no tag starts out chosen.
        Activity picker = host.launch(BookTagSelectActivity.class, new Intent().putExtra("tag_seq", -1));
        inForeground(picker);
        picker.findViewById(R.id.book_tag_add).performClick();
        host.settle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) firstOf(dialog.getWindow().getDecorView(), EditText.class)).setText("Trips");
        // The OK button is found by the platform's own string for ok, so this works whatever
        // layout the dialog uses.
        withText(dialog.getWindow().getDecorView(), picker.getString(android.R.string.ok)).performClick();
        host.settle();
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Trips", picked.getStringExtra("name"));
        // A default of 0 makes a missing extra fail the check below, which requires a positive
        // number.
        int seq = picked.getIntExtra("tag_seq", 0);
        assertTrue(seq > 0);

        Activity tags = host.launch(BookTagActivity.class, new Intent().putExtra("tag_seq", seq));
        inForeground(tags);
        host.settle();
        host.save(tags);
        assertTrue(text(tags), text(tags).contains("Trips"));
        ListView list = (ListView) tags.findViewById(R.id.book_tag_list);
        // The row reads the tag's name followed by its album count in parentheses, and the new tag
        // has no albums yet.
        View row = withText(list, "Trips(0)");
        int position = list.getPositionForView(row);
        // Passes the row's real position and adapter id, so the list's click listener gets the
        // same values a tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        assertEquals(seq, shadowOf(tags).getResultIntent().getIntExtra("tag_seq", 0));
        assertEquals("Trips", shadowOf(tags).getResultIntent().getStringExtra("name"));
    }
}
