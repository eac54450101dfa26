/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.AbortException, the exception a build step throws
 * to stop the build with a message and no stack trace.
 */
package hudson;

import java.io.IOException;

/** Stops a build step; the message is all the user sees. */
public class AbortException extends IOException {

    private static final long serialVersionUID = 1L;

    /** @param message the text to show in the build log */
    public AbortException(String message) {
        super(message);
    }
}
