/*
 * Runs read-only git commands on the build agent in one fixed directory and returns their trimmed
 * stdout, or null on any failure. The constructor builds a single cleaned environment from the
 * build's, and every run call reuses it. run puts the executable, the -C directory and two -c
 * overrides ahead of the caller's arguments, captures both streams in capped head buffers and
 * waits for the exit code. Non-zero exits pass stderr to noteStderr, and isRefused later reports
 * what that recorded.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.Proc;
import hudson.Util;
import hudson.model.TaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Read-only git probe run on the scanning agent via the given launcher.
 *
 * <p>{@code safe.bareRepository=explicit} and {@code core.fsmonitor=false} are forced in every invocation;
 * ambient GIT_* redirection vars are removed and repository discovery is stopped above the workspace; subprocess
 * output is bounded and each run has a deadline. A failed or non-zero run returns {@code null} (caller treats
 * the field as empty).
 */
public final class AgentGitProbe implements RepoInfo.GitProbe {

    static final int TIMEOUT_SECONDS = 10;
    /**
     * 65536 bytes per stream; output past this is dropped, so a long listing is cut short rather
     * than held in full.
     */
    static final int MAX_OUTPUT_BYTES = 64 * 1024;

    private final Launcher launcher;
    private final FilePath dir;
    private final EnvVars env;
    private String executable = "git";
    /** Raw stderr from a refused run, or {@code null} if none was refused. */
    private String refusedStderr;

    public AgentGitProbe(Launcher launcher, FilePath dir, FilePath workspace, EnvVars buildEnv) {
        this.launcher = launcher;
        this.dir = dir;
        // Works on a copy, so the removals and overrides below leave buildEnv untouched.
        this.env = new EnvVars(buildEnv);
        this.env.remove("GIT_DIR");
        this.env.remove("GIT_WORK_TREE");
        // The ceiling is the workspace's parent: with workspace /ws/app, git may search up to
        // /ws/app but not into /ws. A workspace at a filesystem root has no parent, so any
        // inherited ceiling is dropped instead.
        FilePath above = workspace.getParent();
        if (above != null) {
            this.env.put("GIT_CEILING_DIRECTORIES", above.getRemote());
        } else {
            this.env.remove("GIT_CEILING_DIRECTORIES");
        }
        this.env.put("GIT_TERMINAL_PROMPT", "0");
        this.env.put("GIT_OPTIONAL_LOCKS", "0");
        this.env.put("LC_ALL", "C");
    }

    AgentGitProbe withExecutable(String executable) {
        this.executable = executable;
        return this;
    }

    @Override
    public String run(String... args) throws InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(executable);
        cmd.add("-C");
        cmd.add(dir.getRemote());
        cmd.add("-c");
        cmd.add("safe.bareRepository=explicit");
        cmd.add("-c");
        cmd.add("core.fsmonitor=false");
        for (String a : args) {
            cmd.add(a);
        }
        BoundedOutputStream out = BoundedOutputStream.head(MAX_OUTPUT_BYTES);
        BoundedOutputStream err = BoundedOutputStream.head(MAX_OUTPUT_BYTES);
        try {
            Proc proc = launcher.launch()
                    .cmds(cmd)
                    .envs(env)
                    .pwd(dir)
                    .quiet(true)
                    .stdout(out)
                    .stderr(err)
                    .start();
            int rc = proc.joinWithTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS, TaskListener.NULL);
            if (rc != 0) {
                noteStderr(err.toUtf8());
                return null;
            }
        } catch (IOException e) {
            // A launch failure yields null just like a non-zero exit; InterruptedException is not
            // caught and reaches the caller.
            return null;
        }
        // Blank output also becomes null, so an empty success looks the same to the caller as a
        // failure.
        return Util.fixEmptyAndTrim(out.toUtf8());
    }

    private void noteStderr(String stderr) {
        // Only the first refusal that RepoInfo recognises is kept; later ones never replace it.
        if (refusedStderr == null && RepoInfo.isSafeDirectoryRefusal(stderr)) {
            refusedStderr = stderr;
        }
    }

    @Override
    public boolean isRefused() {
        return refusedStderr != null;
    }

    @Override
    public String getDirectory() {
        return dir.getRemote();
    }
}
