/*
 * The trip channel, on which TripLocationService shows its ongoing notification (API 26 and
 * later).
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationFactory {

    /**
     * Both the channel and every builder from newBuilder use this id, so notices built here appear
     * on the trip channel.
     */
    public static final String CHANNEL_ID = "mifilial_trip";

    private NotificationFactory() {
    }

    public static NotificationChannel createChannel() {
        // Low importance shows the ongoing trip notice without sound.
        return new NotificationChannel(CHANNEL_ID, "Recorrido compartido", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder newBuilder(Context context) {
        // This constructor takes a channel id and needs API 26 or later.
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
