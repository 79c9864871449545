package com.galnovio.wonderfie.account;

/**
 * One shared instance, created on first use. MagBookTask asks for it after it writes a page's
 * config or layers and before it re-reads the book.
 */
public final class BlurImageCache {

	private static BlurImageCache instance;

	public static BlurImageCache getInstance()
	{
		if (instance == null)
		{
			instance = new BlurImageCache();
		}
		return instance;
	}
}
