/*
 * Routes each uncaught exception in the process through one shared handler once install has run.
 * Outside debug mode it reports a non-null throwable. It then hands the throwable to whatever
 * handler was the default before install, finishes all activities and kills the process.
 */
package com.galnovio.wonderfie.util;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;

/**
 * @ClassName: CrashHandler
 * @Description: application的默认捕捉异常，上报后结束进程
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    
    private static CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler def; // 系统默认的UncaughtException处理类

    private CrashHandler() {
    }

    /*
     * 单例返回
     */
    public static CrashHandler getInstance() {
        return instance;
    }

    public final void install() {
        // The previous default is saved before it is replaced, so it can still be chained to on a
        // crash; it may be null when none was set.
        def = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /*
     * 当全局应用程序发生未捕获异常时，上报捕获的Throwable，然后交由系统默认异常处理，最后结束进程
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // 判断是否为DEBUG模式，为DEBUG模式不上传crash信息
        if (!WFApp.getInstance().isDebug() && ex != null) {
            WFApp.getInstance().reportCrash(ex);
        }

        if (def != null) {
            def.uncaughtException(thread, ex);
        }
        ActivityStack.getInstance();
        ActivityStack.finishAll();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

}
