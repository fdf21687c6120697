package unnamed;

/**
 * The outcome of a task: its value, or an {@link ErrorResult}.
 */
public final class Result {
    public final Object value;

    public Result(Object value) {
        this.value = value;
    }
}
