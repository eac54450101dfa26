/*
 * Runs a Cortex Cloud code scan on a directory of the build workspace as a Jenkins build step, and
 * turns the result into the build's outcome. perform merges the run and step environments. resolve
 * then expands and checks every option and works out the repository ID, URL and branch from the
 * environment and a git probe on the agent. prepareReportDir creates a report directory under the
 * workspace's temp dir, and runScan hands the resolved Inputs to CodeScanner. gate weighs the
 * outcome against the severity threshold, and record or the error paths add a CodeScanReport to
 * the run's ScanResultAction under an index reserved before the scan.
 */
package org.jenkinsci.plugins.cortexcloud.builder;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.Util;
import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;
import hudson.slaves.WorkspaceList;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jenkins.MasterToSlaveFileCallable;
import jenkins.model.Jenkins;

import org.jenkinsci.Symbol;
import org.jenkinsci.plugins.cortexcloud.global.Config;
import org.jenkinsci.plugins.cortexcloud.publisher.CodeScanReport;
import org.jenkinsci.plugins.cortexcloud.publisher.ScanResultAction;
import org.jenkinsci.plugins.cortexcloud.scanner.AgentGitProbe;
import org.jenkinsci.plugins.cortexcloud.scanner.CliNotices;
import org.jenkinsci.plugins.cortexcloud.scanner.CodeScanOutcome;
import org.jenkinsci.plugins.cortexcloud.scanner.CodeScanner;
import org.jenkinsci.plugins.cortexcloud.scanner.RepoInfo;
import org.jenkinsci.plugins.cortexcloud.scanner.Scanner;
import org.jenkinsci.plugins.cortexcloud.shared.CortexConstants;
import org.jenkinsci.plugins.cortexcloud.shared.CortexErrors;
import org.jenkinsci.plugins.cortexcloud.shared.Severity;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

/**
 * Options are bound from the job form or Pipeline through the setters, which trim text and store
 * blanks as null; the getters of directory, uploadMode and severityThreshold map null back to
 * their defaults.
 */
public class CodeBuildScanner extends AbstractBuildScanner {

    public static final String DEFAULT_DIRECTORY = ".";
    /**
     * Null after setDirectory is given a blank value; readers go through getDirectory, which falls
     * back to ".".
     */
    private String directory = DEFAULT_DIRECTORY;
    private String repoId;
    private String branch;
    /**
     * Stored as typed, apart from trimming; resolve lower-cases and checks it against UPLOAD_MODES
     * only after expanding variables, so "${MODE}" is accepted here.
     */
    private String uploadMode = "upload";
    private String frameworks;
    private String skipFrameworks;
    private String skipPath;
    /**
     * May be set to null through the setter; getSeverityThreshold and therefore Inputs.threshold
     * turn that into Severity.NONE.
     */
    private Severity severityThreshold = Severity.NONE;
    /**
     * When true, runScan gives the scanner a second file in the report directory, named with
     * KEPT_REPORT_PREFIX, as keepCopy; otherwise keepCopy is null.
     */
    private boolean keepReport;
    /**
     * Defaults to failing the build; when false, gate marks a threshold breach as unstable instead
     * and perform sets the run to UNSTABLE.
     */
    private boolean failOnThresholdBreach = true;

    @DataBoundConstructor
    public CodeBuildScanner() {
    }

    public String getDirectory() {
        // A null or blank value reads as the workspace root, so the scan directory is never empty.
        return Util.fixEmptyAndTrim(directory) == null ? DEFAULT_DIRECTORY : directory;
    }

    @DataBoundSetter
    public void setDirectory(String directory) {
        this.directory = Util.fixEmptyAndTrim(directory);
    }

    public String getRepoId() {
        return repoId;
    }

    @DataBoundSetter
    public void setRepoId(String repoId) {
        this.repoId = Util.fixEmptyAndTrim(repoId);
    }

    public String getBranch() {
        return branch;
    }

    @DataBoundSetter
    public void setBranch(String branch) {
        this.branch = Util.fixEmptyAndTrim(branch);
    }

    public String getUploadMode() {
        return Util.fixEmptyAndTrim(uploadMode) == null ? "upload" : uploadMode;
    }

