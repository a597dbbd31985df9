package com.zentatia.docbookandroid;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Dialogs shared by the screens.
 */
public class OtherUI {

	/**
	 * Progress of the data download: follows the "progress_intent" broadcasts that UpdateManager
	 * sends and reports success once they reach 100 percent.
	 */
	public static class UpdateProgressDialog extends ProgressDialog {

		public interface OnFinished {
			public void onSuccess();
			public void onRetry();
			public void onFailure(String reason);
		}

		public UpdateProgressDialog(Context context, final OnFinished onFinished) {
			super(context);
			setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Matches the 0 to 100 percent carried in the broadcast.
			setMax(100);
			// Cannot be dismissed while the download runs.
			setCancelable(false);
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					// A broadcast without the extra counts as 0 percent.
					int percent = intent.getIntExtra("ProgressPercent", 0);
					setProgress(percent);
					// Every broadcast at 100 or more calls onSuccess again.
					if (percent >= 100) {
						onFinished.onSuccess();
					}
				}
			}, new IntentFilter("progress_intent"));
		}
	}
}
