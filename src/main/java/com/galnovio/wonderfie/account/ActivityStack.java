/*
 * Keeps open screens as a bottom-to-top stack of LifecycleListener entries, added by pushActivity
 * and dropped by removeActivity, so lookups, bulk finishing and pausing can walk them. The stack
 * is created only by getInstance, so that call must come first. hasActivity and pauseAll tolerate
 * a null stack, and getTopActivity turns the failure into null.
 */
package com.galnovio.wonderfie.account;

import android.app.Activity;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.LifecycleListener;

import java.util.ListIterator;
import java.util.Stack;

public final class ActivityStack {

	private static Stack<LifecycleListener> stack;
	private static ActivityStack instance;

	private ActivityStack()
	{
		
	}
	
	/** 查看当前任务栈是否存在指定的Acitivity */
	public static boolean hasActivity(Class clazz)
	{
		if ((stack == null) || (stack.size() == 0)) {
			return false;
		} else {
			ListIterator<LifecycleListener> iterator = stack.listIterator();
			if (iterator == null) return false;
			while (iterator.hasNext())
			{
				LifecycleListener item = iterator.next();
				// Matching is by exact class name, so an instance of a subclass of clazz does not
				// count.
				if (item.getClass().getName().equals(clazz.getName()))
				{
					return true; 
				}
			}
		}
		
		return false;
	}
	public static ActivityStack getInstance()
	{
		if (instance == null)
		{
			instance = new ActivityStack();
			stack = new Stack<LifecycleListener>();
		}
		
		return instance;
	}
	
	public static void removeActivity(LifecycleListener la) {
		// Stack.remove drops only the first matching entry, so a listener pushed twice keeps its
		// second entry.
		if (stack.contains(la)) {
			stack.remove(la);
		}
	}
	
	private static void finishActivity(LifecycleListener la)
	{
		if (la != null)
		{
			((Activity) la).finish();
		}
	}
	
	public static BaseActivity getTopActivity()
	{
		try {
			// An empty stack throws NoSuchElementException and a top entry that is not a
			// BaseActivity throws ClassCastException; both end in null.
			return (BaseActivity) stack.lastElement();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static void pushActivity(LifecycleListener la)
	{
		stack.add(la);
	}
	
	public static void finishAll()
	{
		try {
			while (true)
			{
				// finishActivity does not pop, so this reads the same entry until it leaves the
				// stack. lastElement on an empty stack throws, and the catch ends the loop.
				LifecycleListener la = stack.lastElement();
				if (la == null)
				{
					break;
				}
				
				finishActivity(la);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void finishAbove(String className)
	{
		try {
			while (true)
			{
				LifecycleListener la = stack.lastElement();
				if (la == null)
				{
					break;
				} else if (la.getClass().getName().equals(className))
				{
					break;
				}
				
				finishActivity(la);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void finishAbove(Class clazz)
	{
		finishAbove(clazz.getName());
	}
	
	public static void finishTo(String className)
	{
		try {
			while (true)
			{
				LifecycleListener la = stack.lastElement();
				if (la == null)
				{
					break;
				} else if (la.getClass().getName().equals(className))
				{
					finishActivity(la);
					break;
				}
				
				finishActivity(la);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void finishTo(Class clazz)
	{
		finishTo(clazz.getName());
	}
	
	public static void pauseAll() {
		if ((stack == null) || (stack.size() == 0)) {
			return;
		} else {
			ListIterator<LifecycleListener> iterator = stack.listIterator();
			if (iterator == null) return;
			while (iterator.hasNext()) {
				LifecycleListener item = iterator.next();
				// The top entry is skipped: for a stack A, B, C only A and B get onUserLeave and
				// scheduleTrim.
				if (iterator.hasNext()) {
					item.onUserLeave();
					item.scheduleTrim();
				} else break;
			}
		}
	}
	
}
