package android.support.v4.app;

import android.content.DialogInterface;

/**
 * The push library's own helper (in this package, as its import names it): shows a dialog
 * fragment for an activity and runs an end action once the user has closed it. While the activity
 * is paused it holds the dialog: a dialog that goes away then (the activity being stopped or
 * recreated) does not end anything, and the activity shows it again when it resumes.
 */
public class PauseHandler {

	private final FragmentActivity activity;
	private DialogFragment shown;
	private boolean paused;

	public PauseHandler(FragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the dialog under the tag (the activity is resumed). The end runs when it is closed.
	 */
	public void show(final DialogFragment dialog, String tag, final Runnable end) {
		// Showing a dialog means the activity is resumed, so an earlier pause no longer holds.
		paused = false;
		shown = dialog;
		FragmentManager fm = activity.getSupportFragmentManager();
		dialog.show(fm, tag);
		// Runs the show transaction now, so that getDialog() below returns the fragment's dialog.
		fm.executePendingTransactions();
		dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// This listener replaces the fragment's own. Forwarding keeps the fragment's own
				// dismiss handling.
				dialog.onDismiss(d);
				// A replaced dialog, or one taken down while paused, does not end.
				if (shown == dialog && !paused) {
					shown = null;
					end.run();
				}
			}
		});
	}

	/**
	 * The activity pauses: the dialog is held until it shows one again.
	 */
	public void pause() {
		// Stays set until show() is called again.
		paused = true;
	}
}
