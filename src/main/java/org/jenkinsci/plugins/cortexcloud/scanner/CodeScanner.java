/*
 * Runs a Cortex CLI code scan on a directory on a Jenkins agent and turns the result into a
 * CodeScanOutcome. scan clears old and leftover reports and calls the inherited execute(). Through
 * its overrides, this class supplies that run's command, environment filter, padded timeout and
 * quiet-mode output. scan then parses the report file on the agent with ParseReportCallable and
 * passes the exit code, captured output and report to CodeScanOutcome.evaluate. The report path is
 * shared state: buildCommand hands it to the CLI, and scan reads, copies and finally deletes it.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jenkins.MasterToSlaveFileCallable;
import jenkins.util.SystemProperties;

import org.jenkinsci.plugins.cortexcloud.global.Config;
import org.jenkinsci.plugins.cortexcloud.shared.CortexErrors;
import org.jenkinsci.plugins.cortexcloud.shared.Severity;

/**
 * Runs a {@code cortex code scan} on a directory on the Jenkins agent and evaluates the result.
 * The command writes the report to a file on the agent ({@code --output-file-path}), which is then
 * parsed on the agent via a {@link MasterToSlaveFileCallable}; the CLI's stdout is <em>not</em>
 * used as the report source.
 */
public class CodeScanner extends Scanner {

    /**
     * Default extra headroom (seconds) allowed on top of the CLI's own {@code --timeout} before the
     * process is killed. Overridable with the system property
     * {@code <class name>.processTimeoutGraceSeconds}.
     */
    public static final int PROCESS_TIMEOUT_GRACE_SECONDS = 60;

    /**
     * Both paths are agent-side; reportFile is at once the CLI's output target and the file that
     * scan parses, copies and deletes.
     */
    private final FilePath scanDir;
    private final FilePath reportFile;
    private final String repoId;
    private final String repoUrl;
    private final String branch;
    private final String uploadMode;
    private final String frameworks;
    private final String skipFrameworks;
    private final String skipPath;
    /**
     * May be null; getTimeoutSeconds then sets no process timeout, and timeoutMessage treats it as
     * 0, which still reads as one minute.
     */
    private final Integer timeoutSeconds;

    public CodeScanner(Run<?, ?> run, FilePath workspace, Launcher launcher, TaskListener listener,
            Config config, FilePath scanDir, FilePath reportFile, String repoId, String repoUrl, String branch,
            String uploadMode, String frameworks, String skipFrameworks, String skipPath, Integer timeoutSeconds) {
        super(run, workspace, launcher, listener, config);
        this.scanDir = scanDir;
        this.reportFile = reportFile;
        this.repoId = repoId;
        this.repoUrl = repoUrl;
        this.branch = branch;
        this.uploadMode = uploadMode;
        this.frameworks = frameworks;
        this.skipFrameworks = skipFrameworks;
        this.skipPath = skipPath;
        this.timeoutSeconds = timeoutSeconds;
    }

    /** Runs the scan and returns the evaluated outcome. */
    public CodeScanOutcome scan(Severity threshold, FilePath keepCopy) throws IOException, InterruptedException {
        // Clean up temporary reports that earlier runs failed to delete.
        FilePath parent = reportFile.getParent();
        // With no parent directory, stale-report cleanup and directory creation are skipped;
        // otherwise mkdirs ensures the CLI has somewhere to write.
        if (parent != null) {
            parent.mkdirs();
            deleteStaleReports(parent);
        }
        try {
            // Remove any leftover report before the CLI writes a new one.
            if (reportFile.exists()) {
                reportFile.delete();
            }
            // A timed-out run returns an error at once, so no report is parsed or kept.
            ProcessResult pr = execute();
            if (pr.timedOut) {
                // The message uses the CLI's own timeout, not the padded process timeout: with
                // timeoutSeconds 600 the process is killed after 660 seconds but the log says 10
                // minutes.
                return CodeScanOutcome.error(pr.exitCode,
                        timeoutMessage(timeoutSeconds == null ? 0 : timeoutSeconds), pr.stdout);
            }
            // Warn explicitly when the CLI skipped SCA because Node.js 22+ was missing; the scan continues.
            if (CliNotices.isScaSkippedForNode(pr.stdout)) {
                log(CliNotices.SCA_SKIPPED_WARNING);
            }

            // Parse the report on the agent.
            String scanDirName = CodeScanOutputParser.baseName(scanDir.getRemote());
            // Parsing runs even when the CLI wrote nothing; the callable then returns
            // ReportData.missing() instead of throwing, and evaluate decides what that means.
            ReportData report = reportFile.act(new ParseReportCallable(scanDirName)).limited();

            // Keep a copy of the report if one was requested.
            if (keepCopy != null && reportFile.exists()) {
                // The copy must happen here, before the finally block deletes the temporary
                // report.
                reportFile.copyTo(keepCopy);
                log("Report kept at " + keepCopy.getRemote());
            }

            CodeScanOutcome outcome = CodeScanOutcome.evaluate(pr.exitCode, pr.stdout, pr.stderr, report,
                    threshold);
            log("Cortex CLI exited with code " + pr.exitCode + (outcome.isError() ? " (ERROR)" : " (completed)"));
            return outcome;
        } finally {
            // Delete the temporary report even if the thread was interrupted.
            final String warning = "WARNING: could not delete the temporary report " + reportFile.getRemote();
            // This finally block runs on every exit path, including the timeout return and
            // exceptions from execute or parsing.
            runClearingInterrupt(
                () -> { if (reportFile.exists()) reportFile.delete(); },
                () -> log(warning));
        }
    }

