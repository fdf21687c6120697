package unnamed;

/**
 * Called before the notification channel APIs (API 26 and later) are used; nothing to prepare.
 */
public final class ChannelSetup {

    private ChannelSetup() {
    }

    public static void prepare() {
    }
}
