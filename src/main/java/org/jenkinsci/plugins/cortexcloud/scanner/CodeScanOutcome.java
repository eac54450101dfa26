/*
 * Turns the results of a finished CLI code scan (exit code, captured stdout and stderr, and a
 * normalized report) into one outcome that is either an error, with a message and no result, or a
 * result with optional warnings. evaluate is the only public factory. It checks, in order, for a
 * structured error block on stdout, an execution-error exit code, an unusable report and unknown
 * counts, and the first rule that matches decides. The other methods read the outcome back using
 * the same threshold the caller passed to evaluate: offending and unevaluated feed breachMessage
 * and unevaluatedMessage, and consoleSummary renders the result for the log. Error text comes from
 * CodeScanOutputParser and passes through withHint.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import hudson.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jenkinsci.plugins.cortexcloud.shared.CodeCategory;
import org.jenkinsci.plugins.cortexcloud.shared.CodeScanResult;
import org.jenkinsci.plugins.cortexcloud.shared.Severity;

/**
 * The resolved outcome of a code scan: exit code, parsed report, warnings,
 * the console summary, the threshold breach message, and the grading helpers.
 *
 * <ul>
 *   <li>Exit code {@code 1} means findings were found — it is a
 *       <em>scan result</em>, not an execution error. Other nonzero codes
 *       are CLI execution errors.</li>
 *   <li>A missing or malformed report after exit code {@code 1} is reported
 *       as a failure. After a clean exit it fails the outcome only when a
 *       severity threshold is configured; otherwise a warning explains that
 *       no finding data was available.</li>
 *   <li>The console prints one total finding count plus a per-category
 *       breakdown and the per-severity counts.</li>
 * </ul>
 */
public final class CodeScanOutcome {

    /** The error text used when no report could be evaluated against a threshold. */
    public static final String NO_REPORT_MESSAGE =
            "Cortex code scan produced no report; cannot evaluate severity threshold";

    /** Appended to glibc-mismatch errors so users know how to fix the agent. */
    public static final String GLIBC_HINT = "The Cortex CLI code scanner needs glibc 2.36 or newer "
            + "on the agent. Run the step on a newer agent (for example Debian 12+ or Ubuntu 24.04+).";

    /**
     * Kept on error outcomes as well, so callers can always report the CLI exit code.
     */
    private final int exitCode;
    /**
     * error() always stores null here. The other construction paths store the report's result or
     * CodeScanResult.empty().
     */
    private final CodeScanResult result;
    private final String errorMessage;
    private final String stdout;
    /**
     * Never null: the constructor replaces null with an empty list, which is what every error
     * outcome gets.
     */
    private final List<String> warnings;

    private CodeScanOutcome(int exitCode, CodeScanResult result, String errorMessage,
            String stdout, List<String> warnings) {
        this.exitCode = exitCode;
        this.result = result;
        this.errorMessage = errorMessage;
        // Util.fixNull turns a null stdout into an empty string, so getStdout never returns null.
        this.stdout = Util.fixNull(stdout);
        this.warnings = warnings == null ? Collections.emptyList() : warnings;
    }