    /** A file operation that may be cut short by an interrupt. */
    @FunctionalInterface
    interface InterruptibleAction {
        /** @throws InterruptedException if interrupted while waiting on the remote side */
        void run() throws IOException, InterruptedException;
    }

    /**
     * Runs a cleanup action with the thread's interrupt flag cleared, so a pending interrupt does not
     * cut it short. The interrupt status is restored afterwards, also when the action itself is
     * interrupted. If the action fails or is interrupted, {@code onFailure} runs instead of throwing.
     */
    static void runClearingInterrupt(InterruptibleAction action, Runnable onFailure) {
        // Thread.interrupted() both reads and clears the flag, so the remote delete is not aborted
        // by an interrupt that arrived earlier.
        boolean interrupted = Thread.interrupted();  // clear the flag so cleanup isn't cut short
        try {
            action.run();
        } catch (InterruptedException e) {
            // Set even if the flag was clear before, so an interrupt during cleanup is also
            // restored.
            interrupted = true;
            onFailure.run();
            return;
        } catch (IOException e) {
            onFailure.run();
            return;
        } finally {
            // The finally block also runs after the returns in the catch blocks, so restoration
            // happens on every path.
            if (interrupted) {
                Thread.currentThread().interrupt();  // restore the interrupt status
            }
        }
    }

    /**
     * Best-effort cleanup of temporary reports left by earlier runs. Files newer than
     * {@link #STALE_REPORT_MILLIS} may belong to a concurrent build on the same agent, so only older
     * ones are removed. An {@code IOException} from the remote call is ignored.
     */
    private void deleteStaleReports(FilePath dir) throws InterruptedException {
        try {
            // The callable runs on the agent that owns the directory, so file ages are read there.
            int n = dir.act(new DeleteStaleReports(STALE_REPORT_MILLIS));
            if (n > 0 && config.isDebug()) {
                log("Deleted " + n + " stale temporary report(s) in " + dir.getRemote());
            }
        } catch (IOException ignored) {
            // best-effort
        }
    }

    /** Prefix of temporary Cortex code report files. */
    static final String REPORT_PREFIX = "code-scan-";
    /** Only temporary reports older than this are deleted, so a concurrent build's report survives. */
    static final long STALE_REPORT_MILLIS = 60L * 60L * 1000L;

    /**
     * Deletes temporary report files older than a cutoff from the agent, returning how many it
     * deleted. Symlinks are never followed, so a {@code code-scan-*.json} link cannot make the agent
     * delete its target; an unreadable or undeletable entry is skipped (best-effort).
     */
    static final class DeleteStaleReports extends MasterToSlaveFileCallable<Integer> {
        private static final long serialVersionUID = 1L;
        private final long maxAgeMillis;

        DeleteStaleReports(long maxAgeMillis) { this.maxAgeMillis = maxAgeMillis; }

