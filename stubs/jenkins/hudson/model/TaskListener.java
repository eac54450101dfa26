/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.model.TaskListener, where a build step writes its
 * log. NULL discards everything.
 */
package hudson.model;

import java.io.OutputStream;
import java.io.PrintStream;

/** The build log of a running step. */
public interface TaskListener {

    /** A listener whose output is discarded. */
    TaskListener NULL = () -> new PrintStream(OutputStream.nullOutputStream());

    /** @return the stream that the build log is written to */
    PrintStream getLogger();
}
