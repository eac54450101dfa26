/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.EnvVars, a build environment as a map whose names
 * compare case-insensitively, with expand() replacing $VAR and ${VAR} by their values.
 */
package hudson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Environment variables of a build. */
public class EnvVars extends TreeMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** $NAME or ${NAME}. */
    private static final Pattern VARIABLE = Pattern.compile("\\$(?:\\{([^}]+)\\}|([A-Za-z_][A-Za-z0-9_]*))");

    /** An empty environment. */
    public EnvVars() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /** A copy of the given variables. */
    public EnvVars(Map<String, String> values) {
        this();
        putAll(values);
    }

    /**
     * Replaces each $NAME and ${NAME} by its value; a variable that is not set stays as written.
     *
     * @param s text, or null
     * @return the expanded text, or null for null
     */
    public String expand(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = get(m.group(1) != null ? m.group(1) : m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
