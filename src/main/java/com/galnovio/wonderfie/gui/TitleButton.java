package com.galnovio.wonderfie.gui;

/**
 * Plain holder of a title button's id, text and icon resource (0 for none).
 */
public final class TitleButton {
	int id;
	String text;
	int iconRes;
	
	public TitleButton(int id, String text, int iconRes){
		this.id = id;
		this.text = text;
		this.iconRes = iconRes;
	}
}