    /**
     * Decides the outcome of a finished code scan from normalized exit/report
     * inputs.
     *
     * @param exitCode the CLI exit code (0 clean, 1 findings, any other
     *                 nonzero = CLI execution error)
     * @param stdout captured CLI stdout, parsed for errors and kept as evidence
     * @param stderr captured CLI stderr, parsed for the real error reason
     * @param report normalized JSON report data; null is treated as missing
     * @param threshold the severity gate (inclusive); NONE/null disables it
     * @return the outcome to act on
     */
    public static CodeScanOutcome evaluate(int exitCode, String stdout, String stderr, ReportData report,
            Severity threshold) {
        // A structured error block on stdout means the report is not
        // credible, whatever the exit code, so surface it as the error —
        // same path as a CLI execution error.
        String scanError = CodeScanOutputParser.parseError(stdout);
        // This check runs before the exit code is looked at. Exit 0 with a SCAN_ERROR block on
        // stdout still yields an error outcome, carrying exit code 0.
        if (scanError != null) {
            return error(exitCode,
                    withHint("Cortex code scan failed: " + scanError + " (CLI exit code " + exitCode + ")"), stdout);
        }

        // Any code other than 0 (clean) or 1 (findings) is a genuine CLI
        // execution error — never a scan finding. The reason is buried in tool
        // output, so extract it from stdout/stderr when we can.
        if (exitCode != 0 && exitCode != 1) {
            // stdout is searched first; stderr is used only when stdout yields nothing.
            String reason = CodeScanOutputParser.extractErrorMessage(stdout, stderr);
            return error(exitCode,
                    withHint(reason == null
                    ? "Cortex code scan errored (CLI exit code " + exitCode + ")"
                    : "Cortex code scan failed: " + reason + " (CLI exit code " + exitCode + ")"),
                    stdout);
        }

        // Severity.NONE doubles as "no threshold", so null and NONE both switch gating off.
        boolean gating = threshold != null && threshold != Severity.NONE;
        // A null report takes exactly the same path as one the CLI never wrote.
        ReportData r = report == null ? ReportData.missing() : report;
        List<String> warnings = new ArrayList<>();
        // Any status other than OK means there is no usable result. For example, status MISSING
        // with exit 0 sets why to "the CLI did not write a JSON report (CLI exit code 0)".
        if (r.getStatus() != ReportData.Status.OK) {
            String why = r.getStatus() == ReportData.Status.MISSING
                    ? "the CLI did not write a JSON report (CLI exit code " + exitCode + ")"
                    : "the JSON report could not be parsed: " + r.getError();
            // With a nonzero exit (1 here) the report problem is reported as a
            // failure, preferring the CLI's own error text when it can be
            // found — with the hint when it is a glibc mismatch.
            if (exitCode != 0) {
                // Only exit code 1 can reach this point, because every other nonzero code returned
                // above. Findings were signalled but cannot be shown, so this is treated as a
                // failure.
                String reason = CodeScanOutputParser.extractErrorMessage(stdout, stderr);
                // The CLI's own error text wins. The report-problem text, without the exit code,
                // is used only when no reason could be extracted.
                String what = reason != null ? reason : r.getStatus() == ReportData.Status.MISSING
                        ? "the CLI did not write a JSON report"
                        : "the JSON report could not be parsed: " + r.getError();
                return error(exitCode,
                        withHint("Cortex code scan failed: " + what + " (CLI exit code " + exitCode + ")"), stdout);
            }
            // With exit 0 and a threshold set, the gate cannot be evaluated, so the outcome fails
            // instead of passing silently.
            if (gating) {
                return error(exitCode,
                        NO_REPORT_MESSAGE + " (" + why + ")", stdout);
            }
            // With no gate, the outcome is an empty result plus a warning. The summary then shows
            // zero findings, and the warning says why.
            warnings.add("No findings are shown because " + why + ".");
            return new CodeScanOutcome(exitCode, CodeScanResult.empty(), null, stdout, warnings);
        }

        CodeScanResult result = r.getResult();
        // The report parsed, but its counts are not known. This gets the same gating rule as a
        // missing report: fail when gating, otherwise warn.
        if (result.isCountsUnknown()) {
            String why = result.getCountsUnknownReason();
            if (gating) {
                return error(exitCode,
                        NO_REPORT_MESSAGE + " (" + why + ")", stdout);
            }
            warnings.add("Finding details are not available: " + why + ".");
        }
        // A normal result. The warnings list may hold the counts-unknown warning added above.
        return new CodeScanOutcome(exitCode, result, null, stdout, warnings);
    }

    /**
     * Appends the glibc hint to an error message when it mentions
     * {@code GLIBC_}; otherwise returns the message unchanged.
     */
    static String withHint(String message) {
        // A null message is returned unchanged instead of being concatenated.
        if (message == null) {
            return message;
        }
        // The match is case-sensitive, and the hint is appended once after the whole message.
        return message.contains("GLIBC_")
                ? message + " " + GLIBC_HINT : message;
    }

    /**
     * Passes a null result and null warnings, so isError() is true and getWarnings() is empty.
     */
    static CodeScanOutcome error(int exitCode, String message, String stdout) {
        return new CodeScanOutcome(exitCode, null, message, stdout, null);
    }

    public int getExitCode() {
        return exitCode;
    }

