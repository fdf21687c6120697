package unnamed;

/**
 * A task that its owner completes; setResult makes it successful with that result.
 */
public final class TaskCompletion implements TaskHandle {
    private volatile boolean complete;
    private volatile Object result;

    public void setResult(Object result) {
        this.result = result;
        this.complete = true;
    }

    @Override
    public boolean isSuccessful() {
        return complete;
    }

    @Override
    public Object getResult() {
        return result;
    }

    @Override
    public Exception getException() {
        return null;
    }
}
