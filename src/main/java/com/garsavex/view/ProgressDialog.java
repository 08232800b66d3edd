package com.garsavex.view;

import android.content.Context;

/**
 * Progress dialog with a horizontal bar, showing the progress of downloads, imports and deletes.
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(final Context context, final int theme) {
		super(context, theme);
		setProgressStyle(STYLE_HORIZONTAL);
	}
}
