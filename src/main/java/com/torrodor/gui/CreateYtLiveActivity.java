/*
 * Drives a three-panel setup screen for a YouTube live broadcast inside the preview container
 * inherited from the base activity. updateStatus reads the state field, inflates the matching
 * panel once, wires its buttons and shows it through showView, which hides whichever panel was
 * visible before. Login, account switching and the panel buttons move between panels by setting
 * state and calling updateStatus again. The account name, display name and photo URL are kept in a
 * private preferences file, so a returning user starts at the account info panel. startBroadcast
 * builds an OAuth credential and runs CreateBroadcastTask, which fills the shared LiveActionYt
 * with chat id, ingest URL, event and stream ids before finishWithResult hands it back to the
 * caller.
 */
package com.torrodor.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.c_2;
import com.google.android.gms.plus.model.people.Person;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.torrodor.live.LiveActionYt;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.social2.GooglePlusSession;
import com.galnovio.wonderfie.member.social2.ThirdPartyLogin;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.ImagePicker;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.Arrays;

public class CreateYtLiveActivity extends CreateLiveBaseActivity {
    /**
     * OAuth scopes passed to GoogleAccountCredential in startBroadcast; they are read only when
     * the credential is first created, so later changes here need a fresh credential.
     */
    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/youtube",
            "https://www.googleapis.com/auth/youtube.force-ssl"};

    /**
     * Created on the first updateStatus call and shared by every panel and by the background task;
     * it collects privacy index, title, account and the ids returned by the API, and is finally
     * put into the result intent.
     */
    LiveActionYt liveAction;
    /**
     * Panel the next updateStatus call builds and shows; always one of the three STATE constants
     * below.
     */
    short state = STATE_INITIAL;
    private static final short STATE_INITIAL = 0;
    private static final short STATE_INFO = 1;
    private static final short STATE_SETTINGS = 2;
    /**
     * Panel currently visible; it differs from state only between an assignment to state and the
     * next showView call, which uses it to find the panel to hide.
     */
    private short shownState = STATE_INITIAL;

    /**
     * Built on the first startBroadcast and reused by later attempts, with the selected account
     * name reset on each call.
     */
    private GoogleAccountCredential credential;
    private String accountName;
    private String displayName;
    private String photoUrl;
    private View settingsView;
    private View accountView;
    private View liveInfoView;
    private TextView nameText;
    private MyImageView photoView;
    private View privateOption;
    private View publicOption;
    private View unlistedOption;
    EditText titleInput;
    private GooglePlusSession googlePlusClient;

    public CreateYtLiveActivity() {
        super();
        googlePlusClient = new GooglePlusSession();
    }

    @Override
    protected final void updateStatus() {
        // The handler is attached before any panel is built, so messages from liveAction reach the
        // activity from the first call on.
        if (liveAction == null) {
            liveAction = new LiveActionYt();
            liveAction.setHandler(handler);
        }

        switch (state) {
            case STATE_INITIAL: {
                // The three keys read here are written by saveGoogleAccount and removed by the
                // info panel's second button; the file name and keys must stay the same in all
                // three places.
                SharedPreferences settings = WFApp.getInstance().getSharedPreferences("GwLiveGooglePlusAccount", MODE_PRIVATE);
                accountName = settings.getString("accountName", null);
                displayName = settings.getString("name", null);
                photoUrl = settings.getString("photo", null);
                // A saved account skips the login panel and re-enters this method in the account
                // info state. That nested call already shows its panel, so this one returns at once.
                if (!TextUtils.isEmpty(accountName)) {
                    state = STATE_INFO;
                    updateStatus();
                    return;
                }

                if (accountView == null) {
                    // Each panel is inflated once and kept in its field; later visits only change
                    // visibility, so listeners are attached only on this first pass.
                    accountView = LayoutInflater.from(this).inflate(R.d.P, previewContainer, false);
                    previewContainer.addView(accountView);

                    accountView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    });
                    accountView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When Google Plus is available and no member session is logged in,
                            // the third-party login result is built first; otherwise the Google
                            // account is stored straight away, which also moves to the settings
                            // panel.
                            googlePlusClient.login(CreateYtLiveActivity.this, new MessageHandler() {
                                @Override
                                public final void handle(Message message) {
                                    if (MemberUtils.isGooglePlusAvailable()
                                            && !MemberSession.getInstance().isLoggedIn()) {
                                        WFApp.getInstance().showProgress(CreateYtLiveActivity.this, null);
                                        // buildGooglePlusResult runs off the main thread; its
                                        // result comes back through handler.post so that
                                        // dismissing the progress and any view changes happen on
                                        // the UI thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                final LoadResult result = new ThirdPartyLogin(CreateYtLiveActivity.this).buildGooglePlusResult(googlePlusClient);

                                                handler.post(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        WFApp.getInstance().dismissProgress();
                                                        if (result.isSuccess()) {
                                                            showTimedMessage(result.getMessage(), 1000);
                                                        } else {
                                                            completeLogin();
                                                        }
                                                    }
                                                });
                                            }
                                        }).start();
                                    } else {
                                        saveGoogleAccount();
                                    }
                                }
                            });
                        }
                    });
                }
                showView(accountView);
                break;
            }
            case STATE_INFO: {
                if (liveInfoView == null) {
                    liveInfoView = LayoutInflater.from(this).inflate(R.d.R, previewContainer, false);
                    previewContainer.addView(liveInfoView);

                    liveInfoView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    });
                    nameText = (TextView) liveInfoView.findViewById(android.R.id.text1);
                    photoView = (MyImageView) liveInfoView.findViewById(R.c.aK);
                    // Measuring with zero specs (unspecified) gives the view's own width before
                    // layout, and half of it rounds the photo into a circle; a 96 px width gives
                    // radius 48.
                    photoView.measure(0, 0);
                    photoView.setCornerRadius(photoView.getMeasuredWidth() / 2);
                    // The first button moves on to the settings panel with the account already
                    // stored.
                    liveInfoView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            state = STATE_SETTINGS;
                            updateStatus();
                        }
                    });
                    liveInfoView.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the saved account so the initial state shows the login panel
                            // again instead of jumping to this panel.
                            WFApp.getInstance().getSharedPreferences("GwLiveGooglePlusAccount", MODE_PRIVATE).edit()
                                    .remove("accountName").remove("name").remove("photo").apply();
                            state = STATE_INITIAL;
                            updateStatus();
                        }
                    });
                }
                // Runs on every visit, not only after inflation, so name and photo follow the
                // latest values read from preferences or saved by saveGoogleAccount.
                nameText.setText(displayName);
                new ImageLoaderWrapper().display(photoUrl, photoView);
                showView(liveInfoView);
                break;
            }
            case STATE_SETTINGS: {
                if (settingsView == null) {
                    settingsView = LayoutInflater.from(this).inflate(R.d.O, previewContainer, false);
                    previewContainer.addView(settingsView);

                    // Closing from any panel ends the activity without a transition animation and
                    // without setting a result.
                    settingsView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    });
                    settingsView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startBroadcast();
                        }
                    });
                    // Each option button stores privacy index 0, 1 or 2 in liveAction and then
                    // calls startScan, which only refreshes which option view is marked selected.
                    settingsView.findViewById(R.c.bX).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            liveAction.setPrivacyIndex(0);
                            startScan();
                        }
                    });
                    settingsView.findViewById(R.c.bV).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            liveAction.setPrivacyIndex(1);
                            startScan();
                        }
                    });
                    settingsView.findViewById(R.c.G).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            liveAction.setPrivacyIndex(2);
                            startScan();
                        }
                    });
                    // These views only carry the selected marker; startScan toggles them according
                    // to the stored privacy index.
                    privateOption = settingsView.findViewById(R.c.ae);
                    publicOption = settingsView.findViewById(R.c.X);
                    unlistedOption = settingsView.findViewById(R.c.ac);
                    titleInput = (EditText) settingsView.findViewById(android.R.id.edit);
                    // Returning true consumes the done or enter action so the default editor
                    // handling does not run; the keyboard is hidden and focus cleared first.
                    titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // The key event is null for IME actions
                            if (actionId == EditorInfo.IME_ACTION_DONE
                                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    v.clearFocus();
                                }
                                return true;
                            }

                            return false;
                        }
                    });
                    titleInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Each edit copies the trimmed text into liveAction's broadcast id;
                            // startBroadcast later overwrites it with the untrimmed field text.
                            liveAction.setBroadcastId(s.toString().trim());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
                // Called on every visit so the marked option matches liveAction's privacy index,
                // which keeps its value when the user leaves and returns to this panel.
                startScan();
                showView(settingsView);
                break;
            }
        }
    }

    /**
     * Maps shownState back to its panel field; a panel not yet inflated yields null, which
     * showView skips.
     */
    private View getShownView() {
        switch (shownState) {
            case STATE_INITIAL:
                return accountView;
            case STATE_INFO:
                return liveInfoView;
            case STATE_SETTINGS:
                return settingsView;
            default:
                return null;
        }
    }

    /**
     * Shows the given panel first, then hides the old one only when state has changed; going from
     * info (1) to settings (2) hides liveInfoView and records 2 in shownState. With no change it
     * only makes the panel visible.
     */
    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        if (state != shownState) {
            View toHide = getShownView();
            if (toHide != null) {
                toHide.setVisibility(View.GONE);
            }
            shownState = state;
        }
    }

    @Override
    protected final void completeLogin() {
        // Runs the base login completion first, then stores the Google account, which switches to
        // the settings panel.
        super.completeLogin();
        saveGoogleAccount();
    }

    /**
     * Takes the signed-in account, name and photo from googlePlusClient and stores them. A later
     * updateStatus in the initial state then goes straight to the account info panel.
     */
    final void saveGoogleAccount() {
        accountName = googlePlusClient.getAccountName();
        Person currentUser = googlePlusClient.getCurrentPerson();
        displayName = currentUser.getDisplayName();
        // Starts empty and is replaced only when the person has an image, so a null URL is never
        // written to preferences.
        photoUrl = "";
        if (currentUser.getImage() != null) {
            photoUrl = currentUser.getImage().getUrl();
        }

        WFApp.getInstance().getSharedPreferences("GwLiveGooglePlusAccount", MODE_PRIVATE).edit()
                .putString("accountName", accountName)
                .putString("name", displayName)
                .putString("photo", photoUrl)
                .apply();

        // Goes straight to settings rather than the info panel, since the account was just chosen.
        state = STATE_SETTINGS;
        updateStatus();
    }

    /**
     * Clears all three option views, then marks the one for the stored privacy index: 0 private, 1
     * unlisted, 2 public. Any other index leaves none marked.
     */
    final void startScan() {
        privateOption.setSelected(false);
        publicOption.setSelected(false);
        unlistedOption.setSelected(false);

        switch (liveAction.getPrivacyIndex()) {
            case 0:
                privateOption.setSelected(true);
                break;
            case 1:
                unlistedOption.setSelected(true);
                break;
            case 2:
                publicOption.setSelected(true);
                break;
        }
    }

    final void startBroadcast() {
        // The title field is stored as liveAction's broadcast id, and the task reads that value
        // back as the broadcast and stream title.
        final String broadcastId = titleInput.getText().toString();
        // With an empty title a tip shows for 1.5 seconds, focus returns to the field and no
        // network call is made.
        if (TextUtils.isEmpty(broadcastId)) {
            showTimedMessage(getString(R.string.gw_live_yt_tip_no_title), 1500);
            titleInput.requestFocus();
            return;
        }

        liveAction.setAccountName(accountName);
        liveAction.setBroadcastId(broadcastId);
        if (credential == null) {
            credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
        }
        // Set on every call so a reused credential follows the account currently stored.
        credential.setSelectedAccountName(accountName);
        // A new task is created each time because an AsyncTask instance can run only once.
        new CreateBroadcastTask(this, credential).execute();
    }

    /**
     * Creates a YouTube live broadcast and stream and binds them together.
     */
    private final class CreateBroadcastTask extends AsyncTask<Object, Void, LiveBroadcast> {
        private YouTube youTube = null;
        /**
         * Set by createBroadcast on any failure just before it cancels; onCancelled reads it to
         * choose how to report the error.
         */
        private Exception exception = null;
        private Context context;

        CreateBroadcastTask(Context context, GoogleAccountCredential credential) {
            this.context = context;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL comes from the "Live" section of ConfigManager instead of the library
            // default; the application name comes from the application info.
            youTube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setRootUrl(ConfigManager.getInstance().getString("Live", "youtubeRootUrl"))
                    .setApplicationName(WFApp.getInstance().getApplicationInfo().name)
                    .build();
        }

        @Override
        protected final LiveBroadcast doInBackground(Object... params) {
            return createBroadcast();
        }

        @Override
        protected final void onPreExecute() {
            // Progress shows on the UI thread before the background work; onCancelled and
            // onPostExecute each dismiss it, and exactly one of them runs.
            WFApp.getInstance().showProgress(context, null, 0.0F, false, true);
        }

        @Override
        protected final void onCancelled() {
            // Because createBroadcast calls cancel(true) on failure, the framework runs this
            // instead of onPostExecute.
            WFApp.getInstance().dismissProgress();
            if (exception != null) {
                // A Play Services availability failure passes its connection status code to
                // c_2.a().a and shows the returned object.
                if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                    c_2.a().a(CreateYtLiveActivity.this,
                            ((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode()).show();
                } else if (exception instanceof UserRecoverableAuthIOException) {
                    // A recoverable auth failure launches the returned intent with request code
                    // 1001; onActivityResult retries startBroadcast when it comes back with
                    // RESULT_OK.
                    startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), 1001);
                } else if (exception instanceof GoogleJsonResponseException) {
                    GoogleJsonResponseException e = (GoogleJsonResponseException) exception;
                    String errMsg = null;
                    // Only a 403 whose message matches one of the two texts, ignoring case, gets
                    // the dialog with a help link; any other 403 falls through to the plain timed
                    // message.
                    if (e.getDetails() != null && e.getDetails().getCode() == 403) {
                        String message = ((GoogleJsonResponseException) exception).getDetails().getMessage();
                        if ("The user is not enabled for live streaming.".equalsIgnoreCase(message)) {
                            errMsg = getString(R.string.gw_live_yt_err_not_enabled);
                        } else if ("The user is blocked from live streaming.".equalsIgnoreCase(message)) {
                            errMsg = getString(R.string.gw_live_yt_err_blocked);
                        }
                    }
                    if (errMsg != null) {
                        showDialog(errMsg, getString(R.string.gw_live_yt_go_auth), new Runnable() {
                            @Override
                            public final void run() {
                                ImagePicker.openUrl(CreateYtLiveActivity.this, "https://support.google.com/youtube/answer/171664");
                            }
                        }, getString(android.R.string.cancel), new Runnable() {
                            @Override
                            public final void run() {

                            }
                        });
                    } else {
                        // Prefers the API's detail message and falls back to the exception's own
                        // message when details or their message are missing.
                        String message = e.getDetails() != null ? e.getDetails().getMessage() : null;
                        if (message == null) {
                            message = exception.getMessage();
                        }

                        showTimedMessage(message, 1500);
                    }
                } else {
                    showTimedMessage(exception.getMessage(), 1500);
                }
            }
        }

        @Override
        protected final void onPostExecute(LiveBroadcast returnedBroadcast) {
            // Runs only when no exception occurred; the returned broadcast is not read here
            // because the task already stored all ids in liveAction.
            WFApp.getInstance().dismissProgress();

            finishWithResult();
        }

        /**
         * Create a broadcast with snippet, status, and content details.
         *
         * @return The broadcast created.
         */
        private LiveBroadcast createBroadcast() {
            // Three API calls run in a fixed order: insert broadcast, insert stream, then bind,
            // which needs both ids. An exception at any step skips the rest, but values written to
            // liveAction by earlier steps stay.
            try {
                // Create a snippet with the title and a scheduled start time of now.
                LiveBroadcast broadcast = new LiveBroadcast();
                LiveBroadcastSnippet snippet = new LiveBroadcastSnippet();
                snippet.setTitle(liveAction.getBroadcastId());
                snippet.setScheduledStartTime(new DateTime(System.currentTimeMillis()));
                broadcast.setSnippet(snippet);

                LiveBroadcastStatus status = new LiveBroadcastStatus();
                // The privacy string sent to the API is derived from the stored index by
                // LiveActionYt.privacyFromIndex.
                status.setPrivacyStatus(LiveActionYt.privacyFromIndex(liveAction.getPrivacyIndex()));
                broadcast.setStatus(status);

                LiveBroadcast returnedBroadcast = youTube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast).execute();
                // The chat id is taken from the inserted broadcast's snippet, before the stream
                // exists.
                liveAction.setChatId(returnedBroadcast.getSnippet().getLiveChatId());

                // Create a snippet for the video stream.
                LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
                streamSnippet.setTitle(liveAction.getBroadcastId());

                // Create a CdnSettings object to set the stream's resolution, frame rate and ingestion type.
                CdnSettings cdnSettings = new CdnSettings();
                cdnSettings.setResolution("variable");
                cdnSettings.setFrameRate("variable");
                cdnSettings.setIngestionType("rtmp");

                // Create a LiveStream object. Set the stream's snippet and
                // content-delivery-network (CDN) settings.  Then, call the
                // LiveStream.insert method to create the video stream.
                LiveStream stream = new LiveStream();
                stream.setKind("youtube#liveStream");
                stream.setSnippet(streamSnippet);
                stream.setCdn(cdnSettings);
                LiveStream returnedStream = youTube.liveStreams().insert("snippet,cdn", stream).execute();
                // The ingest URL joins the ingestion address and stream name with a slash; an
                // address A and name S give A/S.
                liveAction.setIngestUrl(returnedStream.getCdn().getIngestionInfo().getIngestionAddress()
                        + "/" + returnedStream.getCdn().getIngestionInfo().getStreamName());

                // Bind the broadcast to the live stream.
                YouTube.LiveBroadcasts.Bind liveBroadcastBind = youTube.liveBroadcasts().bind(
                        returnedBroadcast.getId(), "id,contentDetails");
                liveBroadcastBind.setStreamId(returnedStream.getId());
                returnedBroadcast = liveBroadcastBind.execute();
                // The title field receives the watch page URL built from the broadcast id, and the
                // same id becomes the event id.
                liveAction.setTitle("https://www.youtube.com/watch?v=" + returnedBroadcast.getId());
                liveAction.setEventId(returnedBroadcast.getId());
                // The stream id is read from the bind response, so it reflects the stream actually
                // bound to the broadcast.
                liveAction.setStreamId(returnedBroadcast.getContentDetails().getBoundStreamId());

                return returnedBroadcast;

            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
                // cancel(true) makes the framework call onCancelled instead of onPostExecute; the
                // null return is never used.
                cancel(true);
                return null;
            }
        }
    }

    /**
     * Releases the camera before leaving and puts liveAction in the result under LiveActionYt's
     * canonical class name, so the caller must read it back with that same key.
     */
    public final void finishWithResult() {
        cameraView.releaseCamera();

        Intent data = new Intent();
        data.putExtra(LiveActionYt.class.getCanonicalName(), liveAction);
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the request code so the login session can continue after a permission prompt.
        googlePlusClient.onPermissionGranted(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login session sees every result first; after that, codes 1001 and 1002 with
        // RESULT_OK each retry startBroadcast.
        googlePlusClient.onActivityResult(requestCode, resultCode);

        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                startBroadcast();
            }
        }
        else if (requestCode == 1002 ) {
            if (resultCode == RESULT_OK) {
                startBroadcast();
            }
        }
    }
}
