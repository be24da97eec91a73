/*
 * Robolectric tests of GCMIntentService.onHandleIntent with a FamilyActivity running. The first
 * test switches notifications on with openNotification, then closes the newPhoto type with
 * actControlNotification and later reopens it. While closed, a push of that type posts nothing.
 * Once reopened, it posts under NEWPHOTO_NOTI_ID with a tap intent that carries the message and
 * the type. The second test feeds in a registration_id extra and expects getNRID to answer with
 * that id.
 */
package com.pelvarix.familycloudseafile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvarix.familycloud.butler.LocalButlerMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Test
	public void aPushOfATypeSwitchedOffPostsNothingAndOneSwitchedOnPostsANotification() {
		FamilyActivity activity = FamilyActivityStarter.start().get();
		GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class).create().get();
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent push = new Intent().putExtra("type", "newPhoto").putExtra("message", "Grandpa shared 2 photos");
		try {
			activity.exec("PelvarixWebService", "openNotification", "cb", "[]");
			activity.exec("PelvarixWebService", "actControlNotification", "cb", "[{\"op\":\"close\",\"type\":\"newPhoto\"}]");
			// onHandleIntent runs directly on the test thread, so whatever it posts is already
			// there when the count is checked.
			service.onHandleIntent(push);
			assertEquals(0, shadowOf(manager).size());

			activity.exec("PelvarixWebService", "actControlNotification", "cb", "[{\"op\":\"open\",\"type\":\"newPhoto\"}]");
			service.onHandleIntent(push);
			Notification posted = shadowOf(manager).getNotification(LocalButlerMonitor.NEWPHOTO_NOTI_ID);
			Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
			// The push's message and type come back under the extra names notificationMsg and
			// notificationType.
			assertEquals("Grandpa shared 2 photos", tap.getStringExtra("notificationMsg"));
			assertEquals("newPhoto", tap.getStringExtra("notificationType"));
		} finally {
			activity.completeQuit();
		}
	}

	@Test
	public void theRegistrationIdThePushServiceGivesIsWhatGetNRIDAnswers() {
		FamilyActivity activity = FamilyActivityStarter.start().get();
		try {
			Robolectric.buildIntentService(GCMIntentService.class).create().get()
					.onHandleIntent(new Intent().putExtra("registration_id", "reg-42"));
			// getNRID answers with the id the service was given, here reg-42, as the status-0
			// message.
			activity.exec("PelvarixWebService", "getNRID", "cb", "[]");
			assertEquals("javascript:cordova.callbackSuccess(\"cb\",{\"status\":0,\"message\":\"reg-42\"});",
					shadowOf(activity.appView).getLastLoadedUrl());
		} finally {
			activity.completeQuit();
		}
	}
}
