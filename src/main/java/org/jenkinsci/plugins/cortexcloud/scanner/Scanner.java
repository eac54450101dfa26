/*
 * The base of the plugin's CLI scanners: runs the configured Cortex CLI once on the agent and
 * hands back what it did. execute() says what is scanned (describeTarget), builds the command for
 * the CLI location that Config names (buildCommand), merges the run's and the step's environments
 * and lets filterEnvironment blank what must not reach the CLI, then starts the process in the
 * workspace. Standard output is kept up to maxStdoutBytes() and standard error within a fixed
 * bound; when getTimeoutSeconds() runs out the process is killed and the result marked timed out.
 * Debug mode prints both streams in full, otherwise emitQuietOutput picks what to show.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.Proc;
import hudson.Util;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jenkinsci.plugins.cortexcloud.global.Config;

/** Runs the Cortex CLI for one scan step. */
public abstract class Scanner {

    /** The CLI run when Config names no location: cortexcli on the agent's PATH. */
    static final String DEFAULT_CLI = "cortexcli";

    /** Bytes of standard error kept: the last 64 KiB, where the CLI's final error stands. */
    static final int MAX_STDERR_BYTES = 64 * 1024;

    protected final Run<?, ?> run;
    protected final FilePath workspace;
    protected final Launcher launcher;
    protected final TaskListener listener;
    protected final Config config;
    private EnvVars stepEnv;

    /** What one CLI run gave. */
    protected static final class ProcessResult {
        final int exitCode;
        final String stdout;
        final String stderr;
        final boolean timedOut;

        ProcessResult(int exitCode, String stdout, String stderr, boolean timedOut) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
            this.timedOut = timedOut;
        }
    }

    protected Scanner(Run<?, ?> run, FilePath workspace, Launcher launcher, TaskListener listener,
            Config config) {
        this.run = run;
        this.workspace = workspace;
        this.launcher = launcher;
        this.listener = listener;
        this.config = config;
    }

    /**
     * Sets the step's own environment (Pipeline withEnv), which wins over the run's.
     *
     * @return this scanner
     */
    public Scanner withStepEnv(EnvVars env) {
        this.stepEnv = env;
        return this;
    }

    /**
     * @return the run's variables overlaid with the step's; either may be null
     */
    public static EnvVars mergeEnv(EnvVars runEnv, EnvVars stepEnv) {
        EnvVars all = runEnv == null ? new EnvVars() : new EnvVars(runEnv);
        if (stepEnv != null) {
            all.putAll(stepEnv);
        }
        return all;
    }

    /** Writes one tagged line to the build log. */
    protected void log(String message) {
        listener.getLogger().println("[Cortex] " + message);
    }

    /** Runs the CLI once and waits for it. */
    protected ProcessResult execute() throws IOException, InterruptedException {
        log("Scanning " + describeTarget());
        String location = Util.fixEmptyAndTrim(config.getCliPath());
        List<String> cmd = buildCommand(location == null ? DEFAULT_CLI : location);
        EnvVars env = mergeEnv(run.getEnvironment(listener), stepEnv);
        filterEnvironment(env);

        BoundedOutputStream out = BoundedOutputStream.head(maxStdoutBytes());
        BoundedOutputStream err = BoundedOutputStream.tail(MAX_STDERR_BYTES);
        Proc proc = launcher.launch().cmds(cmd).envs(env).pwd(workspace).quiet(true)
                .stdout(out).stderr(err).start();
        Integer timeout = getTimeoutSeconds();
        long started = System.nanoTime();
        int exitCode = timeout == null ? proc.join()
                : proc.joinWithTimeout(timeout, TimeUnit.SECONDS, listener);
        // The process only runs that long when joinWithTimeout had to kill it.
        boolean timedOut = timeout != null
                && System.nanoTime() - started >= TimeUnit.SECONDS.toNanos(timeout);

        String stdout = out.toUtf8();
        String stderr = err.toUtf8();
        if (config.isDebug()) {
            listener.getLogger().print(stdout);
            listener.getLogger().print(stderr);
        } else {
            emitQuietOutput(stdout);
        }
        if (isFailureExit(exitCode)) {
            log("Cortex CLI failed with exit code " + exitCode);
        }
        return new ProcessResult(exitCode, stdout, stderr, timedOut);
    }

    /** @return what is scanned, for the log */
    protected abstract String describeTarget();

    /** @return the command line for the CLI at cliPath */
    protected abstract List<String> buildCommand(String cliPath);

    /** Changes the merged environment before the CLI sees it. */
    protected abstract void filterEnvironment(EnvVars env);

    /** @return seconds after which the process is killed, or null for no limit */
    protected abstract Integer getTimeoutSeconds();

    /** @return bytes of standard output kept */
    protected abstract int maxStdoutBytes();

    /** @return whether the exit code means the CLI itself failed */
    protected abstract boolean isFailureExit(int exitCode);

    /** Shows what matters of the CLI's output when debug is off. */
    protected abstract void emitQuietOutput(String stdout);
}
