package unnamed;

/**
 * How uploads to the backend are made: the read timeout and the encoders of the payload.
 */
public final class BackendConfig {
    public final int readTimeout;
    public final EncoderHolder encoder;

    public BackendConfig(int readTimeout, EncoderHolder encoder) {
        this.readTimeout = readTimeout;
        this.encoder = encoder;
    }
}
