package unnamed;

import java.util.concurrent.CancellationException;

public final class FlowAbortException extends CancellationException {
    // Only used to stop a flow early, so no stack trace is captured
    @Override
    public final Throwable fillInStackTrace() {
        this.setStackTrace(new StackTraceElement[0]);
        return this;
    }

    public final transient FlowCollector collector;

    public FlowAbortException(final FlowCollector collector) {
        super("Flow was aborted, no more elements needed");
        this.collector = collector;
    }
}
