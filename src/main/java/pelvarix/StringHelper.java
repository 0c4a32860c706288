package pelvarix;

/**
 * Null-safe string checks.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /** True for null or a string of length 0. */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** True for null, empty, or a string of whitespace only. */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** A value is valid when it holds something other than whitespace. */
    public static boolean isValid(String str) {
        return !isBlank(str);
    }
}
