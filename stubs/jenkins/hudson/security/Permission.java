/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.security.Permission, a named right that a check
 * asks for.
 */
package hudson.security;

/** A named right. */
public final class Permission {

    public final String name;

    /** @param name the permission's name */
    public Permission(String name) {
        this.name = name;
    }
}
