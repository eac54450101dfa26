/*
 * Stand-in for Jenkins (stubs/jenkins): jenkins.tasks.SimpleBuildStep, a build step that both
 * freestyle jobs and Pipeline run through perform.
 */
package jenkins.tasks;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;

/** A build step run on a workspace. */
public interface SimpleBuildStep {

    /** Runs the step; an exception fails the build. */
    void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException;
}
