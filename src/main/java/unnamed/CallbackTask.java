package unnamed;

/**
 * Answers a download on the main thread: kind 0 succeeds, kind 1 gives the download error.
 */
public final class CallbackTask implements Runnable {
    public final UpdateCallback callback;
    public final int kind;

    public CallbackTask(UpdateCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            callback.success(Boolean.TRUE);
        } else {
            callback.error("download", "No pudimos descargar la actualización. Volvé a intentar.", null);
        }
    }
}