        @Override
        public Integer invoke(File dir, VirtualChannel channel) {
            // listFiles returns null when the path is not a readable directory; that counts as
            // nothing deleted.
            File[] files = dir.listFiles((d, name) -> name.startsWith(REPORT_PREFIX) && name.endsWith(".json"));
            if (files == null) {
                return 0;
            }
            // With the default 3,600,000 ms, a report modified 30 minutes ago is newer than the
            // cutoff and kept, while one from two hours ago is deleted.
            long cutoff = System.currentTimeMillis() - maxAgeMillis;
            int n = 0;
            for (File f : files) {
                Path p = f.toPath();
                try {
                    // The checks short-circuit in order: a symlink or directory fails the first
                    // test and is never touched. deleteIfExists returns false if another run
                    // removed the file meanwhile, so it is not counted.
                    if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)
                            && Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS).toMillis() < cutoff
                            && Files.deleteIfExists(p)) {
                        n++;
                    }
                } catch (IOException | SecurityException e) {
                    // best-effort: could not delete this stale report
                }
            }
            return n;
        }
    }

    /**
     * Reads the Cortex code report on the agent and produces a {@link ReportData}. Runs on the
     * agent's JVM (via {@code FilePath#act}), so it only reads files and returns plain data; nothing
     * is logged here. {@link #scanDirName} is the base name of the scanned directory.
     */
    static final class ParseReportCallable extends MasterToSlaveFileCallable<ReportData> {
        private static final long serialVersionUID = 1L;
        private final String scanDirName;

        ParseReportCallable(String scanDirName) { this.scanDirName = scanDirName; }

        @Override
        public ReportData invoke(File f, VirtualChannel channel) {
            // A missing file or a non-regular file is reported as a missing report, not as
            // unreadable.
            if (!f.isFile()) {
                return ReportData.missing();
            }
            String json;
            try {
                json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return ReportData.invalid("could not read the report: " + CortexErrors.describe(e));
            }
            // The bytes are decoded as UTF-8 before parsing; scanDirName is passed through for
            // ReportData.fromJson to use.
            return ReportData.fromJson(json, scanDirName);
        }
    }

    @Override
    protected List<String> buildCommand(String cliPath) {
        // The source is always JENKINS, and the output path is the same reportFile that scan later
        // parses.
        return new CodeScanCommandBuilder(cliPath)
                .directory(scanDir.getRemote())
                .repoId(repoId)
                .repoUrl(repoUrl)
                .branch(branch)
                .source("JENKINS")
                .outputFilePath(reportFile.getRemote())
                .uploadMode(uploadMode)
                .frameworks(frameworks)
                .skipFrameworks(skipFrameworks)
                .skipPath(skipPath)
                .timeoutSeconds(timeoutSeconds)
                .build();
    }

    @Override
    protected String describeTarget() {
        // For example, a scan of /ws/src for repo r1 on branch main reads "code in /ws/src (repo
        // r1, branch main, upload mode …)". A null branch drops the branch part.
        return "code in " + scanDir.getRemote() + " (repo " + repoId
                + (branch == null ? "" : ", branch " + branch)
                + ", upload mode " + uploadMode + ")";
    }

    @Override
    protected void filterEnvironment(EnvVars env) {
        // A log line appears only when at least one variable matched.
        List<String> removed = removeScanOverrides(env);
        if (!removed.isEmpty()) {
            // Tell the user which variables were ignored.
            log("Ignoring CORTEX_* and CAS_* environment variables so they cannot change the scan: "
                    + String.join(", ", removed));
        }
    }

    /**
     * Blanks (sets to empty) the environment variables that could change what a scan does and
     * returns their names so the caller can warn that they were ignored. Visible for testing.
     */
    static List<String> removeScanOverrides(EnvVars env) {
        // Names are collected first and blanked in a second pass, so the map is not written while
        // its key set is being iterated.
        List<String> removed = new ArrayList<>();
        for (String name : env.keySet()) {
            if (isScanOverride(name)) {
                removed.add(name);
            }
        }
        for (String name : removed) {
            // The key stays in the environment with an empty value rather than being removed.
            env.put(name, "");
        }
        return removed;
    }

    /**
     * True for {@code CORTEX_*} and {@code CAS_*} environment variables, except the API base URL,
     * API key and API key id variables. Case-insensitive. Visible for testing.
     */
    static boolean isScanOverride(String name) {
        // Locale.ROOT keeps the upper-casing independent of the JVM's default locale, where some
        // letters map differently.
        String n = name.toUpperCase(Locale.ROOT);
        // Comparison is on the upper-cased name, so "cortex_api_key" is kept while "Cas_anything"
        // or "cortex_other" are blanked.
        if (n.equals("CORTEX_API_BASE_URL") || n.equals("CORTEX_API_KEY") || n.equals("CORTEX_API_KEY_ID")) {
            return false;
        }
        return n.startsWith("CORTEX_") || n.startsWith("CAS_");
    }

    @Override
    protected Integer getTimeoutSeconds() {
        // Example: timeoutSeconds 600 with no system property gives 600 + 60 = 660 seconds. Null,
        // 0 or a negative value gives null, meaning no process timeout from this class.
        return timeoutSeconds != null && timeoutSeconds > 0
                ? timeoutSeconds + SystemProperties.getInteger(CodeScanner.class.getName()
                        + ".processTimeoutGraceSeconds", PROCESS_TIMEOUT_GRACE_SECONDS)
                : null;
    }

    /** Captured stdout is limited to 1 MiB. */
    @Override
    protected int maxStdoutBytes() {
        // 1 << 20 is 1,048,576 bytes.
        return 1 << 20;
    }

    /**
     * Only exit codes other than 0 and 1 count as CLI failures; the outcome evaluation interprets
     * those two.
     */
    @Override
    protected boolean isFailureExit(int exitCode) {
        // For example, exit code 2 is a CLI failure, while 1 is left for CodeScanOutcome.evaluate,
        // since it may only mean findings were reported.
        return exitCode != 0 && exitCode != 1;
    }

    @Override
    protected void emitQuietOutput(String stdout) {
        // In quiet mode only the CLI's notice lines are written to the console.
        for (String line : CliNotices.noticeLines(stdout)) {
            // Each notice is prefixed so it stands apart from the plugin's own log lines.
            log("CLI: " + line);
        }
    }

    /** The build-log message for a CLI run that hit its timeout, in whole minutes (at least one). */
    static String timeoutMessage(int cliTimeoutSeconds) {
        // The value is rounded to the nearest minute with a floor of one: 90 seconds gives 1.5,
        // rounded to 2 minutes; 20 or 0 seconds gives 0, raised to "1 minute".
        long minutes = Math.max(1, Math.round(cliTimeoutSeconds / 60.0));
        return "Cortex CLI timed out after " + minutes + " minute" + (minutes == 1 ? "" : "s");
    }
}
