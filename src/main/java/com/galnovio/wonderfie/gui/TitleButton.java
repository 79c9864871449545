package com.galnovio.wonderfie.gui;

/**
 * Plain holder of a button's code, label and weight.
 */
public final class TitleButton {
	int code;
	String label;
	int weight;
	
	public TitleButton(int code, String label, int weight){
		this.code = code;
		this.label = label;
		this.weight = weight;
	}
}
