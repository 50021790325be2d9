/*
 * Hosts one template view. onCreate builds it from the "layoutid" extra and records this activity
 * and its layout id in ASApp. The lifecycle callbacks then pass messages, back presses, activity
 * results and teardown to the view. While the activity is in front they also run the message
 * thread and the view and data timers. If no view could be built, ivLayout stays null and each
 * forwarding method does nothing.
 */
package de.renlalia.views.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import de.renlalia.app.ASApp;
import de.renlalia.app.ASConfiguration;
import de.renlalia.core.MessageHandlerActivity;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.MessageData;

/**
 * Shows one view of the template: the root view for layout id -1, else the view with that id.
 * Started by ASApp.activateLayout with the extra "layoutid".
 */
public class ASActivity extends MessageHandlerActivity {

	private ASView ivLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (ASConfiguration.isScreenOn())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		int lLayoutId = getIntent().getIntExtra("layoutid", -1);
		ASApp.CurrentActivity = this;
		ASApp.CurrentLayoutId = lLayoutId;

		// The layout is kept before its children are built, they ask for it while they are created.
		ivLayout = ASApp.Instance.getViewManager().getTemplateParser().createView(this, lLayoutId);
		if (ivLayout == null) {
			ASLogging.log(ASLogging.SEVERITY_ERROR, "layout " + lLayoutId + " not found");
			// The activity stays open without content.
			return;
		}
		setContentView(ivLayout);
		ivLayout.addChilds();
	}

	public ASView getLayout() {
		return ivLayout;
	}

	public void onMessageReceived(MessageData aMessageData) {
		if (ivLayout != null)
			ivLayout.onMessageReceived(aMessageData);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The message thread and the timers run only while the activity is in front; onPause stops
		// them again.
		startMessageThread();
		ASApp.Instance.getViewManager().startTimer();
		ASApp.DataManager.startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ASApp.Instance.getViewManager().stopTimer();
		ASApp.DataManager.stopTimer();
		stopMessageThread(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ivLayout != null)
			ivLayout.exitLayout();
		ASApp.clearActivity(this);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so back does not finish the activity on its own; the
		// view handles it.
		if (ivLayout != null)
			ivLayout.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are dropped, and a scan result arrives only when data is
		// present.
		if (ivLayout == null || resultCode != RESULT_OK)
			return;
		if (requestCode == 1)
			ivLayout.onPhotoTaken();
		else if (requestCode == ASBarcodeScanner.REQUEST_SCAN && data != null)
			ivLayout.onBarcodeScanned(data.getStringExtra("SCAN_RESULT"));
	}
}
