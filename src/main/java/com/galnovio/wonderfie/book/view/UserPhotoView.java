/*
 * Shows a user's photo in a rounded image view and opens a profile screen when tapped. setUser
 * stores the user and picks the image source. The signed-in member's own photo is loaded through
 * MemberUtils, another user's photo URL goes to a shared image loader, and a null user or empty
 * URL falls back to the default drawable. onClick reads the same stored user to choose between the
 * member's own profile and another user's profile, which receives the user as a parcelable extra.
 */
package com.galnovio.wonderfie.book.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.book.gui.UserProfileActivity;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiebook.R;

/**
 * 用户头像的圆角显示控件
 */
public class UserPhotoView extends MyImageView implements View.OnClickListener {
    /**
     * Static and shared by every instance, and created by the first constructed view. It takes
     * defaultPhoto as its placeholder, so the constructor must load defaultPhoto first.
     */
    private static ImageLoaderWrapper imageLoader;
    private static Drawable defaultPhoto;
    private Context context;
    private User user;

    public UserPhotoView(Context context) {
        this(context, null);
    }

    public UserPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setCornerRadius(CommonUtils.dpToPx(context, 100.0F));
        if (defaultPhoto == null){
            defaultPhoto = context.getResources().getDrawable(R.drawable.basic_ic_user_default_photo);
        }
        if (imageLoader == null){
            imageLoader = new ImageLoaderWrapper(FileStorage.getUserDirPath(), defaultPhoto);
        }
        setOnClickListener(this);
    }

    public final void setUser(User user){
        setUser(user,null);
    }

    public final void setUser(User user, MessageHandler handler){
        this.user = user;
        String userNbr = MemberSession.getInstance().getUserNbr();
        // The own-photo branch depends on the user id matching the session's user number; a
        // non-null user must carry a non-null id, since equals is called on it.
        if (user != null && user.getUserId().equals(userNbr)){
            MemberUtils.loadPhoto(this);
        }else {
            // A null user becomes an empty URL so that it falls through to the default-photo
            // branch below.
            String url = user != null ? user.getPhoto() : "";
            if (imageLoader != null && !TextUtils.isEmpty(url)) {
                imageLoader.displayWithCallbacks(url, this, handler, null);
            }else {
                setImageDrawable(defaultPhoto);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // 点击用户加载用户信息页面
        if (user == null){
            return;
        }
        ActivityStack stack = ActivityStack.getInstance();
        BaseActivity activity  = stack.getTopActivity();
        if (activity == null){
            return;
        }
        String userNbr = MemberSession.getInstance().getUserNbr();
        if (user.getUserId().equals(userNbr)){
            // The member's own profile needs no extras, so no launch request is passed.
            activity.startWithOptionsClass(null, MemberProfileActivity.class);

        }else {
            Bundle extras = new Bundle();
            extras.putParcelable("user",user);
            LaunchRequest request = new LaunchRequest();
            request.setExtras(extras);
            activity.startWithOptionsClass(request, UserProfileActivity.class);
        }
    }
}
