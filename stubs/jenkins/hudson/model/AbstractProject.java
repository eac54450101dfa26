/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.model.AbstractProject, the kind of job a build
 * step descriptor may be applicable to.
 */
package hudson.model;

/** A freestyle-like job. */
public abstract class AbstractProject {
}
