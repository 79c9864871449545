/*
 * Mutable holder for one dock entry, filled field by field as DockManager parses the "dock" asset.
 * group is copied from the enclosing group's "name", not from the entry itself. The getters return
 * the stored list references, so any change a caller makes to them changes the item.
 */
package com.galnovio.wonderfiedock.model;

import java.util.List;

public final class DockItem {
	private String name;
	private String group;
	private String sdkId;
	private String sdkRef;
	private String icon;
	private String label;
	/**
	 * Null when the JSON key is missing, the array is empty, or it fails to parse; otherwise the
	 * values in file order.
	 */
	private List<String> supportDocks;
	private List<String> supportRemotes;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getSdkId() {
		return sdkId;
	}

	public void setSdkId(String sdkId) {
		this.sdkId = sdkId;
	}

	public String getSdkRef() {
		return sdkRef;
	}

	public void setSdkRef(String sdkRef) {
		this.sdkRef = sdkRef;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<String> getSupportDocks() {
		return supportDocks;
	}

	public void setSupportDocks(List<String> supportDocks) {
		this.supportDocks = supportDocks;
	}

	public List<String> getSupportRemotes() {
		return supportRemotes;
	}

	public void setSupportRemotes(List<String> supportRemotes) {
		this.supportRemotes = supportRemotes;
	}
}
