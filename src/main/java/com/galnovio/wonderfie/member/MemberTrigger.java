/*
 * Implements the IMemberTrigger callbacks that MemberSession creates by reflection. The login sync
 * runs on a new thread so login() returns at once, and logout does nothing.
 */
package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.member.social.FollowApi;
import com.galnovio.wonderfie.member.social.LiveCache;

public class MemberTrigger implements IMemberTrigger {

	/**
	 * 登录成功后在后台同步关注和直播数据<br/>
	 */
	@Override
	public void loginSuccess() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				FollowApi followApi = new FollowApi();
				followApi.syncFollowList();

				LiveCache liveCache = new LiveCache();
				LiveCache.syncLives();
			}
		}).start();
	}

	@Override
	public void logoutSuccess() {

	}

}