    @DataBoundSetter
    public void setUploadMode(String uploadMode) {
        this.uploadMode = Util.fixEmptyAndTrim(uploadMode);
    }

    public String getFrameworks() {
        return frameworks;
    }

    @DataBoundSetter
    public void setFrameworks(String frameworks) {
        this.frameworks = Util.fixEmptyAndTrim(frameworks);
    }

    public String getSkipFrameworks() {
        return skipFrameworks;
    }

    @DataBoundSetter
    public void setSkipFrameworks(String skipFrameworks) {
        this.skipFrameworks = Util.fixEmptyAndTrim(skipFrameworks);
    }

    public String getSkipPath() {
        return skipPath;
    }

    @DataBoundSetter
    public void setSkipPath(String skipPath) {
        this.skipPath = Util.fixEmptyAndTrim(skipPath);
    }

    public Severity getSeverityThreshold() {
        return severityThreshold == null ? Severity.NONE : severityThreshold;
    }

    @DataBoundSetter
    public void setSeverityThreshold(Severity severityThreshold) {
        this.severityThreshold = severityThreshold;
    }

    public boolean isFailOnThresholdBreach() {
        return failOnThresholdBreach;
    }

    @DataBoundSetter
    public void setFailOnThresholdBreach(boolean failOnThresholdBreach) {
        this.failOnThresholdBreach = failOnThresholdBreach;
    }

    public boolean isKeepReport() {
        return keepReport;
    }

    @DataBoundSetter
    public void setKeepReport(boolean keepReport) {
        this.keepReport = keepReport;
    }

    /** Allowed upload modes. */
    static final List<String> UPLOAD_MODES = List.of("upload", "no-code", "no-upload");

    /** File name prefix of the kept copy of a report. */
    static final String KEPT_REPORT_PREFIX = "kept-";

    /** Exit code recorded when the scan produced no exit code. */
    static final int NO_EXIT_CODE = -1;

    /**
     * Blank input means the default "upload"; otherwise the value is lower-cased with Locale.ROOT,
     * so "No-Upload" gives "no-upload", while an unknown value such as "skip" gives null, which
     * resolve turns into an abort naming the allowed modes.
     */
    static String normalizeUploadMode(String value) {
        String v = Util.fixEmptyAndTrim(value);
        if (v == null) {
            return "upload";
        }
        v = v.toLowerCase(Locale.ROOT);
        return UPLOAD_MODES.contains(v) ? v : null;
    }

    /** A value starting with '-' could be read by the CLI as one of its flags. */
    static String checkNoLeadingDash(String name, String value, boolean list) {
        if (value == null) {
            return null;
        }
        // The whole value is tested first; for list options each comma-separated part is tested
        // too, so "java, -x" is rejected though it does not begin with a dash. Null input, or a
        // value with no part starting with '-', yields null; otherwise the message names the
        // option and quotes the value.
        boolean bad = value.trim().startsWith("-");
        if (!bad && list) {
            for (String part : value.split(",")) {
                if (part.trim().startsWith("-")) {
                    bad = true;
                    break;
                }
            }
        }
        return bad ? name + " must not start with '-' (got '" + value + "')" : null;
    }

    /** Unique per build and per step, and not attacker-influenceable. */
    static String reportFileName(int buildNumber, int index) {
        // The build number and the step's reserved index come first, then eight hex characters
        // from a random UUID with its dashes removed, e.g. build 42, index 0 gives
        // "code-scan-42-0-" plus eight characters plus ".json", so two scan steps in one build
        // never share a report file.
        return "code-scan-" + buildNumber + "-" + index + "-"
                + UUID.randomUUID().toString().replace("-", "").substring(0, 8) + ".json";
    }

    /** Everything resolved from the env and the agent, before the scan runs. */
    record Inputs(String mode, String dir, FilePath scanDir, String repoId, String repoUrl,
                  String branch, String frameworks, String skipFrameworks, String skipPath,
                  Severity threshold) {}

    /** What the build should do about a finished scan. */
    record GateDecision(boolean passed, boolean unstable, String breach) {
        /**
         * Only a breach with failOnThresholdBreach set fails; an unstable decision and a pass both
         * return false.
         */
        boolean fails() {
            return !passed && !unstable;
        }
    }

