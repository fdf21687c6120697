package unnamed;

import android.content.Context;

import java.util.concurrent.Executor;

/**
 * A component made from the app's context and key, its provided and deferred dependencies and the
 * executor that it runs on.
 */
public final class ContextComponent {
    public final Context context;
    public final String key;
    public final Object provider;
    public final Object deferred;
    public final Executor executor;

    public ContextComponent(Context context, String key, Object provider, Object deferred, Executor executor) {
        this.context = context;
        this.key = key;
        this.provider = provider;
        this.deferred = deferred;
        this.executor = executor;
    }
}
