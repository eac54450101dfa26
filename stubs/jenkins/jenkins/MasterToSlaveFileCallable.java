/*
 * Stand-in for Jenkins (stubs/jenkins): jenkins.MasterToSlaveFileCallable, a FileCallable that
 * the controller sends to the agent holding the file.
 */
package jenkins;

import hudson.FilePath;

/** Work on a file, run where the file is. */
public abstract class MasterToSlaveFileCallable<T> implements FilePath.FileCallable<T> {

    private static final long serialVersionUID = 1L;
}