    /** The parsed findings, or null for an error outcome. */
    public CodeScanResult getResult() {
        return result;
    }

    /** The error message, or null when the scan produced an outcome. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isError() {
        return errorMessage != null;
    }

    /** The raw CLI stdout, or empty when nothing was produced. */
    public String getStdout() {
        return stdout;
    }

    /** Non-fatal warnings the caller should print (for example: counts were not materialized). */
    public List<String> getWarnings() {
        // A read-only view over the stored list. Callers cannot add warnings through it.
        return Collections.unmodifiableList(warnings);
    }

    /**
     * The number of findings at or above the configured threshold
     * (inclusive). 0 when no threshold is set or no scan result exists.
     * This is the count that breaks the build.
     */
    public int offending(Severity threshold) {
        // Error outcomes and a disabled threshold both count as zero offenders, so breachMessage
        // returns null for them.
        if (result == null || threshold == null || threshold == Severity.NONE) {
            return 0;
        }
        // Inclusive: with threshold HIGH, both HIGH and CRITICAL findings are counted, through
        // countAtOrAbove.
        return result.countAtOrAbove(threshold);
    }

    /**
     * Findings whose severity could not be classified, counted only when a
     * severity threshold is active; 0 otherwise.
     */
    public int unevaluated(Severity threshold) {
        if (result == null || threshold == null || threshold == Severity.NONE) {
            return 0;
        }
        // The result's NONE severity bucket holds the findings whose severity is unknown.
        // consoleSummary prints the same bucket as Unknown.
        return result.countBySeverity(Severity.NONE);
    }

    /**
     * The error message explaining a threshold breach, or null when nothing at
     * or above the threshold was found.
     */
    public String breachMessage(Severity threshold, String repoId) {
        // Zero covers every non-breach case: an error outcome, no threshold, and no finding at or
        // above it.
        int n = offending(threshold);
        if (n == 0) {
            return null;
        }
        // The threshold appears as its toString text. With n = 3 the message says "has 3
        // finding(s) at or above the" followed by that text.
        return "Cortex: code scan of " + repoId + " has " + n
                + " finding(s) at or above the " + threshold + " severity threshold";
    }

    /**
     * A warning explaining that some findings could not be evaluated
     * against a configured severity threshold. Returns null when the count
     * is zero or negative.
     */
    public static String unevaluatedMessage(int n) {
        // Negative counts are treated like zero, so a caller can pass unevaluated(...) directly.
        return n <= 0 ? null
                : n + " finding(s) have an unknown severity and were not evaluated against the threshold";
    }

    /**
     * The console summary: the total finding count plus a per-category
     * breakdown, the per-severity counts and the console URL when known.
     * Empty for an error outcome.
     */
    public String consoleSummary() {
        if (result == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The total comes from getTotal, not from adding up the category counts appended below.
        sb.append("Code scan findings: ").append(result.getTotal());
        List<String> parts = new ArrayList<>();
        // Categories follow enum declaration order and zero counts are skipped. For example,
        // counts of 2 and 1 in two categories give " (<label> 2, <label> 1)". When all counts are
        // zero, the parentheses are left out.
        for (CodeCategory c : CodeCategory.values()) {
            int n = result.count(c);
            if (n > 0) {
                parts.add(c.getLabel() + " " + n);
            }
        }
        if (!parts.isEmpty()) {
            sb.append(" (").append(String.join(", ", parts)).append(')');
        }
        sb.append('\n');
        // The four named severities are always printed, even when they are zero. Unknown is added
        // only when it is positive.
        sb.append("By severity: Critical ").append(result.countBySeverity(Severity.CRITICAL))
                .append(", High ").append(result.countBySeverity(Severity.HIGH))
                .append(", Medium ").append(result.countBySeverity(Severity.MEDIUM))
                .append(", Low ").append(result.countBySeverity(Severity.LOW));
        int unknown = result.countBySeverity(Severity.NONE);
        if (unknown > 0) {
            sb.append(", Unknown ").append(unknown);
        }
        // The console link gets its own line, and only when the result has a non-empty URL.
        if (!result.getConsoleUrl().isEmpty()) {
            sb.append("\nCortex Cloud: ").append(result.getConsoleUrl());
        }
        return sb.toString();
    }
}
