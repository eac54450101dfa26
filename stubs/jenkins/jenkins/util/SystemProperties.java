/*
 * Stand-in for Jenkins (stubs/jenkins): jenkins.util.SystemProperties, settings read from JVM
 * system properties (-Dname=value).
 */
package jenkins.util;

/** Reads JVM system properties. */
public final class SystemProperties {

    private SystemProperties() {
    }

    /** @return the property as an integer, or the default when unset or not a number */
    public static Integer getInteger(String name, Integer defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }
}
