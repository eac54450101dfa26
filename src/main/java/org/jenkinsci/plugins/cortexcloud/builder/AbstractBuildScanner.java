/*
 * The base of the plugin's build steps: a Builder that runs as a SimpleBuildStep in freestyle
 * jobs and Pipeline. It holds the options that every scan step shares, bound like the others
 * through @DataBoundSetter: the CLI timeout, read through timeoutSecondsOrNull, and whether a
 * missing or unreadable report fails the gate. abort stops the step with a message.
 */
package org.jenkinsci.plugins.cortexcloud.builder;

import hudson.AbortException;
import hudson.tasks.Builder;

import jenkins.tasks.SimpleBuildStep;

import org.kohsuke.stapler.DataBoundSetter;

/** Options and helpers shared by the scan steps. */
public abstract class AbstractBuildScanner extends Builder implements SimpleBuildStep {

    /** The CLI's --timeout in seconds; null or not positive means none. */
    private Integer timeoutSeconds;
    /** When true, a report that is missing or cannot be parsed is weighed against the threshold. */
    private boolean failOnUnparseableResults = true;

    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @DataBoundSetter
    public void setTimeoutSeconds(Integer timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /** @return the timeout when it is set and positive, else null */
    protected Integer timeoutSecondsOrNull() {
        return timeoutSeconds != null && timeoutSeconds > 0 ? timeoutSeconds : null;
    }

    public boolean isFailOnUnparseableResults() {
        return failOnUnparseableResults;
    }

    @DataBoundSetter
    public void setFailOnUnparseableResults(boolean failOnUnparseableResults) {
        this.failOnUnparseableResults = failOnUnparseableResults;
    }

    /**
     * Stops the step; the build fails with the message and no stack trace.
     *
     * @throws AbortException always
     */
    protected static void abort(String message) throws AbortException {
        throw new AbortException(message);
    }
}
