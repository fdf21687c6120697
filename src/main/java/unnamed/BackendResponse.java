package unnamed;

import java.net.URL;

/**
 * The outcome of an upload: the HTTP status, the redirect target, the delay the server asks for
 * before the next request, and the NID cookie it set.
 */
public final class BackendResponse {
    public final int code;
    public final URL redirect;
    public final long nextRequestMillis;
    public final String cookie;

    public BackendResponse(int code, URL redirect, long nextRequestMillis, String cookie) {
        this.code = code;
        this.redirect = redirect;
        this.nextRequestMillis = nextRequestMillis;
        this.cookie = cookie;
    }
}