    /**
     * Decides the build outcome of a completed scan from the severity threshold.
     *
     * @param outcome the completed scan (counts + exit code)
     * @param threshold the configured threshold
     * @param repoId the resolved repository ID
     * @param failOnThresholdBreach whether a breach fails the build rather than marking it unstable
     * @return the decision; a non-passed result always names its {@link GateDecision#breach}
     */
    static GateDecision gate(CodeScanOutcome outcome, Severity threshold, String repoId,
                             boolean failOnThresholdBreach) {
        // A null breach message means the outcome stays within the threshold. Trace: a breach with
        // failOnThresholdBreach false gives passed=false, unstable=true, so fails() is false and
        // perform marks the build UNSTABLE; with it true, unstable is false and fails() is true.
        String breach = outcome.breachMessage(threshold, repoId);
        boolean passed = breach == null;
        boolean unstable = !passed && !failOnThresholdBreach;
        return new GateDecision(passed, unstable, breach);
    }

    @Override
    public void perform(@NonNull Run<?, ?> run, @NonNull FilePath workspace, @NonNull EnvVars env,
                        @NonNull Launcher launcher, @NonNull TaskListener listener)
            throws InterruptedException, IOException {
        // The global configuration is needed by runScan for the scanner and for the debug flag
        // used when reporting I/O failures.
        Config config = Config.get();
        if (config == null) {
            abort("Cortex: global configuration is not available");
        }

        // Both the run's environment and the step's own environment feed variable expansion and
        // repository detection; the step environment is also handed to the scanner in runScan.
        EnvVars all = Scanner.mergeEnv(run.getEnvironment(listener), env);
        Inputs in = resolve(all, workspace, launcher, listener);

        FilePath cortexTmp = prepareReportDir(workspace);
        // One action is shared by every scan step of the run, so each step needs its own index for
        // its report.
        ScanResultAction action = ScanResultAction.forRun(run);
        // Reserved before the scan so error reports can use it too
        int index = action.reserveCodeIndex();

        CodeScanOutcome outcome = runScan(run, workspace, env, launcher, listener, config, in,
                cortexTmp, action, index);
        // Warnings are printed before the error check, so they reach the console even when the
        // scan ends in an error.
        for (String w : outcome.getWarnings()) {
            listener.getLogger().println("[Cortex] WARNING: " + w);
        }
        // An error outcome is recorded with passed=false and the outcome's exit code; because an
        // error message is passed, newReport leaves the parsed result out of the report. The step
        // then stops with that message.
        if (outcome.isError()) {
            action.addCodeReport(newReport(index, in, outcome.getExitCode(), false, outcome,
                    outcome.getErrorMessage()));
            throw new AbortException(outcome.getErrorMessage());
        }
        // The summary can span several lines; each newline gets the "[Cortex] " prefix too, so
        // every console line is tagged.
        listener.getLogger().println("[Cortex] " + outcome.consoleSummary()
                .replace("\n", "\n[Cortex] "));

        // Results the gate could not evaluate are reported as a warning
        int unevaluated = outcome.unevaluated(in.threshold());
        if (unevaluated > 0) {
            listener.getLogger().println("[Cortex] WARNING: "
                    + CodeScanOutcome.unevaluatedMessage(unevaluated));
        }

        GateDecision decision = gate(outcome, in.threshold(), in.repoId(),
                isFailOnThresholdBreach());
        // The report is added before any failure is thrown, so a failed or unstable build still
        // shows its scan results.
        record(action, index, in, outcome, decision, unevaluated);
        if (decision.fails()) {
            throw new AbortException(decision.breach());
        }
        if (decision.unstable()) {
            listener.getLogger().println("[Cortex] " + decision.breach()
                    + " (marking the build UNSTABLE: failOnThresholdBreach is false)");
            // Only the result is changed here; the step returns normally, so later steps keep
            // running.
            run.setResult(Result.UNSTABLE);
        }
    }

