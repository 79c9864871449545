/*
 * Shares a link or a photo to Facebook and passes the logged-in user to a MessageHandler. Each
 * share records a PendingAction and goes through performWithSession, which runs the action now,
 * first asks the open session for publish_actions, or starts a login. An action left pending runs
 * later, when sessionCallback sees OPENED_TOKEN_UPDATED or the FacebookSessionManager reports a
 * user. performPendingAction uses the native share dialog when the device supports it, and
 * otherwise sends a Graph request if the active session holds publish_actions. The owning activity
 * must forward its lifecycle calls and activity results so that the UiLifecycleHelper and
 * app-event logging stay in step.
 */
package com.galnovio.wonderfie.member.social2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

import java.util.Arrays;

public final class FacebookSharer
{
	/**
	 * Static and shared by all instances: set to true when performWithSession falls back to a
	 * login, and reset by login().
	 */
	public static boolean loginRequested = false;
	/**
	 * Static and shared by all instances: holds the last user any sharer's manager reported,
	 * including null.
	 */
	public static GraphUser currentUser;
	private static enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}
    /**
     * Only one action is held at a time; a new share overwrites an earlier one that has not yet
     * run.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    
    /**
     * The key under which onSaveInstanceState writes the name of pendingAction.
     */
    private final String pendingActionKey = "com.galnovio.wonderfie:PendingAction";
    private Activity m_activity;
    private UiLifecycleHelper lifecycleHelper;
    private GraphUser user;
    private boolean canShareLink; // 分享直接post link到Facebook
    /**
     * Like canShareLink, this is computed once in the constructor; it gates sharePhoto and chooses
     * between the dialog and the upload request.
     */
    private boolean canSharePhotos;
    private Bitmap photo; // share photo
    private Bundle feedBundle; // share feed
    private FacebookSessionManager sessionManager;
    private MessageHandler resultHandler;
    
    public FacebookSharer(Activity activity, Bundle savedInstanceState){
        this.m_activity = activity;
        // lifecycleHelper routes session state changes to sessionCallback and must receive
        // onCreate with the saved state before any other lifecycle call.
        lifecycleHelper = new UiLifecycleHelper(m_activity, sessionCallback);
        lifecycleHelper.onCreate(savedInstanceState);
        
        canShareLink = FacebookDialog.canPresentShareDialog(m_activity, 
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
        canSharePhotos = FacebookDialog.canPresentShareDialog(m_activity,
                FacebookDialog.ShareDialogFeature.PHOTOS);
        // The manager's constructor may restore a cached session and start an asynchronous user
        // fetch, whose result reaches the listener registered next.
        sessionManager = new FacebookSessionManager(m_activity);
        sessionManager.setLoginListener(new FacebookSessionManager.LoginListener() {
			@Override
			public final void onUserFetched(GraphUser user) {
			    AppLog.info(getClass(), "m_activity:" + FacebookSharer.this.m_activity);
                AppLog.info(getClass(), "user:" + user);
                FacebookSharer.this.user = user;
                currentUser = user;
                
                // The result handler only sees non-null users, with the GraphUser placed in
                // msg.obj.
                if(user != null && resultHandler != null){
                    Message msg = new Message();
                    msg.obj = user;
                    resultHandler.handle(msg);
                }
                
                // Every user report, including a null one, retries the pending action.
                performPendingAction();
			}
		});
    }
    
    /**
     * 设置登录结果Handler，user为登录Facebook账号成功之后，返回的Facebook用户资料。
     * @param resultHandler
     */
    public final void setResultHandler(MessageHandler resultHandler){
    	this.resultHandler = resultHandler;
    }
    
    /**
     * Example: POST_PHOTO with no photo dialog support and no publish_actions is reset to NONE,
     * then put back as POST_PHOTO to wait for the next session update; only the else branches
     * leave anything pending.
     */
    private void performPendingAction(){
        PendingAction action = pendingAction;
        // Reset the pending action before acting on it
        pendingAction = PendingAction.NONE;
        
        switch(action){
            case POST_PHOTO:
                if(canSharePhotos){
                    FacebookDialog dialog = new FacebookDialog.PhotoShareDialogBuilder(m_activity)
                        .addPhotos(Arrays.asList(photo)).build();
                    // Tracking the pending call lets onActivityResult route the dialog's result to
                    // dialogCallback.
                    lifecycleHelper.trackPendingDialogCall(dialog.present());
                }else if(hasPublishPermission()){
                    // The progress indicator is dismissed in the callback whatever the response
                    // is, success or error.
                    WFApp.getInstance().showProgress(m_activity, "", false);
                    Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), photo, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            WFApp.getInstance().dismissProgress();
                        }
                    });
                    request.executeAsync();
                }else{
                    pendingAction = PendingAction.POST_PHOTO;
                }
                break;
            case POST_STATUS_UPDATE:
                AppLog.info(getClass(), "m_feedBundle:" + feedBundle);
                if(canShareLink){
                    // The dialog reads only "link" from feedBundle, while the fallback sends the
                    // whole bundle as POST parameters to me/feed.
                    FacebookDialog dialog = new FacebookDialog.ShareDialogBuilder(m_activity)
                        .setLink(feedBundle.getString("link")).build();
                    lifecycleHelper.trackPendingDialogCall(dialog.present());
                }else if(hasPublishPermission()){
                    WFApp.getInstance().showProgress(m_activity, "", false);
                    Request request = new Request(Session.getActiveSession(), "me/feed", feedBundle, 
                            com.facebook.HttpMethod.POST, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            WFApp.getInstance().dismissProgress();
                        }
                    });
                    request.executeAsync();
                }else{
                    pendingAction = PendingAction.POST_STATUS_UPDATE;
                }
                
                break;
        }
    }
    
    /**
     * Logging out first means the manager's login does not reuse a session that is currently open.
     */
    public final void login(){
    	loginRequested = false;
    	logout();
    	if(sessionManager != null){
    		sessionManager.login();
    	}
    }
    
    public final void logout(){
    	if (sessionManager != null) {
			sessionManager.logout();
		}
    }
    
    /**
     * Any cancelled result shows the network-error toast, including a cancelled share dialog;
     * dialogCallback ignores both outcomes.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data){
        lifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
        if(resultCode == Activity.RESULT_CANCELED){
        	Toast.makeText(m_activity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Pauses the helper and deactivates app events before destroying the helper, then stops the
     * manager's tracker.
     */
    public final void onDestroy(){
        lifecycleHelper.onPause();
        AppEventsLogger.deactivateApp(m_activity);
        lifecycleHelper.onDestroy();
        if(sessionManager != null){
        	sessionManager.stopTracking();
        }
    }
    
    public final void onPause(){
        lifecycleHelper.onPause();
        AppEventsLogger.deactivateApp(m_activity);
    }

    public final void onResume(){
        lifecycleHelper.onResume();
        AppEventsLogger.activateApp(m_activity);
    }
    
    public final void onSaveInstanceState(Bundle outState){
        lifecycleHelper.onSaveInstanceState(outState);
        // Stores the enum name, for example "POST_PHOTO", alongside the helper's own state.
        outState.putString(pendingActionKey, pendingAction.name());
    }
    
    /**
     * Checks only for publish_actions on the active session; returns false when there is no active
     * session.
     */
    private static boolean hasPublishPermission(){
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains("publish_actions");
    }
    
    /**
     * Session state call back
     */
    private Session.StatusCallback sessionCallback = new Session.StatusCallback(){
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            AppLog.info(FacebookSessionManager.class, state.toString());
            // Only OPENED_TOKEN_UPDATED, which follows a granted permission request, runs the
            // action; other states leave it pending.
            if(pendingAction != PendingAction.NONE && state == SessionState.OPENED_TOKEN_UPDATED){
                performPendingAction();
            }
        }
    };
    
    /**
     * Dialog call back
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback(){
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
        }
        
        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
        }
    };
    
    /**
     * Without link dialog support this only shows the error dialog and stores nothing; a null
     * bundle is ignored silently. canShareLink, which is true on this path, is passed as
     * allowNoSession.
     */
    public final void shareFeed(Bundle feedBundle){
    	if (!canShareLink) {
			this.showShareError();
		}else{
		    if(feedBundle == null){
		        return;
		    }
		    this.feedBundle = feedBundle;
		    performWithSession(PendingAction.POST_STATUS_UPDATE, canShareLink);
		}
    }
    
    /**
     * Mirrors shareFeed: without photo dialog support it shows an error, a null photo is ignored,
     * and canSharePhotos, true here, becomes allowNoSession.
     */
    public final void sharePhoto(Bitmap photo){
    	if (!canSharePhotos) {
    		this.showShareError();
		}else{
		    if(photo == null){
		        return;
		    }
		    this.photo = photo;
		    performWithSession(PendingAction.POST_PHOTO, canSharePhotos);
		}
    }
    
    private void showShareError(){
    	ConfirmDialog confirmDialog = new ConfirmDialog(m_activity);
        confirmDialog.setMessageRes(R.string.wf_member_share_fb_error);
        confirmDialog.addConfirmButton(android.R.string.ok, null);
        confirmDialog.show();
    }
    
    /**
     * Trace: an active session holding publish_actions is opened if needed, otherwise the action
     * runs at once. An open session without that permission keeps the action pending and requests
     * the permission. With no session, or one neither open nor permitted, allowNoSession decides
     * between running now and starting a login.
     */
    private void performWithSession(PendingAction action, boolean allowNoSession){
        Session session = Session.getActiveSession();
        AppLog.info(getClass(), "session:" + session);
        AppLog.info(getClass(), "allowNoSession:" + allowNoSession);
        if(session != null){
            pendingAction = action;
            
            if(hasPublishPermission()){
                if(!session.isOpened()){
                    AppLog.info(getClass(), "openSession");
                    sessionManager.openSession(session);
                }else{
                    performPendingAction();
                }
                return;
            }
            if(session.isOpened()){
                AppLog.info(getClass(), "session.isOpened");
                // Returns with the action still pending; sessionCallback posts it once the
                // permission is granted.
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(m_activity, "publish_actions"));
                return;
            }
        }
        // No usable session: either act right away or start a login
        if(allowNoSession){
            pendingAction = action;
            performPendingAction();
        }else{
            loginRequested = true;
            if (sessionManager != null) {
            	sessionManager.login();
			}
        }
    }
}
