/*
 * Replaces the web page's alert and confirm popups with dialogs drawn from the app's own layouts.
 * execute picks the action by name and passes the first three arguments (message, title, button
 * text) to actAlert or actConfirm, and leaves any other action to the stock Notification handler.
 * Both dialog methods only queue a Runnable on the activity's UI thread, so the dialog is built
 * and shown after execute has returned. The page learns the outcome later through the
 * CallbackContext as a single number: 0 for the alert button or a cancel, or the 1-based index of
 * the confirm button pressed.
 */
package com.pelvarix.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.girl.beauty.R;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.Notification;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ActCordovaNotification extends Notification {

	private static final String DEBUG_TAG = "kyu debug:ActCordovaNotification";

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		Log.v(DEBUG_TAG, action);
		boolean returnresult = false;

		// Arguments are read by position: 0 is the message, 1 the title and 2 the button text; a
		// missing index makes getString throw JSONException out of execute.
		if (action.equals("actAlert")) {
			actAlert(args.getString(0), args.getString(1), args.getString(2),
					callbackContext);
			returnresult = true;
		} else if (action.equals("actConfirm")) {
			actConfirm(args.getString(0), args.getString(1), args.getString(2),
					callbackContext, null);
			returnresult = true;
		} else if (action.equals("actBgConfirm")) {
			// actBgConfirm also needs index 3, an image file path; an empty string leaves the path
			// null, so the dialog keeps its layout's own background.
			String confirmbackgroudpath = null;
			if (StringUtils.isNotEmpty(args.getString(3)))
				confirmbackgroudpath = args.getString(3);

			actConfirm(args.getString(0), args.getString(1), args.getString(2),
					callbackContext, confirmbackgroudpath);
			returnresult = true;
		} else {
			// Actions not named here go to Notification, whose return value tells Cordova whether
			// the action was known.
			returnresult = super.execute(action, args, callbackContext);
		}

		return returnresult;
	}

	/**
	 * override original js alert for nice UI Show a native alert dialog.
	 * 
	 * @param message
	 *            The message the alert should display
	 * @param title
	 *            The title of the alert dialog
	 * @param buttonLabel
	 *            The label of the button
	 * @param callbackContext
	 *            The callback context used when calling back into JavaScript.
	 */
	public synchronized void actAlert(final String message,
			final String title, final String buttonLabel,
			final CallbackContext callbackContext) {
		// A final local copy lets the anonymous Runnable and listeners below capture it.
		final CordovaInterface cordova = this.cordova;

		// Views and dialogs may only be touched on the UI thread, so all the dialog work happens
		// inside this Runnable.
		Runnable runnable = new Runnable() {
			public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(cordova
						.getActivity());

				final AlertDialog actdlg = dlg.create();
				// show() must come before setContentView: AlertDialog installs its own content the
				// first time it is shown, which would replace a layout set earlier.
				actdlg.show();

				Window window = actdlg.getWindow();
				window.setContentView(R.layout.act_alert);
				TextView messageText = (TextView) actdlg
						.findViewById(R.id.alert_text);
				TextView titleText = (TextView) actdlg
						.findViewById(R.id.alerttitle);
				titleText.setText(title);

				messageText.setText(message);

				Button alertOk = (Button) window.findViewById(R.id.alert_btn_yes);
				alertOk.setText(buttonLabel);
				alertOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// dismiss() does not fire the cancel listener below, so a tap sends
						// exactly one result.
						actdlg.dismiss();

						callbackContext
								.sendPluginResult(new PluginResult(
										PluginResult.Status.OK, 0));

					}
				});

				// Cancelling, for example with the back key, also reports 0, so the page cannot
				// tell a cancel from the button.
				actdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						callbackContext
								.sendPluginResult(new PluginResult(
										PluginResult.Status.OK, 0));
					}
				});

			}
		};
		this.cordova.getActivity().runOnUiThread(runnable);
	}

	/**
	 * Builds a confirm dialog with up to three buttons from a comma-separated label string. The
	 * split keeps spaces and empty parts: "OK,Cancel" gives two buttons that report 1 and 2, ""
	 * gives one unlabeled button, and labels after the third are dropped. The order also fixes the
	 * position: the first button sits bottom left, the second bottom right and the third centred
	 * at the bottom.
	 */
	public synchronized void actConfirm(final String message,
			final String title, final String buttonLabels,
			final CallbackContext callbackContext,
			final String confirmbackgroudpath) {

		final CordovaInterface cordova = this.cordova;
		final String[] fButtons = buttonLabels.split(",");

		Runnable runnable = new Runnable() {
			public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(cordova
						.getActivity());
				// Being cancelable lets the back key end the dialog through the cancel listener,
				// which reports 0.
				dlg.setCancelable(true);

				final AlertDialog actdlg = dlg.create();

				actdlg.show();
				
				Window window = actdlg.getWindow();

				window.setContentView(R.layout.act_confirm);

			    // The buttons are added to this container from the act_confirm layout, and their
			    // places come from the RelativeLayout rules set on each one.
			    RelativeLayout layout = (RelativeLayout) actdlg.findViewById(R.id.confirm_id);

				if (fButtons.length > 0) {
					Button button1 = new Button(cordova.getActivity());
					button1.setText(fButtons[0]);
					button1.setTextSize(18);
					button1.setVisibility(View.VISIBLE);
					button1
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									actdlg.dismiss();
									callbackContext
											.sendPluginResult(new PluginResult(
													PluginResult.Status.OK, 1));
								}
							});
					// Swaps between the focus and normal drawables as focus moves, for example
					// when buttons are chosen with keys.
					button1
							.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								public void onFocusChange(View v,
										boolean hasFocus) {
									Button btn = (Button) v;
									if (hasFocus)
										btn
												.setBackgroundResource(R.drawable.short_btn_focus);
									else
										btn
												.setBackgroundResource(R.drawable.short_btn);
								}
							});
					
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT,  
							RelativeLayout.LayoutParams.WRAP_CONTENT);  
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);  
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);  
					button1.setLayoutParams(lp);
					
					
					// The button starts with the unfocused drawable; the focus listener changes it
					// after that.
					button1.setBackgroundResource(R.drawable.short_btn);
					layout.addView(button1);
				}
				if (fButtons.length > 1) {
					Button button2 = new Button(cordova.getActivity());
					button2.setText(fButtons[1]);
					button2.setTextSize(18);
					button2.setVisibility(View.VISIBLE);

					button2
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									actdlg.dismiss();
									callbackContext
											.sendPluginResult(new PluginResult(
													PluginResult.Status.OK, 2));
								}
							});
					button2
							.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								public void onFocusChange(View v,
										boolean hasFocus) {
									Button btn = (Button) v;
									if (hasFocus)
										btn
												.setBackgroundResource(R.drawable.short_btn_focus);
									else
										btn
												.setBackgroundResource(R.drawable.short_btn);
								}
							});
					
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT,  
							RelativeLayout.LayoutParams.WRAP_CONTENT);  
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);  
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);  
					button2.setLayoutParams(lp);
					

					button2.setBackgroundResource(R.drawable.short_btn);
					layout.addView(button2);
				}
				if (fButtons.length > 2) {
					Button button3 = new Button(cordova.getActivity());
					button3.setText(fButtons[2]);
					button3.setTextSize(18);
					button3.setVisibility(View.VISIBLE);

					button3
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									actdlg.dismiss();
									callbackContext
											.sendPluginResult(new PluginResult(
													PluginResult.Status.OK, 3));
								}
							});
					button3
							.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								public void onFocusChange(View v,
										boolean hasFocus) {
									Button btn = (Button) v;
									if (hasFocus)
										btn
												.setBackgroundResource(R.drawable.short_btn_focus);
									else
										btn
												.setBackgroundResource(R.drawable.short_btn);
								}
							});
					
					
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT,  
							RelativeLayout.LayoutParams.WRAP_CONTENT);  
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);  
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);  
					button3.setLayoutParams(lp);
					

					button3.setBackgroundResource(R.drawable.short_btn);
					layout.addView(button3);
				}

				TextView messageText = (TextView) actdlg
						.findViewById(R.id.confirm_text);
				messageText.setText(message);

				TextView titleText = (TextView) actdlg
						.findViewById(R.id.confirmtitle);
				titleText.setText(title);

				// A cancel reports 0 and the button results start at 1, so the two never clash.
				actdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						callbackContext
								.sendPluginResult(new PluginResult(
										PluginResult.Status.OK, 0));
					}
				});

				// Only actBgConfirm passes a path; the image is loaded straight from that file and
				// set as the background of the confirm_background view.
				if(StringUtils.isNotEmpty(confirmbackgroudpath)) {
					Log.v("kyu debug:confirmbackgroudpath",confirmbackgroudpath);
					Drawable newDraw = Drawable.createFromPath(confirmbackgroudpath);
					ImageView confirm_background = (ImageView) actdlg
							.findViewById(R.id.confirm_background);
					confirm_background.setBackgroundDrawable(newDraw);
				}

			}
		};

		this.cordova.getActivity().runOnUiThread(runnable);

	}

}
