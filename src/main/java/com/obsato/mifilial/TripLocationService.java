/*
 * Runs as a foreground service that shares the phone's location for one trip. onStartCommand takes
 * trip id, session, token, base URL and expiry from the intent, or from the saved copy after a
 * restart with a null intent. It validates them, persists the intent, shows an ongoing
 * notification with a Pausar action, holds a wake lock and registers for GPS and network fixes.
 * onLocationChanged filters stale, expired, too-frequent, inaccurate and implausibly fast fixes,
 * then queues a PositionUploadTask on a single-thread executor. Status reaches MainActivity
 * through the static trackingState map, which is reassigned rather than edited in place.
 */
package com.obsato.mifilial;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Checks;
import unnamed.Encodings;
import unnamed.FileUtils;
import unnamed.ForegroundCompat;
import unnamed.KeyValue;
import unnamed.Lists;
import unnamed.LocationPollTask;
import unnamed.LocationRequests;
import unnamed.MapUtils;
import unnamed.NotificationFactory;
import unnamed.PositionUploadTask;
import unnamed.ChannelSetup;
import unnamed.Strings;
import unnamed.TripStopTask;

public final class TripLocationService extends Service implements LocationListener {

    /**
     * Volatile, so readers on other threads see each newly assigned map. Writers replace the whole
     * map, so readers must tolerate missing keys.
     */
    public static volatile Map trackingState;
    /**
     * A single worker runs uploads and the stop request strictly in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Claimed with compareAndSet in onLocationChanged to keep one sample in flight. The shown code
     * clears it only when a claimed fix is rejected.
     */
    public final AtomicBoolean sampling = new AtomicBoolean(false);
    /**
     * Main-thread handler that runs pollTask.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LocationPollTask pollTask = new LocationPollTask(4, this);
    public LocationManager locationManager;

    public PowerManager.WakeLock wakeLock;
    public int tripId;
    /**
     * onStartCommand turns null extras into "", so this field and the next two are never null and
     * are checked by length.
     */
    public String sessionId = "";

    public String authToken = "";
    public String baseUrl = "";
    /**
     * Wall-clock milliseconds. Fixes at or after this time are ignored, and it also bounds the
     * wake-lock timeout.
     */
    public long expiryMillis;
    /**
     * elapsedRealtime of the last claimed sample, used for the 4.5 s spacing.
     */
    public long lastSampleTime;
    /**
     * Copy of the last accepted fix, used as the reference for the speed check.
     */
    public Location lastLocation;
    /**
     * The fix's elapsed-realtime timestamp, converted from nanoseconds to milliseconds.
     */
    public long lastFixTimeMs;
    public long requestStartTime;
    public long lastUploadTime;

    static {
        // Estado compartido con MainActivity.
        Map initial = Collections.singletonMap("active", Boolean.FALSE);
        // The initial state is inactive, so MainActivity's check against Boolean.TRUE is false
        // before any trip starts.
        trackingState = initial;
    }

    /**
     * Concatenates base and path (a null base becomes "null") and returns only the HTTP status,
     * without reading a body. Redirects are not followed, so a 3xx comes back as the status.
     */
    public static int postJson(String base, String path, String token, JSONObject body) throws IOException {
        URLConnection raw = new URL(String.valueOf(base) + path).openConnection();
        HttpURLConnection connection = (HttpURLConnection) raw;
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                String json = body.toString();
                byte[] bytes = json.getBytes(Encodings.TEXT_CHARSET);
                out.write(bytes);
            } catch (Throwable error) {
                // Closes the stream without losing the original error, then rethrows it.
                Checks.closeFinally(out, error);
                throw error;
            }
            // On success the stream is closed before the status is read; the finally block always
            // disconnects.
            out.close();
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    public final void stopTracking() {
        // Empties the "mifilial_active_trip" preferences synchronously with commit before anything
        // else.
        getSharedPreferences("mifilial_active_trip", MODE_PRIVATE).edit().clear().commit();
        int id = this.tripId;
        String session = this.sessionId;
        String token = this.authToken;
        String urlBase = this.baseUrl;
        // The stop request is queued only when id, session and token are usable; baseUrl is not
        // checked here.
        if (id > 0 && session.length() > 0 && token.length() > 0) {
            TripStopTask stop = new TripStopTask(this, urlBase, id, session, token);
            executor.execute(stop);
        }
        // stopSelf leads to onDestroy, whose executor shutdown still lets the queued stop task
        // run.
        stopSelf();
    }

