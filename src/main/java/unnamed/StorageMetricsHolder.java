/*
 * Wraps one storage metrics value, set once at construction.
 */
package unnamed;

public final class StorageMetricsHolder {
    public final Object storageMetrics;

    public StorageMetricsHolder(Object storageMetrics) {
        this.storageMetrics = storageMetrics;
    }
}
