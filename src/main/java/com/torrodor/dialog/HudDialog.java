package com.torrodor.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The window RotationHud shows its rotating content in.
 */
public final class HudDialog extends Dialog {

	public HudDialog(Context context, int theme) {
		super(context, theme);
	}
}
