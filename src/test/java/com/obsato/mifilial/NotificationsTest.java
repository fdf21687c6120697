/*
 * Checks MainActivity's notice handling through the app channel: creating the notices channel,
 * posting notices by id, routing a tapped notice back to the UI, the notification permission
 * request that runs one at a time, and the battery helpers. A notice is looked up by the hash of
 * its string id, so showing the same id again replaces the notice. Each test sets the permissions
 * it needs through the shadow application.
 */
package com.obsato.mifilial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowResolveInfo;

import unnamed.ActivityBase.Reply;
import unnamed.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTest {
    private static final String[] POST = {Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void showPostsANoticeThatOpensTheApp() {
        shadowOf(app).grantPermissions(POST);
        app("createChannel");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("mifilial_notices"));
        ShadowNotificationManager notices = shadowOf(manager);
        // With no title or body, the notice falls back to the default title and text.
        app("show", "id", "n1");
        Notification notice = notices.getNotification("n1".hashCode());
        assertEquals("MiFilial", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tenés un aviso nuevo", notice.extras.getString(Notification.EXTRA_TEXT));
        // The id is the same, so the count stays one and the title is replaced.
        app("show", "id", "n1", "title", "Aviso", "body", "Hola");
        assertEquals(1, notices.size());
        assertEquals("Aviso", notices.getNotification("n1".hashCode()).extras.getString(Notification.EXTRA_TITLE));
        shadowOf(app).denyPermissions(POST);
        Reply denied = app("show", "id", "n2");
        // Without the permission the call still answers with success, not with an error, and
        // nothing is posted.
        assertTrue(denied.answered && denied.errorCode == null);
        assertEquals(1, notices.size());
    }

    @Test
    public void aTapReachesTheUi() throws Exception {
        shadowOf(app).grantPermissions(POST);
        app("show", "id", "aviso-17", "organization_id", "org-42", "notification_id", "ntf-17");
        // The tap intent is the one saved in the notice's content intent.
        Intent tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("aviso-17".hashCode()).contentIntent).getSavedIntent();
        ActivityInfo declared = app.getPackageManager().getActivityInfo(tap.getComponent(), 0);
        // The activity is single top either in the manifest or through the intent flag, so a tap
        // while it runs arrives through onNewIntent.
        assertTrue(declared.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        controller.newIntent(tap);
        // The tap's organization and notification ids reach the UI as a notificationOpened event.
        MethodCall opened = activity.sentEvents(MainActivity.NOTIFICATION_CHANNEL).get(0);
        assertEquals("notificationOpened", opened.method);
        assertEquals(map("organization_id", "org-42", "notification_id", "ntf-17"), opened.arguments);
        // With no event channel, a second tap sends no event.
        activity.eventChannel = null;
        controller.newIntent(tap);
        assertEquals(1, activity.sentEvents(MainActivity.NOTIFICATION_CHANNEL).size());
        // A cold start from the tap keeps its ids: initialTap returns them on the first call and
        // nulls after that.
        activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(map("organization_id", "org-42", "notification_id", "ntf-17"), app("initialTap").result);
        assertEquals(map("organization_id", null, "notification_id", null), app("initialTap").result);
    }

    @Test
    public void requestPermissionAnswersOnceFromTheResult() {
        Reply asked = app("requestPermission");
        // The call stays unanswered until the permission result arrives.
        assertFalse(asked.answered);
        // The result must come back with this request code to answer the pending call.
        assertEquals(1104, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second request while one is pending is answered with busy.
        assertEquals("busy", app("requestPermission").errorCode);
        activity.onRequestPermissionsResult(1104, POST, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, asked.result);
        // A denial and an empty result array, which Android gives for an interrupted request, both
        // answer false.
        int[][] refusals = {{PackageManager.PERMISSION_DENIED}, {}};
        for (int[] refusal : refusals) {
            Reply again = app("requestPermission");
            activity.onRequestPermissionsResult(1104, POST, refusal);
            assertEquals(false, again.result);
        }
        shadowOf(app).grantPermissions(POST);
        // When the permission is already granted, the call answers true at once.
        assertEquals(true, app("requestPermission").result);
    }

    @Test
    public void batteryAndUnknownMethods() {
        PowerManager power = app.getSystemService(PowerManager.class);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(power).setIsPowerSaveMode(true);
        // The status reports both the exemption from battery optimization and power save mode.
        assertEquals(map("unrestricted", true, "power_save", true), app("batteryStatus").result);
        assertEquals(true, app("batterySettings").result);
        // The first choice is the battery optimization settings screen.
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // checkActivities makes startActivity fail for an intent that no activity resolves, so the
        // settings screen is unavailable and the call answers false.
        shadowOf(app).checkActivities(true);
        assertEquals(false, app("batterySettings").result);
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details,
                ShadowResolveInfo.newResolveInfo("Details", "com.android.settings", "Details"));
        // Once the app details screen resolves, the call falls back to it and answers true.
        assertEquals(true, app("batterySettings").result);
        assertEquals(details.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // Unknown methods answer notImplemented, which Reply records as that error code.
        assertEquals("notImplemented", app("vibrate").errorCode);
    }
}
