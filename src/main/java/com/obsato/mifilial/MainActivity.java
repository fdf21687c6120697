/*
 * Bridges this activity and the trip-tracking service. On every resume it either keeps the screen
 * on for an active trip, or restarts a saved trip when location permission allows and marks the
 * shared TripLocationService.trackingState as active. Intents that carry an organization extra are
 * forwarded to eventChannel as "notificationOpened" events. Permission results for request 1104 go
 * once to permissionCallback.
 */
package com.obsato.mifilial;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import java.util.Map;

import unnamed.ActivityBase;
import unnamed.CallbackHandler;
import unnamed.ChannelSetup;
import unnamed.Checks;
import unnamed.EventSink;
import unnamed.FileUtils;
import unnamed.KeyValue;
import unnamed.MapUtils;
import unnamed.NotificationHelper;
import unnamed.UpdateCallback;
import unnamed.UpdateManager;

public final class MainActivity extends ActivityBase {

    public static final int UNSET_VALUE = 0;

    /**
     * While this is null, notification-open events are dropped, not queued.
     */
    public EventSink eventChannel;
    /**
     * One-shot callback; onRequestPermissionsResult clears it after delivering the first result
     * for request 1104.
     */
    public UpdateCallback permissionCallback;

    /**
     * The channels that the UI calls, and the one on which it hears of notification taps.
     */
    public static final String APP_CHANNEL = "com.obsato.mifilial/app";
    public static final String UPDATE_CHANNEL = "com.obsato.mifilial/updates";
    public static final String NOTIFICATION_CHANNEL = "com.obsato.mifilial/notifications";

    @Override
    public void configureChannels() {
        setMethodHandler(APP_CHANNEL, new CallbackHandler(UNSET_VALUE, this));
        setMethodHandler(UPDATE_CHANNEL, new CallbackHandler(9, new UpdateManager(this)));
        eventChannel = eventSink(NOTIFICATION_CHANNEL);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the organization extra gates the event; the notice id may be null and is sent as
        // is.
        if (intent.hasExtra("mifilial_org")) {
            EventSink channel = eventChannel;
            if (channel != null) {
                Map args = MapUtils.mapOf(
                        new KeyValue("organization_id", intent.getStringExtra("mifilial_org")),
                        new KeyValue("notification_id", intent.getStringExtra("mifilial_notice"))
                );
                channel.send("notificationOpened", args, null);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        restoreActiveTrip();
    }

    public final void restoreActiveTrip() {
        // The service replaces the whole map, so a missing "active" key or a null value counts as
        // inactive.
        if (Checks.areEqual(TripLocationService.trackingState.get("active"), Boolean.TRUE)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        // The flag is cleared before the restore attempt and re-added only after the service
        // starts, so a failed restore leaves the screen free to sleep.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent saved = FileUtils.loadTripIntent(this);
        if (saved == null) return;
        // Either permission is enough, matching the service, which stops itself only when both are
        // missing.
        boolean hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasLocationPermission) return;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationHelper.startForegroundService(this, saved);
            } else {
                startService(saved);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // State is written here rather than waiting for the service's onStartCommand, so the
            // UI shows the reconnecting message at once. Missing extras become 0, null or 0L.
            TripLocationService.trackingState = MapUtils.mapOf(
                    new KeyValue("active", Boolean.TRUE),
                    new KeyValue("trip_id", saved.getIntExtra("trip_id", 0)),
                    new KeyValue("session_id", saved.getStringExtra("session_id")),
                    new KeyValue("expiry", saved.getLongExtra("expiry", 0L)),
                    new KeyValue("error", "Reconectando el recorrido automáticamente…")
            );
        } catch (Exception ignored) {
            // Si no se puede iniciar el servicio, se vuelve a intentar en el próximo onResume.
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1104) {
            UpdateCallback callback = permissionCallback;
            if (callback != null) {
                // An empty grantResults array reports false, and only the first entry is
                // considered.
                callback.success(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
            // Cleared even when no callback was set, so a later result can never reach a stale
            // callback.
            permissionCallback = null;
        }
    }

    public final void createNotificationChannel() {
        // Notification channels are created only on API 26 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Crear el canal de notificaciones.
            ChannelSetup.prepare();
            NotificationChannel channel = NotificationHelper.createChannel();
            NotificationHelper.configureChannel(channel);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

}
