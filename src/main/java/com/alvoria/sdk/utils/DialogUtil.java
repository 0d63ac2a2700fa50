package com.alvoria.sdk.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shortcuts for the app's alert dialogs. A title id of 0 shows no title.
 */
public class DialogUtil {

	/**
	 * Message with OK and cancel; the listener runs on OK.
	 */
	public static void showMsgDlgStd(Context context, int titleId, String msg,
			DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = createBuilder(context, titleId);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	public static void showMsgDlgStd(Context context, int titleId, int msgId,
			DialogInterface.OnClickListener okListener) {
		showMsgDlgStd(context, titleId, context.getString(msgId), okListener);
	}

	/**
	 * Message with a single OK button.
	 */
	public static void showMsgDlgStdConfirm(Context context, int titleId, int msgId,
			DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = createBuilder(context, titleId);
		builder.setMessage(msgId);
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.show();
	}

	/**
	 * Message with buttons of the given words; a null or empty word leaves that button out.
	 */
	public static void showMsgDlg(Context context, String title, String msg, String okWord,
			String cancelWord, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!Utils.isNullOrEmpty(title))
			builder.setTitle(title);
		builder.setMessage(msg);
		if (!Utils.isNullOrEmpty(okWord))
			builder.setPositiveButton(okWord, okListener);
		if (!Utils.isNullOrEmpty(cancelWord))
			builder.setNegativeButton(cancelWord, cancelListener);
		builder.show();
	}

	/**
	 * A list to choose one item from, with checkedItem marked; choosing closes the dialog and
	 * hands the position to the listener.
	 */
	public static void showSelectListDlg(Context context, int titleId, String[] items,
			final DialogInterface.OnClickListener listener, int checkedItem) {
		AlertDialog.Builder builder = createBuilder(context, titleId);
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(dialog, which);
			}
		});
		builder.show();
	}

	private static AlertDialog.Builder createBuilder(Context context, int titleId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (titleId != 0)
			builder.setTitle(titleId);
		return builder;
	}
}
