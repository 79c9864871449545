/*
 * Wraps a Facebook SDK session to log in, log out and open a session with publish permissions, and
 * reports the signed-in user through a LoginListener. The constructor restores a cached session
 * when none is active. It then starts a SessionTracker bound to the application instance. If the
 * tracker already holds an open session, it fires an asynchronous "me" request, and that request's
 * result lands in user and goes to the listener. login builds a fresh active session when the
 * tracked one is missing or closed and hands it to openSession, which chooses a fragment or
 * activity for the OpenRequest and applies AuthRequestConfig. login and logout each log an SDK
 * event carrying a logging_in flag.
 */
package com.galnovio.wonderfie.member.social2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import android.support.v4.app.Fragment;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionAuthorizationType;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FacebookSessionManager
{
    public static interface LoginListener{
        void onUserFetched(GraphUser user);
    };
    
    /**
     * Only read by login, where it goes to Session.Builder.setApplicationId; this class never
     * assigns it, so it stays null.
     */
    private String appId = null;
    private Context context;
    /**
     * When non-null, openSession builds its OpenRequest from this fragment in preference to the
     * context.
     */
    private Fragment fragment;
    /**
     * The last user returned by the "me" request, or null when the tracker had no open session at
     * construction.
     */
    private GraphUser user = null;
    /**
     * The session the last "me" request was issued for; it is compared by identity so that the
     * same session is not fetched twice.
     */
    private Session activeSession = null;
    
    private SessionTracker sessionTracker;
    /**
     * Set to true in the constructor and never changed here, so the user fetch always runs once
     * tracking starts.
     */
    private boolean tracking;
    
    private LoginListener loginListener;
    /**
     * Starts as PUBLISH with an empty permission list; openSession rewrites the permissions before
     * each open.
     */
    private AuthRequestConfig authConfig = new AuthRequestConfig();
    /**
     * The same event name is logged by both login and logout; only the logging_in value differs.
     */
    private String eventName = "fb_login_view_usage";
    
    public FacebookSessionManager(Context context){
        this.context = context;
        tracking = true;
        
        // Restores a session from the token cache so that the tracker below can find it already
        // open; this is skipped when a session is already active or no application id is found for
        // the context.
        if(context != null){
            Session currentSession = Session.getActiveSession();
            if(currentSession == null && Utility.getMetadataApplicationId(context) != null){
                Session.openActiveSessionFromCache(context);
            }
        }
        
        // The tracker is tied to the application instance, not to the passed context, and its
        // callback only logs state changes.
        sessionTracker = new SessionTracker(WFApp.getInstance(), new SessionStatusCallback(), null, false);
        
        if(sessionTracker != null && !sessionTracker.isTracking()){
            sessionTracker.startTracking();
            
            if(tracking){
                Session session = sessionTracker.getOpenSession();
                if(session != null){
                    // The request runs asynchronously and reads loginListener only when it
                    // completes, so a listener set right after construction still receives the
                    // user.
                    if(session != activeSession){
                        final Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser u, Response response) {
                                user = u;
                                if(loginListener != null){
                                    loginListener.onUserFetched(user);
                                }
                            }
                        });
                        Request.executeBatchAsync(new Request[]{req});
                        // Recorded as soon as the request is issued, before any reply arrives.
                        activeSession = session;
                    }
                }else{
                    // This runs synchronously inside the constructor, before any listener can have
                    // been set, so nobody is notified here.
                    user = null;
                    if(loginListener != null){
                        loginListener.onUserFetched(user);
                    }
                }
            }
        }
    }
    
    /**
     * Owners call this when they are torn down; FacebookSharer.onDestroy does this.
     */
    public final void stopTracking(){
        if(sessionTracker != null){
            sessionTracker.stopTracking();
        }
    }
    
    /**
     * Only an open session is closed and has its token cleared. The event logs logging_in 0 when
     * such a session existed and 1 when there was none.
     */
    public final void logout(){
        Session session = sessionTracker.getOpenSession();
        if(session != null){
            session.closeAndClearTokenInformation();
        }
        
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle bundle = new Bundle();
        bundle.putInt("logging_in", session != null ? 0 : 1);
        logger.logSdkEvent(eventName, null, bundle);
    }
    
    /**
     * Does nothing when no fragment is set and the context is not an Activity. Since this class
     * only ever sets authType to PUBLISH, the openForPublish branch is the one taken.
     */
    public final void openSession(Session session){
        Session.OpenRequest openRequest = null;
        
        if(fragment != null){
            openRequest = new Session.OpenRequest(fragment);
        }else if(context instanceof Activity){
            openRequest = new Session.OpenRequest((Activity)context);
        }
        
        if(openRequest != null){
            // The five names replace the config permissions only when setPublishPermissions
            // accepts them; otherwise the earlier list, initially empty, is used.
            authConfig.setPublishPermissions(Arrays.asList(
                    "publish_video", "manage_pages", "publish_pages",
                    "publish_to_groups", "groups_access_member_info"), session);
            openRequest.setDefaultAudience(authConfig.audience);
            openRequest.setPermissions(authConfig.permissions);
            openRequest.setLoginBehavior(authConfig.loginBehavior);
            
            if(SessionAuthorizationType.PUBLISH.equals(authConfig.authType)){
                session.openForPublish(openRequest);
            }else{
                session.openForRead(openRequest);
            }
        }
    }
    
    /**
     * With an already open tracked session, nothing is opened and only the event is logged, with
     * logging_in 0. Otherwise an unclosed tracked session is reused, or a new one is built and
     * made active, and it is opened if it is not yet opened.
     */
    public final void login(){
        Session openSession = sessionTracker.getOpenSession();
        AppLog.info(getClass(), "openSession:" + openSession);
        
        if(openSession == null){
            Session session = sessionTracker.getSession();
            if(session == null || session.getState().isClosed()){
                // Drops the tracker's reference to the missing or closed session before a new one
                // becomes the active session.
                sessionTracker.setSession(null);
                
                Session.Builder builder = new Session.Builder(context);
                builder.setApplicationId(appId);
                session = builder.build();
                Session.setActiveSession(session);
            }
            
            if(!session.isOpened()){
                openSession(session);
            }
        }
        
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle bundle = new Bundle();
        bundle.putInt("logging_in", openSession != null ? 0 : 1);
        logger.logSdkEvent(eventName, null, bundle);
    }
    
    public final void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }
    
    /**
     * Only logs each state change; SessionStatusCallback triggers no action.
     */
    private final class SessionStatusCallback implements Session.StatusCallback
    {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            AppLog.info(getClass(), "SessionStatusCallback:" + state);
        }
    };
    
    /**
     * Holds the audience, permissions, authorization type and login behaviour that openSession
     * copies into each OpenRequest; the defaults are FRIENDS, an empty list, PUBLISH and SSO with
     * fallback.
     */
    static final class AuthRequestConfig {
        private SessionDefaultAudience audience = SessionDefaultAudience.FRIENDS;
        private List<String> permissions = Collections.emptyList();
        private SessionAuthorizationType authType = SessionAuthorizationType.PUBLISH;
        private SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
        
        /**
         * Throws on a null or empty list because authType is PUBLISH. Example: openSession passes
         * five names; with an open session that holds all five, they are stored, but if that
         * session lacks any of them the previous list stays.
         */
        public final void setPublishPermissions(List<String> permissions, Session currentSession) {
            if (SessionAuthorizationType.READ.equals(this.authType)) {
                throw new UnsupportedOperationException(
                            "Cannot call setPublishPermissions after setReadPermissions has been called.");
            } else if (SessionAuthorizationType.PUBLISH.equals(this.authType) && Utility.isNullOrEmpty(permissions)) {
                throw new IllegalArgumentException("Permissions for publish actions cannot be null or empty.");
            }

            // Permissions are only applied if the open session does not lack any of them
            final boolean newPermissionsRequested = currentSession == null || !currentSession.isOpened()
                        || Utility.isSubset(permissions, currentSession.getPermissions());
            if (newPermissionsRequested) {
                this.permissions = permissions;
                this.authType = SessionAuthorizationType.PUBLISH;
            }
        }
    }
}
