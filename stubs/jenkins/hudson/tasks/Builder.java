/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.tasks.Builder, the base of a build step.
 */
package hudson.tasks;

/** A build step. */
public abstract class Builder {
}
