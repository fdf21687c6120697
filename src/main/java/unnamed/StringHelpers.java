/*
 * String joining helpers: concat appends the number in decimal, so concat("s", 7) gives "s7".
 */
package unnamed;

public final class StringHelpers {

    private StringHelpers() {
    }

    public static String concat(String text, int number) {
        return text + number;
    }

    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
