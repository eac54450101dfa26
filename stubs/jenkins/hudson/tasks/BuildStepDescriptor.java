/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.tasks.BuildStepDescriptor, the descriptor of a
 * build step, which says for which jobs the step is offered.
 */
package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;

/** Describes a build step. */
public abstract class BuildStepDescriptor<T> extends Descriptor<T> {

    /** @return whether the step is offered for jobs of that type */
    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);
}
