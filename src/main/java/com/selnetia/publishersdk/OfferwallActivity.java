/*
 * Full-screen activity that fetches the offerwall and shows it. onCreate sets a grey
 * RelativeLayout as the content view and starts loading at once. loadOfferwall shows a spinner
 * dialog and runs OfferwallLoader. Its callback hides the dialog, then either swaps an
 * OfferwallView into the layout or closes the activity when the load fails. The activity is also
 * the ProgressDisplay: its show and hide methods manage the single progressDialog field, which
 * onPause clears as well.
 */
package com.selnetia.publishersdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selnetia.publishersdk.interfaces.OfferwallCallback;
import com.selnetia.publishersdk.interfaces.ProgressDisplay;
import com.selnetia.publishersdk.messages.OfferwallResponse;
import com.selnetia.publishersdk.messages.ResponseMessage;

import unnamed.OfferwallLoader;

/**
 * Activity to display and interact with the Offerwall.
 */
public class OfferwallActivity extends Activity implements ProgressDisplay {
	/**
	 * Non-null only while a dialog is showing, so hideProgressDialog can be called any number of
	 * times.
	 */
	private ProgressDialog progressDialog;
	private RelativeLayout contentLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentLayout = new RelativeLayout(this);
		contentLayout.setBackgroundColor(Color.parseColor("#aaaaaa"));

		this.setContentView(contentLayout,
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		loadOfferwall();
	}

	@Override
    protected void onPause() {
        // Dismissing here keeps the dialog from outliving the paused activity; if the loader
        // callback calls hideProgressDialog later, it finds null and does nothing.
        hideProgressDialog();
        super.onPause();
    }

	@Override
	public void showProgressDialog(){
		this.progressDialog = new ProgressDialog(this);

		try {
			this.progressDialog.show();
		} catch (Exception e) {
		}
		this.progressDialog.setCancelable(false);
		this.progressDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		ProgressBar progressBar = new ProgressBar(this);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		this.progressDialog.addContentView(progressBar,
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));

		this.progressDialog
				.setIndeterminateDrawable(null);
		// Every key is consumed by returning true, and only Back has an effect: it closes the
		// dialog and then posts onBackPressed, which by default finishes the activity.
		this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onBackPressed();
						}
					});
				}
				return true;
			}
		});
	}

	@Override
	public void hideProgressDialog(){
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	private void loadOfferwall() {
		showProgressDialog();

		OfferwallLoader offerwallLoader = new OfferwallLoader(this);
		offerwallLoader.execute(new OfferwallCallback() {
				@Override
				public void onResult(boolean success, ResponseMessage message) {
					// Hidden before branching so the spinner is gone whether the offerwall is
					// shown or the activity finishes.
					hideProgressDialog();

					if(success) {
						showOfferwall(message);
					} else {
						finish();
					}
				}
		});
	}

	private void showOfferwall(final ResponseMessage offerwallParsed) {
		contentLayout.removeAllViews();
		// A successful result must be an OfferwallResponse, otherwise this cast throws
		// ClassCastException.
		OfferwallView offerwallView = new OfferwallView(this, (OfferwallResponse) offerwallParsed, this);
		contentLayout.addView(offerwallView);
	}
}
