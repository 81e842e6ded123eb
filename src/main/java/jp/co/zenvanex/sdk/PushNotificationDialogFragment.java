/*
 * Shows a notice as a title-less dialog filled from its argument bundle, with view ids looked up
 * by name through AnalyticsTracker, which is initialized first when needed. The icon at the URL is
 * fetched on its own thread and set back through the view, so the dialog appears at once.
 */
package jp.co.zenvanex.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Popup for a notice (layout jp_co_zenvanex_sdk_notification_popup): the title, message and icon
 * of its arguments, a positive button that opens the app with the launch extras and a negative
 * button that closes it.
 */
public class PushNotificationDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE drops the dialog's own title bar, since the title is shown in the
		// layout's title view; theme 0 keeps the default dialog theme.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The resource lookups below go through the tracker, so it is set up from the application
		// context first when the popup is the first library code to run.
		if (!AnalyticsTracker.initialized.get()) {
			AnalyticsTracker.getInstance().init(getActivity().getApplicationContext());
		}
		final Bundle bundle = getArguments();
		View view = inflater.inflate(AnalyticsTracker.getResourceId("jp_co_zenvanex_sdk_notification_popup", "layout"), container, false);
		((TextView) view.findViewById(AnalyticsTracker.getResourceId("jp_co_zenvanex_sdk_notification_popup_title", "id"))).setText(bundle.getString("dialog_title"));
		((TextView) view.findViewById(AnalyticsTracker.getResourceId("jp_co_zenvanex_sdk_notification_popup_message", "id"))).setText(bundle.getString("dialog_message"));

		// The default icon shows until the icon at the URL has been loaded.
		ImageView icon = (ImageView) view.findViewById(AnalyticsTracker.getResourceId("jp_co_zenvanex_sdk_notification_popup_icon", "id"));
		icon.setImageResource(bundle.getInt("dialog_default_icon_id"));
		String iconUrl = bundle.getString("dialog_icon_url");
		if (iconUrl != null) {
			loadIcon(icon, iconUrl);
		}

		view.findViewById(AnalyticsTracker.getResourceId("jp_co_zenvanex_sdk_notification_popup_button_positive", "id")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The launch bundle nested in the arguments becomes the extras of the
				// AppLauncherActivity intent; the dialog closes after the activity is started.
				startActivity(NotificationDataFactory.createLaunchIntent(getActivity(), bundle.getBundle("dialog_launch_extra_bundle")));
				dismiss();
			}
		});
		view.findViewById(AnalyticsTracker.getResourceId("jp_co_zenvanex_sdk_notification_popup_button_negative", "id")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	private void loadIcon(final ImageView icon, final String iconUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on its own thread because Android forbids network access on the main
					// thread.
					InputStream in = new URL(iconUrl).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// decodeStream returns null when the bytes are not an image, and the default
					// icon then stays.
					if (bitmap != null) {
						// A view may only be changed on its UI thread, so the bitmap is handed
						// there through post.
						icon.post(new Runnable() {
							@Override
							public void run() {
								icon.setImageBitmap(bitmap);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
