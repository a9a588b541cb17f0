/*
 * Stand-in for the KJFrame framework's ViewInject, written from this app's callers: the dialogs and
 * toasts the screens show.
 */
package org.kymjs.kjframe.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import org.kymjs.kjframe.utils.SystemTool;

public class ViewInject {

	public static ViewInject create() {
		return new ViewInject();
	}

	/** Shows msg with OK, which calls okListener, and Cancel, which only closes the dialog. */
	public void getExitDialog(Context context, String msg, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Shows msg above view in a dialog the user cannot dismiss. */
	public void getDialogView(Context context, String msg, View view) {
		new AlertDialog.Builder(context).setMessage(msg).setView(view).setCancelable(false).show();
	}

	/** Shows and returns a progress dialog with msg. */
	public static ProgressDialog getprogress(Activity activity, String msg, boolean cancel) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(msg);
		dialog.setCancelable(cancel);
		dialog.show();
		return dialog;
	}

	public static void toast(String msg) {
		Toast.makeText(SystemTool.getAppContext(), msg, Toast.LENGTH_SHORT).show();
	}
}
