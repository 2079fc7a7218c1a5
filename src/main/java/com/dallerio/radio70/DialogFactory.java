package com.dallerio.radio70;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog 0 of the screens' onCreateDialog: the about dialog.
 */
final class DialogFactory {

	private DialogFactory() {
	}

	static Dialog create(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.about_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