    public final void startLocationUpdates() {
        requestStartTime = SystemClock.elapsedRealtime();
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // With neither permission, the error is merged into the existing state, keeping "active"
        // and the trip fields, and nothing is requested.
        if (!fine && !coarse) {
            trackingState = MapUtils.plus(trackingState, Collections.singletonMap("error", "Falta permiso de ubicación. Habilitalo desde Ajustes."));
            return;
        }
        try {
            if (locationManager != null) {
                // Drops earlier registrations so a repeated start does not register this listener
                // twice.
                locationManager.removeUpdates(this);
            }
        } catch (Exception ignored) {
            // Puede no haber actualizaciones para remover; no cambia el estado del recorrido.
        }

        // Both providers feed the same listener when allowed, so their fixes interleave and are
        // throttled in onLocationChanged.
        List<String> providers = Lists.listOf(new String[]{"gps", "network"});
        for (String providerName : providers) {
            // Sin permiso preciso solo se usa el proveedor de red.
            if (!Checks.areEqual(providerName, "gps") || fine) {
                try {
                    if (locationManager != null) {
                        List<String> allProviders = locationManager.getAllProviders();
                        // Providers the device lacks are skipped without an error.
                        if (allProviders != null && allProviders.contains(providerName)) {
                            // API 31 and later use a LocationRequest from the LocationRequests
                            // helpers on the main executor. Older versions ask for 5000 ms and 0 m
                            // on the main looper, so fixes always arrive on the main thread.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                                LocationRequests.prepare();
                                LocationRequest request = LocationRequests.withMaxDelay(LocationRequests.withMinInterval(
                                        LocationRequests.withQuality(LocationRequests.newBuilder()))).build();
                                if (locationManager != null) {
                                    locationManager.requestLocationUpdates(providerName, request, getMainExecutor(), this);
                                }
                            } else {
                                if (locationManager != null) {
                                    locationManager.requestLocationUpdates(providerName, 5000L, 0.0f, this, Looper.getMainLooper());
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    // A failure on one provider only merges a message; the loop still tries the
                    // next provider.
                    trackingState = MapUtils.plus(trackingState, Collections.singletonMap("error", "Buscando señal GPS. Se reintentará automáticamente."));
                }
            }
        }
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Polling stops first, so pollTask does not run during teardown.
        handler.removeCallbacks(pollTask);
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } catch (Exception ignored) {
            // Puede no haber actualizaciones para remover; no cambia el estado del recorrido.
        }

        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        // Dropping the reference lets the next onStartCommand create a fresh lock.
        this.wakeLock = null;
        // The state resets to only "active": false, dropping trip fields and any error.
        trackingState = Collections.singletonMap("active", Boolean.FALSE);
        this.authToken = "";
        // Queued tasks still run, but new submissions are not accepted.
        this.executor.shutdown();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override // android.location.LocationListener
    public void onLocationChanged(Location loc) {
        try {
            // Fixes more than 2 minutes old by wall clock are dropped, for example a cached fix
            // from 3 minutes ago.
            if (System.currentTimeMillis() - loc.getTime() > 120_000L) {
                return;
            }
            // After expiry fixes are ignored, but the service keeps running.
            if (System.currentTimeMillis() >= this.expiryMillis) {
                return;
            }
            // Al menos 4,5 s entre muestras y una sola muestra en curso a la vez.
            if (SystemClock.elapsedRealtime() - this.lastSampleTime < 4500L) {
                return;
            }
            // If an earlier sample still holds the flag, this fix is dropped.
            if (!sampling.compareAndSet(false, true)) {
                return;
            }
            // The timestamp is set only after a successful claim, so dropped fixes do not delay
            // the next one.
            this.lastSampleTime = SystemClock.elapsedRealtime();
            // Accuracy must be present, finite (the abs check rejects NaN and infinity) and within
            // 0 to 5000 m.
            if (!loc.hasAccuracy() || !(Math.abs(loc.getAccuracy()) <= Float.MAX_VALUE)
                    || loc.getAccuracy() < 0.0f || loc.getAccuracy() > 5000.0f) {
                // The flag is released because no upload is queued for this fix.
                this.sampling.set(false);
                trackingState = MapUtils.plus(trackingState, Collections.singletonMap("error", "Buscando ubicación. Revisá que el GPS esté activado."));
            } else {
                this.lastFixTimeMs = loc.getElapsedRealtimeNanos() / 1_000_000L;
                Location previous = this.lastLocation;
                // Descarta saltos a más de 55 m/s entre dos lecturas precisas.
                if (previous != null && previous.getAccuracy() <= 60.0f && loc.getAccuracy() <= 60.0f && loc.getTime() > previous.getTime()) {
                    float speedMps = loc.distanceTo(previous) / ((loc.getTime() - previous.getTime()) / 1000.0f);
                    if (speedMps > 55.0f) {
                        this.sampling.set(false);
                        return;
                    }
                }
                // Copied so later changes to the passed object cannot alter the reference.
                this.lastLocation = new Location(loc);
                int id = this.tripId;
                String session = this.sessionId;
                String token = this.authToken;
                String urlBase = this.baseUrl;
                // Formats the fix time in UTC with milliseconds and a literal Z suffix.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                JSONObject locationJson = new JSONObject().put("latitude", loc.getLatitude()).put("longitude", loc.getLongitude());
                double rawAccuracy = loc.getAccuracy();
                // Clamps accuracy to 0 to 100000 m; fixes reaching here are already within 0 to
                // 5000.
                if (rawAccuracy < 0.0d) {
                    rawAccuracy = 0.0d;
                } else if (rawAccuracy > 100000.0d) {
                    rawAccuracy = 100000.0d;
                }
                JSONObject body = locationJson.put("accuracy", rawAccuracy).put("sampled_at", sdf.format(new Date(loc.getTime())));
                // The task receives copies of the trip fields taken above, the body and the fix.
                PositionUploadTask post = new PositionUploadTask(this, urlBase, id, session, token, body, loc);
                executor.execute(post);
            }
        } catch (JSONException e) {
            // Rethrows the JSONException unchanged as an undeclared exception.
            throw sneakyThrow(e);
        }
    }

    @Override // android.location.LocationListener
    public void onProviderDisabled(String provider) {
        // A disabled provider only adds a message; updates stay registered.
        trackingState = MapUtils.plus(trackingState, Collections.singletonMap("error", "Esperando señal GPS. La reconexión es automática."));
    }

    @Override // android.location.LocationListener
    public void onProviderEnabled(String provider) {
        // Only the message changes; "active" and the trip fields are kept.
        trackingState = MapUtils.plus(trackingState, Collections.singletonMap("error", "Recuperando señal GPS automáticamente…"));
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent is replaced with the stored trip intent; if none exists, the service
            // stops below.
            intent = FileUtils.loadTripIntent(this);
        }
        // The stop action is handled before any validation, so Pausar works even without trip
        // extras.
        if (Checks.areEqual(intent != null ? intent.getAction() : null, "com.obsato.mifilial.STOP_TRACKING")) {
            stopTracking();
            return START_NOT_STICKY;
        }
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Missing extras become 0 or "", which the checks below reject.
        this.tripId = intent.getIntExtra("trip_id", 0);
        String session = intent.getStringExtra("session_id");
        if (session == null) {
            session = "";
        }
        this.sessionId = session;
        String token = intent.getStringExtra("token");
        if (token == null) {
            token = "";
        }
        this.authToken = token;
        String base = intent.getStringExtra("base");
        if (base == null) {
            base = "";
        }
        this.baseUrl = base;
        this.expiryMillis = intent.getLongExtra("expiry", 0L);
        if (this.tripId <= 0 || this.sessionId.length() == 0 || this.authToken.length() == 0) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only https base URLs and unexpired trips are started.
        if (!Strings.startsWith(this.baseUrl, "https://") || this.expiryMillis <= System.currentTimeMillis()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // A failed save is ignored, and tracking proceeds without a restorable copy.
            FileUtils.saveTripIntent(this, intent);
        } catch (Exception ignored) {
            // Si no se puede guardar, el recorrido sigue igual.
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel must exist before the notification is posted on API 26 and later.
            ChannelSetup.prepare();
            manager.createNotificationChannel(NotificationFactory.createChannel());
        }
        // Tapping the notification opens MainActivity; Pausar sends STOP_TRACKING back to this
        // service.
        Intent openIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPending = PendingIntent.getActivity(this, 1801, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stopIntent = new Intent(this, TripLocationService.class).setAction("com.obsato.mifilial.STOP_TRACKING");
        PendingIntent stopPending = PendingIntent.getService(this, 1802, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? NotificationFactory.newBuilder(this)
                : new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("MiFilial · recorrido compartido")
                .setContentText("La ubicación sigue activa al cambiar de app. Tocá Pausar para detenerla.")
                .setContentIntent(openPending)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "Pausar", stopPending).build())
                .build();
        // API 29 and later go through ForegroundCompat; earlier versions use notification id 1800.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ForegroundCompat.startForeground(this, notification);
        } else {
            startForeground(1800, notification);
        }
        // A lock that is still held is reused on repeated starts.
        if (this.wakeLock == null || !this.wakeLock.isHeld()) {
            this.wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiFilial:TripLocation");
            if (this.wakeLock != null) {
                // Not reference-counted, so one release frees it no matter how often it was
                // acquired.
                this.wakeLock.setReferenceCounted(false);
                // Hasta el vencimiento del recorrido, entre 1 s y 8 h.
                long timeout = this.expiryMillis - System.currentTimeMillis();
                if (timeout < 1_000L) {
                    timeout = 1_000L;
                } else if (timeout > 28_800_000L) {
                    timeout = 28_800_000L;
                }
                this.wakeLock.acquire(timeout);
            }
        }
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Permission is checked again after going foreground; with neither permission the service
        // stops.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            startLocationUpdates();
            // Replaces the whole map, so any error merged during startLocationUpdates is not kept.
            trackingState = MapUtils.mapOf(
                    new KeyValue("active", Boolean.TRUE),
                    new KeyValue("trip_id", Integer.valueOf(this.tripId)),
                    new KeyValue("session_id", this.sessionId),
                    new KeyValue("expiry", Long.valueOf(this.expiryMillis))
            );
            // Removing before posting keeps a repeated start from scheduling pollTask twice.
            handler.removeCallbacks(pollTask);
            handler.post(pollTask);
        } catch (Exception ignored) {
            // Se informa el error y se detiene el servicio.
            // The failure state drops trip fields and keeps only the error.
            trackingState = MapUtils.mapOf(
                    new KeyValue("active", Boolean.FALSE),
                    new KeyValue("error", "No se pudo iniciar el GPS del teléfono.")
            );
            stopSelf();
        }
        // The same value is returned on success and after the failure path's stopSelf.
        return START_STICKY;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // Relanza la excepción sin declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original exception escape; the RuntimeException return type
        // only lets callers write throw.
        throw (T) thrown;
    }

}
