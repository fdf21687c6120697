/*
 * Wraps one EncoderConfig, which BackendConfig carries as its encoder field.
 */
package unnamed;

public final class EncoderHolder {
    public final EncoderConfig config;

    public EncoderHolder(EncoderConfig config) {
        this.config = config;
    }
}
