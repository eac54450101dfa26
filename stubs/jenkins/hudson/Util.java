/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.Util, the string helpers that the plugin uses to
 * treat blank values as absent.
 */
package hudson;

/** Null and blank handling for strings. */
public final class Util {

    private Util() {
    }

    /** @return the trimmed value, or null when it is null or blank */
    public static String fixEmptyAndTrim(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /** @return the value, or "" when it is null */
    public static String fixNull(String s) {
        return s == null ? "" : s;
    }
}
