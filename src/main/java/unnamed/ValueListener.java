/*
 * A callback handed each value through onValue.
 */
package unnamed;

public interface ValueListener {
    void onValue(Object value);
}