    /** Resolves and validates uploadMode, directory, repo, branch, and expand-only options. */
    private Inputs resolve(EnvVars all, FilePath workspace, Launcher launcher, TaskListener listener)
            throws IOException, InterruptedException {
        // The expanded mode is normalized; the error message expands the raw value again so the
        // user sees what was actually given.
        String mode = normalizeUploadMode(all.expand(getUploadMode()));
        if (mode == null) {
            abort("Cortex: uploadMode must be one of "
                    + String.join(", ", UPLOAD_MODES) + " (got '"
                    + all.expand(getUploadMode()) + "')");
        }

        String dir = all.expand(getDirectory());
        // The directory is validated before the git probe, because the probe runs in the scan
        // directory.
        FilePath scanDir = resolveScanDir(workspace, dir);

        // Git probe on the agent, used for the repository URL and the branch
        RepoInfo.GitProbe git = new AgentGitProbe(launcher, scanDir, workspace, all);
        // The URL is resolved first because the repository ID resolution takes it as one of its
        // inputs.
        RepoInfo.Resolved url = RepoInfo.resolveRepoUrlWithSource(all, git);
        String repoUrl = url == null ? null : url.getValue();
        // An unset repoId becomes an empty string via fixNull before expansion, so detection from
        // the URL and environment takes over.
        RepoInfo.Resolved repo = RepoInfo.resolveRepoIdWithSource(
                all.expand(Util.fixNull(repoId)), url, all);
        if (repo == null || Util.fixEmptyAndTrim(repo.getValue()) == null) {
            abort("Cortex: could not determine the repository ID. Set 'repoId' "
                    + "(e.g. owner/repo).");
        }
        // Format is checked only after a value is found, so an empty result gets the "could not
        // determine" message instead.
        if (!RepoInfo.isValidRepoId(repo.getValue())) {
            abort("Cortex: repoId must be in owner/repo format, e.g. my-org/my-repo"
                    + " (got '" + repo.getValue() + "')");
        }
        String resolvedRepoId = repo.getValue();
        // The upload mode is passed in because it affects branch resolution, and
        // isBranchRequired(mode) below decides whether a missing branch aborts the step.
        RepoInfo.Resolved br = RepoInfo.resolveBranchWithSource(
                all.expand(Util.fixNull(branch)), all, git, mode);
        String resolvedBranch = br == null ? null : br.getValue();
        // Advisories before the branch error, so safe.directory is printed with it
        for (String w : resolutionWarnings(git, scanDir.getRemote(), repo, mode)) {
            listener.getLogger().println("[Cortex] " + w);
        }
        // A Resolved whose value is null is passed as null, so describeResolution prints "branch:
        // not detected" rather than a null value.
        listener.getLogger().println("[Cortex] "
                + describeResolution(repo, url, resolvedBranch == null ? null : br));
        if (br != null && br.getNote() != null) {
            listener.getLogger().println("[Cortex] " + br.getNote());
        }
        if (resolvedBranch == null && RepoInfo.isBranchRequired(mode)) {
            // When branch resolution found several branches at the current commit, their names are
            // added to the abort message so the user can pick one.
            String several = br != null && !br.getCandidates().isEmpty()
                    ? " Several branches point at this commit: "
                    + String.join(", ", br.getCandidates()) + "."
                    : "";
            abort("Cortex: Could not determine the branch to scan. Set Branch on"
                    + " the step (Pipeline: branch: 'main'), or run the scan"
                    + " inside a git checkout." + several);
        }

        // These options are only expanded, not resolved from git; a blank value stays null and is
        // then skipped by checkNoLeadingDash.
        String frameworksValue = expandOrNull(frameworks, all);
        String skipFrameworksValue = expandOrNull(skipFrameworks, all);
        String skipPathValue = expandOrNull(skipPath, all);
        // Checks run in this order and only the first failing option is reported, e.g. a bad
        // frameworks value hides a bad branch until it is corrected.
        String optionError = firstNonNull(
                checkNoLeadingDash("frameworks", frameworksValue, true),
                checkNoLeadingDash("skipFrameworks", skipFrameworksValue, true),
                checkNoLeadingDash("skipPath", skipPathValue, false),
                checkNoLeadingDash("repoId", resolvedRepoId, false),
                checkNoLeadingDash("branch", resolvedBranch, false));
        if (optionError != null) {
            abort("Cortex: " + optionError);
        }
        // The threshold comes through getSeverityThreshold, so a null setting reaches the gate as
        // Severity.NONE.
        return new Inputs(mode, dir, scanDir, resolvedRepoId, repoUrl, resolvedBranch,
                frameworksValue, skipFrameworksValue, skipPathValue, getSeverityThreshold());
    }

