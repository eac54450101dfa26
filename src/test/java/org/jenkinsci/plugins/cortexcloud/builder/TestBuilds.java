/*
 * Test helper: plays Jenkins's part for a step the way ExampleBuild does (a Run with an
 * environment, a local launcher, a listener that keeps the log), creates workspaces with files,
 * runs git and writes small shell scripts that stand in for the CLI where a test needs an answer
 * that stubs/cortexcli does not give.
 */
package org.jenkinsci.plugins.cortexcloud.builder;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class TestBuilds {

    /** The CLI stand-in. */
    public static final String CLI = new File("stubs/cortexcli").getAbsolutePath();

    private TestBuilds() {
    }

    /** What one step run left behind. */
    public static final class Outcome {
        public final Run<?, ?> run;
        public final String log;
        public final AbortException aborted;

        Outcome(Run<?, ?> run, String log, AbortException aborted) {
            this.run = run;
            this.log = log;
            this.aborted = aborted;
        }
    }

    /** A build environment with the CLI's credentials. */
    public static EnvVars env() {
        EnvVars env = new EnvVars();
        env.put("CORTEX_API_BASE_URL", "https://api.example.invalid");
        env.put("CORTEX_API_KEY", "key");
        env.put("CORTEX_API_KEY_ID", "1");
        env.put("JOB_NAME", "job");
        return env;
    }

    /** Runs the step on the workspace as build #1 of a new run. */
    public static Outcome perform(CodeBuildScanner step, Path ws, EnvVars env) throws Exception {
        return perform(step, new Run<>(1, env), ws, new EnvVars());
    }

    /** Runs the step on the workspace within the given run, with the step's own environment. */
    public static Outcome perform(CodeBuildScanner step, Run<?, ?> run, Path ws, EnvVars stepEnv)
            throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        TaskListener listener = () -> out;
        AbortException aborted = null;
        try {
            step.perform(run, new FilePath(ws.toFile()), stepEnv, new Launcher.LocalLauncher(listener),
                    listener);
        } catch (AbortException e) {
            aborted = e;
        }
        return new Outcome(run, bytes.toString(StandardCharsets.UTF_8), aborted);
    }

    /** Writes a file below the directory, creating its parents. */
    public static Path write(Path dir, String relative, String content) throws IOException {
        Path p = dir.resolve(relative);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, content);
    }

    /** An executable shell script with the given body. */
    public static String script(Path dir, String body) throws IOException {
        Path p = write(dir, "cli.sh", "#!/bin/sh\n" + body + "\n");
        p.toFile().setExecutable(true);
        return p.toString();
    }

    /** Runs git in the directory and returns its trimmed output. */
    public static String git(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (p.waitFor() != 0) {
            throw new IOException("git " + String.join(" ", args) + ": " + out);
        }
        return out;
    }

    /** A git repository with one commit on main and the given origin URL. */
    public static Path repo(Path dir, String origin) throws Exception {
        Files.createDirectories(dir);
        git(dir, "init", "-q", "-b", "main");
        write(dir, "README", "demo\n");
        git(dir, "add", "-A");
        git(dir, "commit", "-qm", "init");
        git(dir, "remote", "add", "origin", origin);
        return dir;
    }
}
