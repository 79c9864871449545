package com.galnovio.wonderfie.photo.object;

public final class ShareOption {
	public String iconName;
	public String name;
	public String label;

	public ShareOption(String iconName, String label) {
		// For "x", iconName is "share_icon_x" and name stays "x".
		this.iconName = "share_icon_" + iconName;
		this.name = iconName;
		this.label = label;
	}
}
