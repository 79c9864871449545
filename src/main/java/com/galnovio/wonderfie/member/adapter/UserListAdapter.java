/*
 * Shows a list of User rows, each with an avatar, a name and a follow button, and lets the
 * logged-in member follow or unfollow users from it. The IDs the member follows are fetched once
 * in the constructor and cached in followingNbrs. getView and updateFollowButton read that set to
 * style each button, and onClick rewrites it after a follow or unfollow call made in the
 * background. Each follow button carries its row's User as its tag, which is how the shared click
 * handler knows which user it acts on. reloadFollowing swaps in a freshly fetched set.
 */
package com.galnovio.wonderfie.member.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.FollowApi;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiemember.R;

import java.lang.ref.SoftReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for user list
 */
public final class UserListAdapter extends BaseAdapter implements
		View.OnClickListener {
	private static final class ViewHolder {
		MyImageView avatar;
		TextView nameView;
		TextView followButton;
	}

	private List<User> users;
	private SoftReference<MemberLoginBaseActivity> activityRef;
	private ImageLoaderWrapper imageLoader;
	private Drawable defaultPhoto;
	private Set<String> followingNbrs;

	public UserListAdapter(MemberLoginBaseActivity activity, List<User> users) {
		activityRef = new SoftReference<MemberLoginBaseActivity>(activity);
		this.users = users;
		defaultPhoto = activity.getResources().getDrawable(
				R.drawable.basic_ic_user_default_photo);
		imageLoader = new ImageLoaderWrapper(FileStorage.getUserDirPath(),
				defaultPhoto, (byte) 0);

		FollowApi api = new FollowApi();
		followingNbrs = new LinkedHashSet<String>(api.getFollowList());
	}

	@Override
	public int getCount() {
		return users != null ? users.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return users != null ? users.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = users.get(position);
		ViewHolder holder;
		// Rows are recycled. Views are inflated, looked up and given the click listener only when
		// convertView is null; otherwise the ViewHolder stored in the tag is reused, so all row
		// data below must be set on every call.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activityRef.get()).inflate(
					R.layout.user_list_item, parent, false);
			holder.avatar = (MyImageView) convertView.findViewById(R.id.user_photo);
			holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
			holder.avatar.setCornerRadius(CommonUtils.dpToPx(activityRef.get(),
					24.0F));
			holder.followButton = (TextView) convertView
					.findViewById(R.id.follow_button);
			holder.followButton.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameView.setText(user.getUserName());
		String userNbr = MemberSession.getInstance().getUserNbr();
		// The member's own row takes its photo from MemberUtils.loadPhoto. Other rows pass a
		// non-empty photo value to the loader. With no photo, special users get the system picture
		// and everyone else gets the default picture, which is also the loader's placeholder.
		if (user.getUserId().equals(userNbr)) {
			MemberUtils.loadPhoto(holder.avatar);
		} else {
			String photo = user != null ? user.getPhoto() : "";
			if (imageLoader != null && !TextUtils.isEmpty(photo)) {
				imageLoader.displayWithCallbacks(photo, holder.avatar, null,
						null);
			} else {
				if (user.isSpecialUser()) {
					holder.avatar
							.setImageResource(R.drawable.basic_ic_user_system_photo);
				} else {
					holder.avatar.setImageDrawable(defaultPhoto);
				}
			}
		}

		// The tag must be set first, because updateFollowButton reads the user back from it.
		holder.followButton.setTag(user);
		updateFollowButton(holder.followButton);

		return convertView;
	}

	/**
	 * Styling follows the cached set, not the server. For example, with followingNbrs {"u7"}, a
	 * button tagged with user "u7" gets the "following" text, colour and background, and any other
	 * user gets the "add" ones. The button is hidden on the logged-in member's own row.
	 */
	private void updateFollowButton(TextView followbtn) {
		User user = (User) followbtn.getTag();
		if (user != null) {
			boolean bfollow = followingNbrs.contains(user.getUserId());
			if (bfollow) {
				followbtn.setText(R.string.wf_follow_ing);
				followbtn.setTextColor(activityRef.get().getResources()
						.getColor(R.color.follow_ing_text));
				followbtn.setBackgroundResource(R.drawable.user_list_btn_follow);
			} else {
				followbtn.setText(R.string.wf_follow_add);
				followbtn.setTextColor(activityRef.get().getResources()
						.getColor(R.color.follow_add_text));
				followbtn.setBackgroundResource(R.drawable.user_list_btn_not_follow);
			}
		}

		if (MemberSession.getInstance().isLoggedIn()
				&& MemberSession.getInstance().getUserNbr()
						.equals(user.getUserId())) {
			followbtn.setVisibility(View.GONE);
		} else {
			followbtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.follow_button) {
			final User user = (User) v.getTag();
			if (user == null) {
				return;
			}

			final MemberLoginBaseActivity activity = activityRef.get();
			final TextView textView = (TextView) v;
			if (activity == null) {
				return;
			}

			// A logged-out member gets the login dialog, and no network call is made.
			if (MemberSession.getInstance().isLoggedIn() == false) {
				activity.showLoginDialog();
				return;
			}

			// follow or unfollow
			WFApp.getInstance().showProgress(activity, activity.getString(R.string.wf_basic_loading), false);
			// The follow calls run off the UI thread. The progress shown above stays up until the
			// UI-thread runnable below dismisses it.
			new Thread(new Runnable() {
				public void run() {
					FollowApi api = new FollowApi();
					// Follow or unfollow is chosen by FollowApi.isFollowed at click time, not by
					// the cached set.
					if (api.isFollowed(user.getUserId())) {
						new FollowApi().unfollow(activity, user.getUserId());
					} else {
						new FollowApi().follow(activity, user.getUserId());
					}

					// The state is read back from the server after the change, so the cached set
					// records what the server reports even if the call did not take effect.
					FollowApi followChecker = new FollowApi();
					final boolean followed = followChecker.isFollowed(user.getUserId());

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (followed) {
								followingNbrs.add(user.getUserId());
							} else {
								followingNbrs.remove(user.getUserId());
							}
							updateFollowButton(textView);
							WFApp.getInstance().dismissProgress();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Replaces the set on the calling thread. Rows already drawn keep their old button style until
	 * getView runs for them again.
	 */
	public void reloadFollowing() {
		FollowApi api = new FollowApi();
		followingNbrs = new LinkedHashSet<String>(api.getFollowList());
	}
}
