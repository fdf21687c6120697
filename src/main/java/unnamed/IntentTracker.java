/*
 * Holds a partial wake lock for each intent that is handed to a service, from hold until the
 * service's work for it is done and release is called with the same intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public final class IntentTracker {

    private static final String EXTRA_ID = "unnamed.wakelock_id";
    private static final SparseArray<PowerManager.WakeLock> LOCKS = new SparseArray<>();
    private static int nextId = 1;

    private IntentTracker() {
    }

    /**
     * Marks the intent and acquires its wake lock, for at most a minute.
     */
    public static Intent hold(Context context, Intent intent) {
        synchronized (LOCKS) {
            int id = nextId++;
            intent.putExtra(EXTRA_ID, id);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiFilial:Intent" + id);
            lock.setReferenceCounted(false);
            lock.acquire(60_000L);
            LOCKS.put(id, lock);
            return intent;
        }
    }

    /**
     * Releases the wake lock held for the intent; false when none was held.
     */
    public static boolean release(Intent intent) {
        int id = intent.getIntExtra(EXTRA_ID, 0);
        synchronized (LOCKS) {
            PowerManager.WakeLock lock = LOCKS.get(id);
            if (lock == null) return false;
            LOCKS.remove(id);
            lock.release();
            return true;
        }
    }
}
