package com.galnovio.wonderfie.book.store;

import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.member.MemberSession;

/**
 * 作品浏览统计：记录作品探索页面的停留时间，并在会员登录、登出时上报事件
 */
public final class BookStatistics {

    private static final String CATEGORY = "BookStatistics";
    // 打开中的探索页面数，页面可以叠开
    private static int openCount = 0;
    private static long beginTime = 0;

    /**
     * An explore screen opened. Only the first of nested screens starts the clock.
     */
    public static synchronized void begin() {
        if (openCount++ == 0) {
            beginTime = System.currentTimeMillis();
        }
    }

    /**
     * An explore screen closed. When the last one closes, the seconds spent are reported.
     */
    public static synchronized void end() {
        if (openCount == 0) {
            return;
        }
        if (--openCount == 0) {
            long seconds = (System.currentTimeMillis() - beginTime) / 1000;
            Analytics.getInstance().trackEvent(CATEGORY, "explore", MemberSession.getInstance().getUserNbr(), seconds);
        }
    }

    public static void onLogin() {
        Analytics.getInstance().trackEvent(CATEGORY, "login", MemberSession.getInstance().getUserNbr());
    }

    /**
     * A screen still open keeps counting, now for the logged-out user.
     */
    public static synchronized void onLogout() {
        Analytics.getInstance().trackEvent(CATEGORY, "logout", "");
        if (openCount > 0) {
            beginTime = System.currentTimeMillis();
        }
    }
}
