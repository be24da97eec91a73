/*
 * Replaces the Cordova splash screen with a full-size image that fades in, plus a loading dialog
 * from the app's layout shown over it. showSplashScreen builds both on the UI thread and schedules
 * removeSplashScreen after the given time. removeSplashScreen closes the loading dialog before
 * letting DroidGap close the splash. bSplashShowing is true from the start of showSplashScreen
 * until removeSplashScreen has finished.
 */
package com.pelvarix.plugin;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.girl.beauty.R;

import org.apache.cordova.DroidGap;

public class ActDroidGap extends DroidGap {

	/**
	 * Created in showSplashScreen and null until then, which removeSplashScreen checks.
	 */
	Dialog progressDialog = null;
	public boolean bSplashShowing = false;

	@Override
	protected void showSplashScreen(final int time) {
		final ActDroidGap gap = this;
		bSplashShowing = true;

		Runnable runnable = new Runnable() {

			public void run() {

				// Create the layout for the dialog
				LinearLayout root = new LinearLayout(gap.getActivity());
				root.setOrientation(LinearLayout.HORIZONTAL);
				root.setBackgroundColor(gap.getIntegerProperty(
						"backgroundColor", Color.WHITE));
				root.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 0.0F));

				ImageView iv = new ImageView(gap);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				iv.setImageResource(gap.splashscreen);
				root.addView(iv);

				// Create and show the dialog
				Animation animation = new AlphaAnimation(0.3f, 1.0f);
				// Alpha goes from 0.3 to 1.0 over 5000 ms, however long the splash actually stays.
				animation.setDuration(5000);
				iv.setAnimation(animation);

				splashDialog = new Dialog(gap,
						android.R.style.Theme_Translucent_NoTitleBar);
				// Copies the activity's fullscreen flag so the splash matches the app's own window
				// mode.
				if ((gap.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
					splashDialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				splashDialog.setContentView(root);
				splashDialog.setCancelable(false);
				splashDialog.show();
				
				progressDialog = new Dialog(gap, R.style.LodingDialog);
				progressDialog.setContentView(R.layout.act_progress);
				progressDialog.show(); 

				// Set Runnable to remove splash screen just in case
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						removeSplashScreen();
					}
				}, time);
			}
		};
		this.runOnUiThread(runnable);
	}
	
	@Override
    public void removeSplashScreen() {
		
		if(progressDialog != null)
			progressDialog.dismiss();
		
		super.removeSplashScreen();

		bSplashShowing = false;
	}
	
}
