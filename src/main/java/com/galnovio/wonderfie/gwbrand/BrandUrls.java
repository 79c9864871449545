/*
 * Holds three link variants and picks one by the device's default locale.
 */
package com.galnovio.wonderfie.gwbrand;

import com.galnovio.wonderfie.log.AppLog;

import java.util.Locale;

public final class BrandUrls {
	public String cnUrl;
	public String twUrl;
	public String defaultUrl;
	
	public final String getLocalizedUrl() {
		String url;
		
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage().toLowerCase();
		String country = locale.getCountry().toLowerCase();
		
		AppLog.warn(this.getClass(), "lang:" + lang + " country:" + country);
		// Example: zh-CN or zh-SG gives cnUrl, zh-TW or zh-HK gives twUrl, and en-US gives
		// defaultUrl; the chosen field can be null.
		if ("zh".equals(lang)) {
			if ("cn".equals(country) || "sg".equals(country)) {
				url = cnUrl;
			} else {
				url = twUrl;
			}
		} else {
			url = defaultUrl;
		}
		
		return url;
	}
}
