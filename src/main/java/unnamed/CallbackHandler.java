/*
 * Routes callbacks from several subsystems (location updates, database transactions, task
 * completions, platform method calls, key-event replies and an HTTP upload) through one class,
 * choosing behaviour by the integer kind fixed at construction. Each interface method switches on
 * kind and casts the shared target to the type that branch expects, so a handler only works if it
 * was built with a matching kind and target pair. The database branches wrap their SQL in explicit
 * transactions and, where needed, act on the results only after committing. sendRequest posts a
 * gzip-compressed JSON payload and turns the HTTP outcome into a BackendResponse. onMethodCall
 * answers calls for app updates, trip tracking, battery settings and notifications.
 */
package unnamed;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.obsato.mifilial.MainActivity;
import com.obsato.mifilial.R;
import com.obsato.mifilial.TripLocationService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackHandler implements TransactionBody, FailureListener, ValueListener, CompletionListener, MethodHandler, ReplyHandler {

    /**
     * Selects which branch each callback method runs; onFailure, sendRequest and onKeyEventReply
     * ignore it.
     */
    public final int kind;
    /**
     * Object the chosen branch acts on, cast to a different type per kind; a kind paired with the
     * wrong target type fails with ClassCastException when the callback fires.
     */
    public final Object target;

    public CallbackHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onValue(Object value) {
        // Kind 4 ignores the delivered value and re-requests updates with the uploader's stored
        // options; every other kind forwards the value as a Location.
        switch (this.kind) {
            case 4:
                Uploader uploader = (Uploader) this.target;
                uploader.requestUpdates(uploader.options);
                return;
            default:
                ((LocationSink) this.target).onLocation((Location) value);
                return;
        }
    }

    @Override
    public Object runTransaction() {
        switch (this.kind) {
            case 11: {
                // Both statements run in one transaction, so dropped-event rows are cleared and
                // the upload timestamp is stamped together or not at all.
                DatabaseHelper helper = ((EventStore) this.target).helper;
                SQLiteDatabase database = helper.getDatabase();
                database.beginTransaction();
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + helper.clock.getTime())
                            .execute();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return null;
            }
            default: {
                UploadRequest uploadRequest = (UploadRequest) this.target;
                SQLiteDatabase database = ((DatabaseHelper) uploadRequest.first).getDatabase();
                database.beginTransaction();
                ArrayList result;
                try {
                    // DISTINCT with the join yields one row per transport context that has at
                    // least one event, e.g. a context with three events gives a single row, and
                    // contexts with no events are skipped.
                    Cursor rawQuery = database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
                    try {
                        result = new ArrayList<>();
                        while (rawQuery.moveToNext()) {
                            EventBuilder builder = EventRecord.builder();
                            builder.setBackendName(rawQuery.getString(1));
                            builder.priority = Priority.fromValue(rawQuery.getInt(2));
                            String string = rawQuery.getString(3);
                            // A null extras column stays null instead of being decoded.
                            builder.extras = string == null ? null : Base64.decode(string, Base64.DEFAULT);
                            result.add(builder.build());
                        }
                    } finally {
                        // The cursor is closed before the transaction ends, whether or not
                        // building a record throws.
                        rawQuery.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Scheduling runs only after the read transaction has committed and ended, so the
                // scheduled work never runs while the database transaction is still open.
                for (Object item : result) {
                    EventRecord record = (EventRecord) item;
                    ((Scheduler) uploadRequest.second).schedule(record, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public void onComplete(TaskHandle task) {
        switch (this.kind) {
            case 1: {
                CompletionSource completionSource = (CompletionSource) this.target;

                // Kind 1 turns the task outcome into a Result: the task's value on success,
                // otherwise an ErrorResult wrapping its exception.
                if (task.isSuccessful()) {
                    completionSource.complete(new Result(task.getResult()));
                    return;
                }

                Exception taskException = task.getException();

                if (taskException == null) {
                    // A failed task with no exception still completes the source, with a generic
                    // error, so waiters are never left hanging.
                    taskException = new Exception("Unknown error");
                }

                ErrorResult errorResult = new ErrorResult(taskException);
                completionSource.complete(new Result(errorResult));
                return;
            }
            case 3: {
                PluginHolder pluginHolder = (PluginHolder) this.target;
                UpdateCallback updateCallback = (UpdateCallback) pluginHolder.callback;

                // A failed task and a null result both give the same error reply, so the caller
                // never receives a partial answer.
                if (!task.isSuccessful()) {
                    updateCallback.error(SchemaBuilder.errorCode(3), SchemaBuilder.errorMessage(3), null);
                    return;
                }

                LocationData locationData = (LocationData) task.getResult();

                if (locationData == null) {
                    updateCallback.error(SchemaBuilder.errorCode(3), SchemaBuilder.errorMessage(3), null);
                    return;
                }

                ConnectionFlags connectionFlags = locationData.settings.flags;
                // Missing flags count as disabled; the reply is true when either flag is enabled.
                boolean primary = connectionFlags != null && connectionFlags.primaryEnabled;
                boolean secondary = connectionFlags != null && connectionFlags.secondaryEnabled;
                updateCallback.success(primary || secondary);
                return;
            }
            case 13:
                IntentTracker.release((Intent) this.target);
                return;
            case 14:
                ((ServiceHolder) this.target).completion.setResult(null);
                return;
            default:
                ((ScheduledFuture) this.target).cancel(false);
                return;
        }
    }

    @Override
    public void onFailure(Exception exception) {
        // Every failure is reported to the location sink with error code 2, whatever the
        // exception.
        LocationSink locationSink = (LocationSink) this.target;
        Log.e("Geolocator", "Error trying to get last the last known GPS location");
        locationSink.onError(2);
    }

    public BackendResponse sendRequest(UploadRequest uploadRequest) throws IOException {
        BackendConfig backendConfig = (BackendConfig) this.target;
        URL url = (URL) uploadRequest.first;
        String requestTag = ParcelWriter.logTag("CctTransportBackend");

        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url));
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend config.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backendConfig.readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed automatically; 301, 302 and 307 are handed back to the caller
        // with the target URL.
        connection.setInstanceFollowRedirects(false);

        connection.setRequestMethod("POST");

        connection.setRequestProperty("User-Agent", "datatransport/5.0.0 android/");
        connection.setRequestProperty("Content-Encoding", "gzip");

        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");

        String cookie = (String) uploadRequest.text;

        // The cookie value is sent back as an NID cookie, completing the round trip with the NID
        // parsed from Set-Cookie below.
        if (cookie != null) {
            connection.setRequestProperty("Cookie", "NID=".concat(cookie));
        }

        String apiKey = (String) uploadRequest.key;

        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }

        // Closing the gzip stream at the end of this block writes the gzip trailer, so the body is
        // complete before the response code is read below.
        try (OutputStream outputStream = connection.getOutputStream();
             GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {

            EncoderHolder encoderHolder = backendConfig.encoder;
            EncodedPayload encodedPayload = (EncodedPayload) uploadRequest.second;

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(gzipOutputStream);
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

            EncoderConfig encoderConfig = encoderHolder.config;

            JsonEncoder jsonEncoder = new JsonEncoder(bufferedWriter,
                    encoderConfig.objectEncoders, encoderConfig.valueEncoders, encoderConfig.fallbackEncoder, encoderConfig.ignoreNullValues);

            jsonEncoder.add(encodedPayload);
            jsonEncoder.finish();
            // The flush pushes buffered JSON into the gzip stream before the try-with-resources
            // closes it.
            jsonEncoder.writer.flush();

        } catch (ConnectException | UnknownHostException connectException) {

            // These are IOException subclasses, so they must be caught before the broader clause;
            // a failed connection is reported as a 500 without reading any response.
            ParcelWriter.logError("CctTransportBackend", "Couldn't open connection, returning with 500", connectException);
            return new BackendResponse(500, null, 0L, null);

        } catch (EncodingException | IOException ioException) {

            // An encoding or other write failure is reported as a 400, and nothing from the server
            // is read.
            ParcelWriter.logError("CctTransportBackend", "Couldn't encode request, returning with 400", ioException);
            return new BackendResponse(400, null, 0L, null);
        }

        int responseCode = connection.getResponseCode();

        String statusTag = ParcelWriter.logTag("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }

        ParcelWriter.logDebug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));

        ParcelWriter.logDebug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));

        // Any non-redirect status other than 200 is returned with just its code, no redirect URL
        // and a zero next-request delay.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {

            if (responseCode != 200) {
                return new BackendResponse(responseCode, null, 0L, null);
            }

            // The body is decompressed only when the response declares gzip encoding; otherwise
            // the raw stream is read.
            try (InputStream inputStream = connection.getInputStream();
                 InputStream input = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                         ? new GZIPInputStream(inputStream)
                         : inputStream) {

                InputStreamReader inputStreamReader = new InputStreamReader(input);
                long nextRequestMillis = JsonReader.parse(new BufferedReader(inputStreamReader)).millis;

                String nidCookie = null;
                String setCookie = connection.getHeaderField("Set-Cookie");

                if (setCookie != null) {
                    // Example: "a=1; NID=xyz=abc; Path=/" splits into parts, "NID=xyz=abc" splits
                    // with limit 2 into "NID" and "xyz=abc", so nidCookie becomes "xyz=abc"; only
                    // the first NID is kept.
                    for (String part : setCookie.split(";")) {
                        String[] pair = part.trim().split("=", 2);
                        if (pair.length == 2 && pair[0].equals("NID")) {
                            nidCookie = pair[1];
                            break;
                        }
                    }
                }

                return new BackendResponse(responseCode, null, nextRequestMillis, nidCookie);
            }
        }

        // Reached only for 301, 302 and 307; the Location header becomes the redirect URL with no
        // delay and no cookie.
        URL location = new URL(connection.getHeaderField("Location"));

        return new BackendResponse(responseCode, location, 0L, null);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, UpdateCallback result) {
        switch (this.kind) {

            case 9: {
                UpdateManager updateManager = (UpdateManager) this.target;
                String method = methodCall.method;

                switch (method) {

                    case "progress":
                        result.success(UpdateManager.progress);
                        return;

                    case "download": {
                        // Only the caller that wins the false-to-true swap starts a download;
                        // others get "busy" while the flag remains set.
                        if (!UpdateManager.downloading.compareAndSet(false, true)) {
                            result.error("busy", "Ya hay una actualización descargándose.", null);
                            return;
                        }

                        String url = (String) methodCall.argument("url");
                        // Missing arguments fall back to empty strings and zero, so the task
                        // always receives non-null values.
                        String downloadUrl = url == null ? "" : url;

                        String sha256 = (String) methodCall.argument("sha256");
                        String expectedHash = sha256 != null ? sha256 : "";

                        Number build = (Number) methodCall.argument("build");
                        long buildNumber = build != null ? build.longValue() : 0L;

                        Number bytes = (Number) methodCall.argument("bytes");
                        long fileSize = bytes != null ? bytes.longValue() : 0L;

                        // The reply is not sent here; the task receives the result callback and
                        // answers from the executor.
                        UpdateManager.executor.execute(new ApkDownloadTask(
                                updateManager, downloadUrl, expectedHash, buildNumber, fileSize, result));
                        return;
                    }

                    case "install":
                        try {
                            // Both the APK and the metadata file must exist; otherwise the thrown
                            // exception falls to the catch and the caller gets the install error.
                            if (!updateManager.apkFile().isFile() || !updateManager.metadataFile().isFile()) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }

                            // On API 26 and above, without permission to install packages the user
                            // is sent to the unknown-sources settings page and the reply is
                            // "permission", so the caller can try again after it is granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    && !updateManager.activity.getPackageManager().canRequestPackageInstalls()) {
                                Uri uri = Uri.parse("package:" + updateManager.activity.getPackageName());
                                updateManager.activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri));
                                result.success("permission");
                                return;
                            }

                            Context context = updateManager.activity;
                            // The authority is the package name plus ".updates", which has to
                            // match the app's declared file provider or getUriForFile throws.
                            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", updateManager.apkFile());

                            updateManager.activity.startActivity(new Intent("android.intent.action.VIEW")
                                    .setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

                            // The reply "installer" means only that the installer screen was
                            // launched, not that installation finished.
                            result.success("installer");
                            return;

                        } catch (Exception e) {
                            result.error("install", "No pudimos abrir el instalador. Volvé a intentar.", null);
                            return;
                        }

                    default:
                        result.notImplemented();
                        return;
                }
            }

            default: {
                MainActivity mainActivity = (MainActivity) this.target;
                String method = methodCall.method;

                if (method.equals("startTracking")) {

                    try {
                        Intent intent = new Intent(mainActivity, TripLocationService.class);
                        Integer tripId = (Integer) methodCall.argument("trip_id");
                        // A missing trip_id or expiry becomes 0; string arguments may pass through
                        // as null extras.
                        intent.putExtra("trip_id", tripId != null ? tripId.intValue() : 0)
                                .putExtra("session_id", (String) methodCall.argument("session_id"))
                                .putExtra("token", (String) methodCall.argument("token"))
                                .putExtra("base", (String) methodCall.argument("base"));
                        Number expiry = (Number) methodCall.argument("expiry");
                        intent.putExtra("expiry", expiry != null ? expiry.longValue() : 0L);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From API 26 on, the service is started through the
                            // foreground-service helper; older versions use a plain startService.
                            NotificationHelper.startForegroundService(mainActivity, intent);
                        } else {
                            mainActivity.startService(intent);
                        }

                        // Keep the screen on while a trip is tracked.
                        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // The shared tracking state is built from the intent's extras, so it
                        // reports exactly what the service was handed, including the 0 defaults.
                        TripLocationService.trackingState = MapUtils.mapOf(
                                new KeyValue("active", Boolean.TRUE),
                                new KeyValue("trip_id", intent.getIntExtra("trip_id", 0)),
                                new KeyValue("session_id", intent.getStringExtra("session_id")),
                                new KeyValue("expiry", intent.getLongExtra("expiry", 0L)));
                        result.success(Boolean.TRUE);

                    } catch (Exception e) {
                        // Any failure while starting, including a wrong argument type, gives a
                        // single tracking_start error.
                        result.error("tracking_start", "No se pudo iniciar el recorrido de Android.", null);
                    }

                } else if (method.equals("stopTracking")) {

                    mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // commit writes the cleared trip preferences synchronously, before the service
                    // is stopped.
                    mainActivity.getSharedPreferences("mifilial_active_trip", Context.MODE_PRIVATE).edit().clear().commit();
                    // The state is reset to a single inactive flag, so later trackingStatus calls
                    // no longer report trip details.
                    TripLocationService.trackingState = Collections.singletonMap("active", Boolean.FALSE);
                    mainActivity.stopService(new Intent(mainActivity, TripLocationService.class));
                    result.success(null);

                } else if (method.equals("recoverTracking")) {

                    // The stored trip is restored first, so the reply carries whatever state
                    // restoring produced.
                    mainActivity.restoreActiveTrip();
                    result.success(TripLocationService.trackingState);

                } else if (method.equals("trackingStatus")) {

                    result.success(TripLocationService.trackingState);

                } else if (method.equals("batteryStatus")) {

                    // Reports whether the app is exempt from battery optimizations and whether
                    // power-save mode is on.
                    PowerManager powerManager = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);

                    result.success(MapUtils.mapOf(
                            new KeyValue("unrestricted", powerManager.isIgnoringBatteryOptimizations(mainActivity.getPackageName())),
                            new KeyValue("power_save", powerManager.isPowerSaveMode())));

                } else if (method.equals("batterySettings")) {

                    try {
                        // If the battery optimization settings screen cannot be opened, the app
                        // details page is tried; the reply is false only when both fail, and this
                        // call never returns an error.
                        mainActivity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        try {
                            Uri uri = Uri.parse("package:" + mainActivity.getPackageName());
                            mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri));
                            result.success(Boolean.TRUE);
                        } catch (Exception e1) {
                            result.success(Boolean.FALSE);
                        }
                    }

                } else if (method.equals("initialTap")) {

                    // Returns the organization and notification ids placed in the launch intent by
                    // a notification tap from the "show" branch below; either may be null.
                    result.success(MapUtils.mapOf(
                            new KeyValue("organization_id", mainActivity.getIntent().getStringExtra("mifilial_org")),
                            new KeyValue("notification_id", mainActivity.getIntent().getStringExtra("mifilial_notice"))));

                    // The extras are removed after replying, so each tap is reported once and
                    // later calls return nulls.
                    mainActivity.getIntent().removeExtra("mifilial_org");
                    mainActivity.getIntent().removeExtra("mifilial_notice");

                } else if (method.equals("createChannel")) {

                    mainActivity.createNotificationChannel();
                    result.success(null);

                } else if (method.equals("show")) {

                    // The channel is created before posting so the notification has a channel to
                    // use.
                    mainActivity.createNotificationChannel();

                    int sdk = Build.VERSION.SDK_INT;
                    // On API 33 and above without notification permission, nothing is posted but
                    // the call still succeeds with null.
                    if (sdk >= Build.VERSION_CODES.TIRAMISU && mainActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        result.success(null);
                    } else {
                        // The tap intent carries the organization and notification ids that
                        // initialTap later reads back.
                        Intent intent = new Intent(mainActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("mifilial_org", (String) methodCall.argument("organization_id"));
                        intent.putExtra("mifilial_notice", (String) methodCall.argument("notification_id"));

                        String requestId = (String) methodCall.argument("id");
                        // The request code is the hash of the id, with "0" used when the id is
                        // missing.
                        PendingIntent activity = PendingIntent.getActivity(mainActivity,
                                (requestId == null ? "0" : requestId).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification.Builder builder;
                        if (sdk >= Build.VERSION_CODES.O) {
                            builder = NotificationHelper.createBuilder(mainActivity);
                        } else {
                            builder = new Notification.Builder(mainActivity);
                        }

                        String title = (String) methodCall.argument("title");
                        // Title and body fall back to fixed defaults when missing.
                        String body = (String) methodCall.argument("body");
                        builder.setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(title == null ? "MiFilial" : title)
                                .setContentText(body == null ? "Tenés un aviso nuevo" : body)
                                .setContentIntent(activity)
                                .setAutoCancel(true);

                        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                        String notificationId = (String) methodCall.argument("id");
                        // The notification id is the hash of the same id, but falls back to
                        // "MiFilial" rather than "0"; posting again with the same id replaces the
                        // earlier notification.
                        notificationManager.notify((notificationId != null ? notificationId : "MiFilial").hashCode(), builder.build());
                        result.success(null);
                    }

                } else if (!method.equals("requestPermission")) {

                    result.notImplemented();

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && mainActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                    // Only one permission request may be pending; the stored callback is answered
                    // later rather than here, and a second request meanwhile gets "busy".
                    if (mainActivity.permissionCallback != null) {
                        result.error("busy", "Permission request pending", null);
                    } else {
                        mainActivity.permissionCallback = result;
                        mainActivity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1104);
                    }

                } else {
                    // Below API 33, or when permission is already granted, the reply is true at
                    // once.
                    result.success(Boolean.TRUE);
                }
                return;
            }
        }
    }

    @Override
    public void onKeyEventReply(Object obj) {
        // The target is another CallbackHandler, whose own target is the key-event handler that
        // receives the result.
        CallbackHandler callbackHandler = (CallbackHandler) this.target;

        boolean handled = false;

        // A null reply or a JSON object without a boolean "handled" leaves handled false, so the
        // event is reported as unhandled.
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }

        ((KeyEventHandler) callbackHandler.target).onHandled(handled);
    }
}