    private static String firstNonNull(String... values) {
        for (String v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static FilePath resolveScanDir(FilePath workspace, String dir)
            throws IOException, InterruptedException {
        // The textual check rejects absolute, drive-letter, "~" and escaping ".." paths before any
        // file system access.
        String dirError = checkRelativeDirectory(dir);
        if (dirError != null) {
            abort("Cortex: " + dirError + " (got '" + dir + "')");
        }
        FilePath scanDir = workspace.child(dir);
        // Both checks must pass: isInside compares the normalized path strings, while
        // RealPathInside runs on the agent and resolves symbolic links, catching a link inside the
        // workspace that points elsewhere.
        if (!isInside(workspace, scanDir) || !scanDir.act(new RealPathInside(workspace.getRemote()))) {
            abort("Cortex: the code scan directory must be inside the workspace"
                    + " (got '" + dir + "')");
        }
        // The directory must already exist; the scan never creates it.
        if (!scanDir.isDirectory()) {
            abort("Cortex: code scan directory does not exist: " + scanDir.getRemote());
        }
        return scanDir;
    }

    private static FilePath prepareReportDir(FilePath workspace)
            throws IOException, InterruptedException {
        // A null temp dir cannot hold the report, so the step is aborted before any scan starts.
        FilePath tempDir = WorkspaceList.tempDir(workspace);
        if (tempDir == null) {
            abort("Cortex: cannot determine a temporary directory for workspace "
                    + workspace.getRemote());
        }
        FilePath cortexTmp = tempDir.child("cortex");
        // The directory is created before the real-path check because RealPathInside returns true
        // for a missing path; once it exists, a symbolic link named "cortex" that points outside
        // the temp dir is detected.
        cortexTmp.mkdirs();
        if (!cortexTmp.act(new RealPathInside(tempDir.getRemote()))) {
            abort("Cortex: not running the code scan: " + cortexTmp.getRemote()
                    + " resolves outside " + tempDir.getRemote()
                    + ". Remove the symbolic link and run the build again.");
        }
        return cortexTmp;
    }

    private CodeScanOutcome runScan(Run<?, ?> run, FilePath workspace, EnvVars stepEnv,
                                    Launcher launcher, TaskListener listener, Config config,
                                    Inputs in, FilePath cortexTmp, ScanResultAction action,
                                    int index) throws IOException, InterruptedException {
        String reportName = reportFileName(run.getNumber(), index);
        FilePath reportFile = cortexTmp.child(reportName);
        // The kept copy lives next to the report in the same directory, named "kept-" plus the
        // report name.
        FilePath keepCopy = keepReport ? cortexTmp.child(KEPT_REPORT_PREFIX + reportName) : null;
        CodeScanner scanner = new CodeScanner(run, workspace, launcher, listener, config,
                in.scanDir(), reportFile, in.repoId(), in.repoUrl(), in.branch(), in.mode(),
                in.frameworks(), in.skipFrameworks(), in.skipPath(), timeoutSecondsOrNull());
        // The step environment is attached before scan() is called, so the scan sees the same step
        // variables used for resolution.
        scanner.withStepEnv(stepEnv);
        // Gate applied when the report is missing or cannot be parsed
        Severity missingReportGate = isFailOnUnparseableResults()
                ? in.threshold() : Severity.NONE;
        String prefix = "Cortex: code scan of " + in.repoId();
        // Every failure path records an error report under the reserved index before leaving, so
        // the run's results page lists the failed step as well.
        try {
            return scanner.scan(missingReportGate, keepCopy);
        } catch (InterruptedException e) {
            action.addCodeReport(errorReport(index, in, prefix + " was interrupted"));
            throw e;
        } catch (AbortException e) {
            action.addCodeReport(errorReport(index, in, e.getMessage()));
            throw e;
        } catch (RuntimeException e) {
            action.addCodeReport(errorReport(index, in, prefix + " failed: " + CortexErrors.describe(e)));
            throw e;
        } catch (IOException e) {
            if (config.isDebug()) {
                e.printStackTrace(listener.getLogger());
            }
            String message = Util.fixEmptyAndTrim(e.getMessage());
            // A blank message, or the literal text "null", is replaced by CortexErrors.describe so
            // the report never reads "failed: null".
            if (message == null || "null".equalsIgnoreCase(message)) {
                message = CortexErrors.describe(e);
            }
            String full = prefix + " failed: " + message;
            action.addCodeReport(errorReport(index, in, full));
            throw new AbortException(full);
        }
    }

    private static void record(ScanResultAction action, int index, Inputs in, CodeScanOutcome outcome,
                               GateDecision decision, int unevaluated) {
        // No error message is passed, so newReport includes the parsed result; passed comes from
        // the gate decision.
        CodeScanReport report = newReport(index, in, outcome.getExitCode(), decision.passed(),
                outcome, null);
        // The Node.js notice is detected from the scanner's standard output and listed first,
        // before the outcome's own warnings.
        boolean scaSkipped = CliNotices.isScaSkippedForNode(outcome.getStdout());
        List<String> notices = new ArrayList<>();
        if (scaSkipped) {
            notices.add(CliNotices.SCA_SKIPPED_NOTICE);
        }
        notices.addAll(outcome.getWarnings());
        report.setNotices(notices);
        report.setScaSkipped(scaSkipped);
        report.setUnevaluatedCount(unevaluated);
        report.setUnstable(decision.unstable());
        action.addCodeReport(report);
    }

    private static CodeScanReport newReport(int index, Inputs in, int exitCode, boolean passed,
                                            CodeScanOutcome outcome, String errorMessage) {
        // The parsed result is stored only when there is no error message and an outcome exists;
        // the threshold is stored by its enum name.
        CodeScanReport r = new CodeScanReport(index, in.scanDir().getRemote(), in.repoId(),
                in.branch(), in.mode(), in.threshold().name(), exitCode, passed,
                errorMessage == null && outcome != null ? outcome.getResult() : null,
                errorMessage);
        // The relative directory is kept as typed after expansion, next to the absolute agent
        // path.
        r.setRelativeDirectory(in.dir());
        return r;
    }

    private static CodeScanReport errorReport(int index, Inputs in, String message) {
        // A blank message is replaced by a generic "code scan of <repoId> failed" so an error
        // report always has text.
        String m = Util.fixEmptyAndTrim(message);
        return newReport(index, in, NO_EXIT_CODE, false, null,
                m == null ? "Cortex: code scan of " + in.repoId() + " failed" : m);
    }

    /**
     * Advisories after resolution: a git probe refused by safe.directory, and a repository ID
     * taken from the job name while a branch is required.
     */
    static List<String> resolutionWarnings(RepoInfo.GitProbe git, String dir,
                                           RepoInfo.Resolved repo, String mode) {
        List<String> out = new ArrayList<>();
        // The advisory is added when the probe reports that git refused to work in the directory,
        // naming the scan directory's remote path.
        if (git != null && git.isRefused()) {
            out.add(RepoInfo.safeDirectoryMessage(dir));
        }
        // A repository ID whose source is "JOB_NAME" is a fallback guess; the warning is given
        // only when the mode needs a branch.
        if (RepoInfo.isBranchRequired(mode) && repo != null
                && "JOB_NAME".equals(repo.getSource())) {
            out.add("WARNING: " + RepoInfo.repoNotDetectedMessage(repo.getValue()));
        }
        return out;
    }

    /**
     * Builds one console line, e.g. "Repository: my-org/my-repo (from <source>), URL: ... ,
     * branch: main (from <source>)"; repo must not be null, which resolve has already ensured.
     */
    static String describeResolution(RepoInfo.Resolved repo, RepoInfo.Resolved url, RepoInfo.Resolved branch) {
        StringBuilder sb = new StringBuilder("Repository: ").append(repo.getValue())
                .append(" (from ").append(repo.getSource()).append(')');
        if (url != null && url.getValue() != null) {
            sb.append(", URL: ").append(url.getValue())
                    .append(" (from ").append(url.getSource()).append(')');
        } else if (url != null) {
            sb.append(", URL: repository URL omitted (could not be sanitized)");
        }
        sb.append(", branch: ");
        if (branch == null) {
            sb.append("not detected");
        } else {
            sb.append(branch.getValue()).append(" (from ").append(branch.getSource()).append(')');
        }
        return sb.toString();
    }

    /** Null when usable; rejects absolute, drive-letter, home-relative, and escaping paths. */
    static String checkRelativeDirectory(String dir) {
        if (Util.fixEmptyAndTrim(dir) == null) {
            return null; // defaults to the workspace
        }
        // Backslashes become slashes so Windows paths get the same checks, e.g. "..\\x" is read as
        // "../x".
        String d = dir.trim().replace('\\', '/');
        // A leading "/", a drive letter such as "C:", or "~" marks a path that is not relative to
        // the workspace.
        if (d.startsWith("/") || d.matches("^[A-Za-z]:.*") || d.startsWith("~")) {
            return "the code scan directory must be relative to the workspace";
        }
        // depth counts directory levels below the workspace: "a/../b" goes 1, 0, 1 and passes,
        // while "a/../.." reaches -1 on the second ".." and is rejected; empty and "." segments do
        // not count.
        int depth = 0;
        for (String seg : d.split("/")) {
            if (seg.isEmpty() || ".".equals(seg)) {
                continue;
            }
            if ("..".equals(seg)) {
                if (--depth < 0) {
                    return "the code scan directory must be inside the workspace";
                }
            } else {
                depth++;
            }
        }
        return null;
    }

    /** True when {@code child} is {@code parent} or lies beneath it. */
    static boolean isInside(FilePath parent, FilePath child) {
        String p = normalize(parent.getRemote());
        String c = normalize(child.getRemote());
        // A slash is appended before the prefix test so "/ws2" is not taken as inside "/ws"; both
        // paths are normalized first, so ".." segments are folded in.
        return c.equals(p) || c.startsWith(p.endsWith("/") ? p : p + "/");
    }

    /**
     * Runs on the agent: the real, symlink-resolved path must stay under the workspace.
     * {@link hudson.FilePath#act} routes this to the workspace's own channel (the agent).
     */
    static final class RealPathInside extends MasterToSlaveFileCallable<Boolean> {
        private static final long serialVersionUID = 1L;
        private final String workspace;

        RealPathInside(String workspace) {
            this.workspace = workspace;
        }

        @Override
        public Boolean invoke(File target, VirtualChannel channel) throws IOException {
            Path t = target.toPath();
            // A path that does not exist cannot be a link leading elsewhere, so it passes; callers
            // create or check existence separately.
            if (!Files.exists(t)) {
                return Boolean.TRUE; // nothing there yet, nothing to leak
            }
            // Both sides are resolved to real paths, so a workspace reached through a symbolic
            // link still matches its own children; Path.startsWith compares whole name elements.
            Path realWs = Paths.get(workspace).toRealPath();
            Path realTarget = t.toRealPath(); // resolves symlinks
            return realTarget.startsWith(realWs);
        }
    }

    private static String normalize(String path) {
        String s = path.replace('\\', '/');
        Deque<String> out = new ArrayDeque<>();
        // Folds "." and ".." without touching the file system, e.g. "/ws/a/../b" becomes "/ws/b".
        // A ".." with nothing left to remove is dropped, so "/../x" gives "/x". Only a leading "/"
        // counts as absolute, so "C:\\ws" becomes "C:/ws".
        boolean abs = s.startsWith("/");
        for (String seg : s.split("/")) {
            if (seg.isEmpty() || ".".equals(seg)) {
                continue;
            }
            if ("..".equals(seg)) {
                if (!out.isEmpty()) {
                    out.removeLast();
                }
            } else {
                out.addLast(seg);
            }
        }
        return (abs ? "/" : "") + String.join("/", out);
    }

    /**
     * Returns the tokens that are not a known {@code codeFrameworks} value. A value containing
     * a Jenkins variable is skipped: it only resolves once the build runs.
     *
     * @param value comma- or whitespace-separated framework list
     * @return unknown framework tokens; empty when every token is valid or unresolved
     */
    static List<String> unknownFrameworks(String value) {
        List<String> bad = new ArrayList<>();
        if (Util.fixEmptyAndTrim(value) == null) {
            return bad;
        }
        // Commas and whitespace both separate tokens and runs of them count as one; an empty first
        // token from a leading separator is skipped. Tokens are upper-cased with Locale.ROOT
        // before the lookup, so case does not matter.
        for (String part : value.split("[,\\s]+")) {
            if (!part.isEmpty() && !part.contains("$")
                    && !CortexConstants.CODE_FRAMEWORKS.contains(part.toUpperCase(Locale.ROOT))) {
                bad.add(part);
            }
        }
        return bad;
    }

    /**
     * Validates a framework list against {@link CortexConstants#CODE_FRAMEWORKS}, naming every
     * invalid token.
     *
     * @param value comma- or whitespace-separated framework list
     * @return ok when valid or unresolved, error naming the invalid tokens otherwise
     */
    static FormValidation checkFrameworkList(String value) {
        List<String> bad = unknownFrameworks(value);
        if (bad.isEmpty()) {
            return FormValidation.ok();
        }
        // Every unknown token is named at once, followed by the full list of valid values.
        return FormValidation.error("Unknown framework: " + String.join(", ", bad) + ". Valid values: "
                + String.join(", ", CortexConstants.CODE_FRAMEWORKS));
    }

    private static String expandOrNull(String value, EnvVars env) {
        // Blank values return null without expanding; others are expanded as given, with their
        // original spacing.
        return Util.fixEmptyAndTrim(value) == null ? null : env.expand(value);
    }

    @Extension
    @Symbol("cortexScanCode")
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        /** Configure on the item; the global config (item == null) needs ADMINISTER. */
        private static void checkConfigurePermission(Item item) {
            // With no item the check runs for the global configuration page, which requires
            // ADMINISTER.
            if (item == null) {
                Jenkins.get().checkPermission(Jenkins.ADMINISTER);
            } else {
                item.checkPermission(Item.CONFIGURE);
            }
        }

        @POST
        public ListBoxModel doFillUploadModeItems(@AncestorInPath Item item) {
            if (item != null) {
                item.checkPermission(Item.CONFIGURE);
            }
            ListBoxModel items = new ListBoxModel();
            // The option values match UPLOAD_MODES, so any choice from the list passes
            // normalizeUploadMode.
            items.add("Upload results to Cortex Cloud", "upload");
            items.add("Upload results without code blocks", "no-code");
            items.add("Do not upload (results in Jenkins only)", "no-upload");
            return items;
        }

        @POST
        public FormValidation doCheckDirectory(@AncestorInPath Item item, @QueryParameter String value) {
            checkConfigurePermission(item);
            // A value with a "$" is accepted, since it only resolves when the build runs;
            // resolveScanDir checks the expanded path then.
            if (value != null && value.contains("$")) {
                return FormValidation.ok();
            }
            if (checkRelativeDirectory(value) != null) {
                return FormValidation.error("Use a path inside the workspace, e.g. . or src");
            }
            return FormValidation.ok();
        }

        @POST
        public FormValidation doCheckRepoId(@AncestorInPath Item item, @QueryParameter String value) {
            checkConfigurePermission(item);
            // Blank is accepted because the repository ID can be detected at build time, and "$"
            // values are resolved only during the build.
            if (Util.fixEmptyAndTrim(value) == null || value.contains("$")) {
                return FormValidation.ok();
            }
            if (!RepoInfo.isValidRepoId(value)) {
                return FormValidation.error("repoId must be in owner/repo format, e.g. my-org/my-repo");
            }
            return FormValidation.ok();
        }

        @POST
        public FormValidation doCheckFrameworks(@AncestorInPath Item item, @QueryParameter String value) {
            checkConfigurePermission(item);
            return checkFrameworkList(value);
        }

        @POST
        public FormValidation doCheckSkipFrameworks(@AncestorInPath Item item, @QueryParameter String value) {
            checkConfigurePermission(item);
            return checkFrameworkList(value);
        }

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            return true;
        }

        @NonNull
        @Override
        public String getDisplayName() {
            return "Scan code with Cortex Cloud";
        }
    }
}
