/*
 * Turns an exception into a short text for the build log and the error report, for the places
 * where getMessage() alone may be null or the word "null".
 */
package org.jenkinsci.plugins.cortexcloud.shared;

import hudson.Util;

/** Short descriptions of exceptions. */
public final class CortexErrors {

    private CortexErrors() {
    }

    /**
     * @param t the failure
     * @return the exception's simple class name, followed by ": " and its message when it has one
     */
    public static String describe(Throwable t) {
        String message = Util.fixEmptyAndTrim(t.getMessage());
        String name = t.getClass().getSimpleName();
        return message == null ? name : name + ": " + message;
    }
}
