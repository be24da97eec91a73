/*
 * A Robolectric test of the actAlert and actConfirm dialogs of the Notification plugin as
 * FamilyActivity shows them. show calls the action with a message, a title and a button label,
 * runs the main looper so the dialog appears, and returns its text view by id. assertReadable
 * needs the text's parent to have an opaque ColorDrawable background. Its luminance and the text
 * colour's must also differ by a contrast ratio of at least 4.5:1.
 */
package com.pelvarix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.girl.beauty.R;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.FamilyActivityStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActCordovaNotificationTest {

	@Test
	public void alertIsPhoneWideAndAlertAndConfirmTextIsReadable() {
		FamilyActivity activity = FamilyActivityStarter.start().get();
		TextView alert = show(activity, "actAlert", R.id.alert_text);
		// The alert's parent view must be 280 wide, given as 280dp on the 320dp-wide screen.
		assertEquals("280dp on the 320dp-wide phone", 280, ((View) alert.getParent()).getWidth());
		assertReadable(alert);
		assertReadable(show(activity, "actConfirm", R.id.confirm_text));
		activity.completeQuit();
	}

	// as the page's exec; the text view of the dialog shown
	private static TextView show(FamilyActivity activity, String action, int id) {
		activity.exec("Notification", action, "cb", "[\"Your 3 photos are in the family album\",\"FamilySnap\",\"OK\"]");
		shadowOf(Looper.getMainLooper()).idle();
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	// the layout's root is opaque, with at least the 4.5:1 contrast of readable text
	private static void assertReadable(TextView text) {
		ColorDrawable background = (ColorDrawable) ((View) text.getParent()).getBackground();
		assertNotNull("a background", background);
		// Alpha must be 0xff, since a translucent background would let what lies behind it change
		// the contrast.
		assertEquals(0xff, Color.alpha(background.getColor()));
		float bg = Color.luminance(background.getColor()), fg = Color.luminance(text.getCurrentTextColor());
		// The ratio is (lighter + 0.05) / (darker + 0.05). For example, black text on white gives
		// (1 + 0.05) / (0 + 0.05) = 21.
		assertTrue((Math.max(bg, fg) + 0.05f) / (Math.min(bg, fg) + 0.05f) >= 4.5f);
	}
}
