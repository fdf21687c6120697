package unnamed;

import java.util.Map;

/**
 * A call from the UI on a method channel: the method's name and its named arguments.
 */
public final class MethodCall {
    public final String method;
    public final Map arguments;

    public MethodCall(String method, Map arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument, or null when it or the whole argument map is missing.
     */
    public Object argument(String name) {
        return arguments == null ? null : arguments.get(name);
    }
}
