/*
 * Base fragment that builds its view from one of two layout templates plus an optional content
 * layout, and sets up a title bar from overridable hooks. A TitleBar can temporarily replace the
 * standard title buttons: showTitleBar swaps the two button areas, and hideTitleBar swaps them
 * back and calls the bar's onBack. onCreate gathers account and subclass broadcast actions into
 * one filter and registers a single receiver on the host activity; onDestroy unregisters it.
 * openPage and the event-report methods cast the host activity to BaseActivity, so this fragment
 * must live inside one.
 */
package com.galnovio.wonderfie.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebasic.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseFragment extends Fragment {

    /**
     * Secondary title bar. The constructor calls buildButtons and then lays the collected buttons
     * into the fragment's R.b.k LinearLayout, so it may only be constructed after onCreateView,
     * when getView() is non-null. Because buildButtons runs from the superclass constructor, a
     * subclass's own field initializers have not run yet when it is called. Clicks reach
     * onButtonClick with the TitleButton id.
     */
    public abstract class TitleBar {

        /**
         * Filled lazily by addTitleButton and read only once, by the constructor, so buttons added
         * after construction are never shown.
         */
        private List<TitleButton> buttons;

        public TitleBar() {
            buildButtons();
            LinearLayout buttonLayout = (LinearLayout) getView().findViewById(R.b.k);
            fillTitleButtons(buttons, buttonLayout, new MessageHandler() {
                @Override
                public void handle(Message message) {
                    // arg1 carries the id of the clicked TitleButton, as set in fillTitleButtons.
                    onButtonClick(message.arg1);
                }
            });
        }

        public abstract void buildButtons();

        public abstract void onBack();

        public abstract void onButtonClick(int buttonId);

        /**
         * Meant to be called from buildButtons; the list is created on the first add.
         */
        public final void addTitleButton(TitleButton button) {
            if (buttons == null) {
                buttons = new ArrayList<TitleButton>();
            }
            buttons.add(button);
        }

        // The following are title bar methods.

        public final void setTitle(String title) {
            ((TextView) getView().findViewById(R.b.B)).setText(title);
        }

        /**
         * Clicking this same R.b.A view hides the bar again, because showTitleBar installs that
         * listener on it.
         */
        public final void setRightIcon(int resId) {
            ((ImageView) getView().findViewById(R.b.A)).setImageResource(resId);
        }
    }

    private BroadcastReceiver loginReceiver;

    private MessageHandler showCallback;
    private MessageHandler hideCallback;

    private List<TitleButton> titleButtons;

    /**
     * The bar currently shown, or null; hideTitleBar uses it to call onBack exactly once per show.
     */
    private TitleBar topBar;

    private boolean titleBarShown = false;

    public final boolean isTitleBarShown() {
        return titleBarShown;
    }

    /**
     * Makes R.b.j visible and hides R.b.o, which holds the standard buttons from onCreateView. The
     * TitleBar is usually built before this call, so its buttons are already in R.b.k. The show
     * callback receives a null Message.
     */
    public final void showTitleBar(TitleBar titleBar) {
        getView().findViewById(R.b.j).setVisibility(View.VISIBLE);
        getView().findViewById(R.b.o).setVisibility(View.GONE);
        getView().findViewById(R.b.A).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTitleBar();
            }
        });
        topBar = titleBar;
        titleBarShown = true;
        if (showCallback != null) {
            showCallback.handle(null);
        }
    }

    /**
     * Reverses showTitleBar. Clearing R.b.k lets the next TitleBar fill the container from scratch
     * instead of adding to old buttons. topBar is set to null after onBack, so a second hide does
     * not call onBack again.
     */
    public void hideTitleBar() {
        ((LinearLayout) getView().findViewById(R.b.j)).setVisibility(View.GONE);
        ((LinearLayout) getView().findViewById(R.b.k)).removeAllViews();
        getView().findViewById(R.b.o).setVisibility(View.VISIBLE);
        if (topBar != null) {
            topBar.onBack();
            topBar = null;
        }
        titleBarShown = false;
        if (hideCallback != null) {
            hideCallback.handle(null);
        }
    }

    /**
     * Either handler may be null. Both are called with a null Message, so handlers must not read
     * it.
     */
    public void setCallbacks(MessageHandler showHandler, MessageHandler hideHandler) {
        this.showCallback = showHandler;
        this.hideCallback = hideHandler;
    }

    public final TitleBar getTitleBar() {
        return topBar;
    }

    public final void openPage(LaunchRequest request, Class<?> page) {
        openPage(request, page.getName());
    }

    /**
     * Does nothing if the fragment is detached. A request code other than -1 starts the page for a
     * result through this fragment, so the result returns to its onActivityResult. Otherwise, or
     * with a null request, the host BaseActivity starts the page through startWithOptions. A null
     * request is passed on as null.
     */
    public final void openPage(LaunchRequest request, String page) {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(getActivity(), page);
        if (request != null) {
            Bundle bundle = request.getExtras();
            if (bundle != null) intent.putExtras(bundle);
            int requestCode = request.getRequestCode();
            if (requestCode != -1) {
                startActivityForResult(intent, requestCode);
            } else {
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).startWithOptions(request, intent);
                }
            }
        } else {
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).startWithOptions(request, intent);
            }
        }
    }

    /**
     * initState runs first so subclass state is ready before wantsAccountEvents and
     * registerActions are asked what to listen for. The receiver is created and registered only
     * when the filter has at least one action and an activity is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();

        IntentFilter filter = new IntentFilter();
        if (wantsAccountEvents()) {
            addAction("com.galnovio.wonderfie.action.login", filter);
            addAction("com.galnovio.wonderfie.action.logout", filter);
        }
        registerActions(filter);
        Iterator<String> iterator = filter.actionsIterator();
        if (iterator != null && iterator.hasNext() && getActivity() != null) {
            FragmentActivity activity = getActivity();
            if (loginReceiver == null) {
                loginReceiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // Login and logout go to their own hooks; every other action in the filter
                        // goes to onActionReceived.
                        if ("com.galnovio.wonderfie.action.login".equals(action)) {
                            onLogin();
                        } else if ("com.galnovio.wonderfie.action.logout".equals(action)) {
                            onLogout();
                        } else {
                            onActionReceived(context, intent);
                        }
                    }
                };
            }
            // The receiver is registered on the activity, so onDestroy() must unregister it from
            // that same activity. Not exported, so only the app's own broadcasts (sendAppBroadcast)
            // reach it; before Android 13 there is no such flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(loginReceiver, filter);
            }
        }
    }

    /**
     * Skips null or empty actions, so subclasses can pass optional action names without checking
     * them first.
     */
    protected static void addAction(String action, IntentFilter filter) {
        if (!TextUtils.isEmpty(action)) {
            filter.addAction(action);
        }
    }

    protected final TextView getTitleView() {
        return (TextView) getView().findViewById(R.b.E);
    }

    /**
     * The receiver is unregistered only while an activity is still attached, because it was
     * registered on that activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loginReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(loginReceiver);
        }
    }

    /**
     * The template R.c.e is used when hasCustomTitleBar is true, and R.c.d otherwise. The content
     * layout is inflated into the template as its last child, and a content id of -1 adds none.
     * The title area is set up only when one of the two title hooks returns true.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int templateId = R.c.d;
        if (hasCustomTitleBar()) {
            templateId = R.c.e;
        }
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(templateId, container, false);
        int contentLayoutId = getContentLayoutId();
        if (contentLayoutId != -1) {
            LayoutInflater.from(getActivity()).inflate(contentLayoutId, layout, true);
        }
        // Standard title buttons come from titleButtons, so subclasses must call addTitleButton
        // before onCreateView, for example in initState.
        if (hasCustomTitleBar() || hasTitleBar()) {
            RelativeLayout titleLayout = (RelativeLayout) layout.findViewById(R.b.x);
            if (hasCustomTitleBar()) {
                LinearLayout titleClick = (LinearLayout) titleLayout.findViewById(R.b.m);
                if (titleClick != null) {
                    titleClick.setOnClickListener(getTitleClickListener());
                }
            }
            titleLayout.setVisibility(View.VISIBLE);
            ImageView leftButton = (ImageView) layout.findViewById(R.b.C);
            // With no left icon, both R.b.C and R.b.a are hidden. Otherwise a left icon id of -1
            // keeps the template's image, and a null listener falls back to finishing the
            // activity.
            if (!hasLeftIcon()) {
                leftButton.setVisibility(View.GONE);
                layout.findViewById(R.b.a).setVisibility(View.GONE);
            } else {
                int resId = getLeftIconResId();
                if (resId != -1) {
                    leftButton.setImageResource(resId);
                }
                View.OnClickListener listener = getLeftIconListener();
                if (listener == null) {
                    listener = new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            getActivity().finish();
                        }
                    };
                }
                leftButton.setOnClickListener(listener);
            }
            String title = getTitle();
            // An empty title keeps whatever text the template already has.
            if (!TextUtils.isEmpty(title)) {
                TextView titleView = (TextView) layout.findViewById(R.b.E);
                titleView.setText(title);
            }
            LinearLayout buttonLayout = (LinearLayout) layout.findViewById(R.b.o);
            fillTitleButtons(titleButtons, buttonLayout, new MessageHandler() {
                @Override
                public void handle(Message message) {
                    onTitleButtonClick(message.arg1);
                }
            });
        }
        return layout;
    }

    /**
     * A null or empty list adds nothing. A separator goes before every button except the first, so
     * three buttons give five children: button, separator, button, separator, button. Each
     * separator is 2dp by 24dp. A positive iconRes wins over text, so every button needs an
     * iconRes above zero or non-empty text. Each view takes the button id and has 10dp padding on
     * left and right. A click sends a new Message whose arg1 is that id.
     */
    private void fillTitleButtons(List<TitleButton> buttons, LinearLayout buttonLayout, final MessageHandler handler) {
        if (buttons != null) {
            int count = buttons.size();
            if (count == 0) {
                return;
            }
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final int padding = CommonUtils.dpToPx(getActivity(), 10.0F);
            for (int i = 0; i < count; i++) {
                final TitleButton titleButton = buttons.get(i);
                if (i != 0) {
                    View view = new View(getActivity());
                    int width = CommonUtils.dpToPx(getActivity(), 2.0F);
                    int height = CommonUtils.dpToPx(getActivity(), 24.0F);
                    view.setBackgroundResource(R.drawable.basic_ic_title_line);
                    buttonLayout.addView(view, width, height);
                }
                View titleView = null;
                String text = titleButton.text;
                if (titleButton.iconRes > 0) {
                    titleView = new ImageView(getActivity());
                    titleView.setBackgroundResource(R.drawable.basic_title_btn_bg);
                    ((ImageView) titleView).setImageResource(titleButton.iconRes);
                } else if (!TextUtils.isEmpty(text)) {
                    titleView = new TextView(getActivity());
                    TextView textView = (TextView) titleView;
                    textView.setTextColor(Color.WHITE);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(14.0F);
                    titleView.setBackgroundResource(R.drawable.basic_title_btn_bg);
                    ((TextView) titleView).setText(text);
                }
                titleView.setId(titleButton.id);
                titleView.setPadding(padding, 0, padding, 0);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            Message message = new Message();
                            message.arg1 = titleButton.id;
                            handler.handle(message);
                        }
                    }
                });
                buttonLayout.addView(titleView, params);
            }
        }
    }

    /**
     * Requires the host activity to be a BaseActivity.
     */
    public final void reportResourceEvent(int eventResId) {
        ((BaseActivity) getActivity()).reportResourceEvent(eventResId);
    }

    //额外的参数
    public final void reportResourceEventWithExtra(int eventResId, String extra) {
        ((BaseActivity) getActivity()).reportResourceEventWithExtra(eventResId, extra);
    }

    /**
     * -1 means no content layout is inflated into the template.
     */
    protected int getContentLayoutId() {
        return -1;
    }

    protected boolean hasTitleBar() {
        return false;
    }

    protected boolean hasCustomTitleBar() {
        return  false;
    }

    protected boolean hasLeftIcon() {
        return false;
    }

    protected int getLeftIconResId() {
        return -1;
    }

    protected View.OnClickListener getLeftIconListener() {
        return null;
    }

    protected View.OnClickListener getTitleClickListener() {
        return null;
    }

    protected String getTitle() {
        return "";
    }

    /**
     * Default is false; subclasses override this to report that they can go back.
     */
    public boolean canGoBack(){
        return false;
    }

    /**
     * Feeds the standard title buttons that onCreateView lays out once. Buttons added after that
     * are not shown.
     */
    protected final void addTitleButton(TitleButton button) {
        if (titleButtons == null) {
            titleButtons = new ArrayList<TitleButton>();
        }
        titleButtons.add(button);
    }

    /**
     * Called at the start of onCreate, before the broadcast filter is built.
     */
    protected void initState() {
        // do nothing
    }

    /**
     * When true, the login and logout actions are added to the filter, which makes onLogin and
     * onLogout reachable.
     */
    protected boolean wantsAccountEvents() {
        return false;
    }

    protected void onTitleButtonClick(int buttonId) {
        // do nothing
    }


    /**
     * Any action added here is enough to cause the receiver to be registered.
     */
    protected void registerActions(IntentFilter intentFilter) {
        // do nothing
    }

    /**
     * Receives every filtered action except login and logout. A receiver registered without a
     * Handler runs on the main thread.
     */
    protected void onActionReceived(Context context, Intent i) {
        // do nothing
    }

    public void onLogin() {
        // do nothing
    }

    public void onLogout() {
        // do nothing
    }
}
