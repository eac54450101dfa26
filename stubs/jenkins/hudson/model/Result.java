/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.model.Result, the outcome of a build.
 */
package hudson.model;

/** The outcome of a build. */
public enum Result {
    SUCCESS, UNSTABLE, FAILURE
}
