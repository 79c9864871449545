/*
 * Pairs a share target's package with a name; the icon name is that name prefixed share_icon_.
 */
package com.galnovio.wonderfie.photo.object;

public final class ShareOption {
	public String iconName;
	public String name;
	public String packageName;

	public ShareOption(String iconName, String packageName) {
		this.iconName = "share_icon_" + iconName;
		this.name = iconName;
		this.packageName = packageName;
	}
}
