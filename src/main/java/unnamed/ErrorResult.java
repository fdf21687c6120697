/*
 * Carries the exception of a failed outcome as a plain value.
 */
package unnamed;

public final class ErrorResult {
    public final Exception exception;

    public ErrorResult(Exception exception) {
        this.exception = exception;
    }
}
