package unnamed;

/**
 * The app's component, whose key names what belongs to it.
 */
public interface AppComponent {
    String getKey();
}
