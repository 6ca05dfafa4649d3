/*
 * Builds non-cancelable AlertDialog and ProgressDialog instances themed with CustomActionBarTheme,
 * with the launcher icon and a title wrapped in an HTML font tag tinted with the free_red color.
 * The title text comes from either a literal string or a string resource.
 */
package fr.evvizo.android.vvm.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.Html;
import android.view.ContextThemeWrapper;

import it.iliad.android.vvm.R;

public class DialogBuilder {

	String message = null;
	Context context = null;
	int titleResId;
	
	/**
	 * Both constructors ignore the boolean argument; this one sets the literal title and leaves
	 * titleResId at 0.
	 */
	public DialogBuilder(Context context, boolean defaultValue, String message) {
		this.context = context;
		this.message = message;
	}
	
	public DialogBuilder(Context context, boolean defaultValue, int titleResId) {
		this.context = context;
		this.titleResId = titleResId;
	}
	
	public AlertDialog createAlertDialog() {
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.CustomActionBarTheme)).create();
		// A null message means the resource-id constructor was used, so the title is looked up
		// with getString(titleResId).
		if (message == null) {
			// toHexString of an opaque color gives eight digits such as ff336699, and substring(2)
			// drops the alpha pair to leave the six-digit 336699 that the font tag expects.
			dialog.setTitle(Html.fromHtml("<font color='#" + Integer.toHexString(context.getResources().getColor(R.color.free_red)).substring(2) + "'>" + context.getString(titleResId) + "</font>"));
		} else {
			dialog.setTitle(Html.fromHtml("<font color='#" + Integer.toHexString(context.getResources().getColor(R.color.free_red)).substring(2) + "'>" + message + "</font>"));
		}
		dialog.setIcon(R.drawable.ic_launcher_24x24);
		dialog.setCancelable(false);
		return dialog;
	}
	
	public ProgressDialog createProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.CustomActionBarTheme));
		if (message == null) {
			dialog.setTitle(Html.fromHtml("<font color='#" + Integer.toHexString(context.getResources().getColor(R.color.free_red)).substring(2) + "'>" + context.getString(titleResId) + "</font>"));
		} else {
			dialog.setTitle(Html.fromHtml("<font color='#" + Integer.toHexString(context.getResources().getColor(R.color.free_red)).substring(2) + "'>" + message + "</font>"));
		}
		dialog.setIcon(R.drawable.ic_launcher_24x24);
		dialog.setCancelable(false);
		return dialog;
	}
}
