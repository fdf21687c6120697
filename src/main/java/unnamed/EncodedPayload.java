package unnamed;

import java.util.List;

/**
 * The batch of log requests that one upload sends.
 */
public final class EncodedPayload {
    public final List<?> requests;

    public EncodedPayload(List<?> requests) {
        this.requests = requests;
    }
}
