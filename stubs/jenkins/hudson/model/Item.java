/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.model.Item, a job or folder. Permission checks
 * pass: the stand-in has one user, an administrator.
 */
package hudson.model;

import hudson.security.Permission;

/** A job or folder. */
public interface Item {

    /** Permission to change the item's configuration. */
    Permission CONFIGURE = new Permission("Item/Configure");

    /** Passes: the stand-in's only user may do everything. */
    default void checkPermission(Permission permission) {
    }
}
