/*
 * Wraps one directory's code-scan outcome for the report page. The constructor fixes the
 * configuration values, exit code, pass flag, aggregate result and a truncated error message, and
 * optional setters add the display path, notices, SCA skip, unevaluated count and UNSTABLE flag.
 * Getters turn nulls into empty strings, an empty result or the NONE threshold, so templates never
 * receive null. Status text and CSS class are chosen by the error message first, then passed, then
 * unstable, and failureReason names the count at or above the threshold. getTabs sorts each
 * non-empty category's findings into Tab objects, and each Tab's getColumns drops optional columns
 * that no finding fills.
 */
package org.jenkinsci.plugins.cortexcloud.publisher;

import hudson.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jenkinsci.plugins.cortexcloud.scanner.CodeScanOutcome;
import org.jenkinsci.plugins.cortexcloud.shared.CodeCategory;
import org.jenkinsci.plugins.cortexcloud.shared.CodeFinding;
import org.jenkinsci.plugins.cortexcloud.shared.CodeScanResult;
import org.jenkinsci.plugins.cortexcloud.shared.Severity;

/**
 * Page-rendering view of one directory's code-scan outcome, the code-scan
 * counterpart of {@link ImageScanReport}. Built from the aggregate {@link CodeScanResult}.
 */
public class CodeScanReport implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int index;
    private final String directory;
    private final String repoId;
    private final String branch;
    private final String uploadMode;
    private final String severityThreshold;
    private final int exitCode;
    private final boolean passed;
    /**
     * May be null. Every reader goes through getResult(), which substitutes
     * CodeScanResult.empty(), so counts and tabs then come out as zero or empty.
     */
    private final CodeScanResult result;
    /**
     * Stored after CodeFinding.truncate to MAX_MESSAGE_LENGTH. Whether it is null alone drives
     * isError(), which outranks passed and exitCode in every status method.
     */
    private final String errorMessage;
    /** Workspace-relative display path, if supplied. */
    private String relativeDirectory;
    /** Truncated non-fatal advisories. */
    private List<String> notices;
    /** True when SCA was skipped. */
    private boolean scaSkipped;
    /** Count of findings that were not evaluated; never negative, 0 = no notice. */
    private int unevaluatedCount;
    /** True when the scan was marked UNSTABLE instead of FAILED. */
    private boolean unstable;

    public CodeScanReport(int index, String directory, String repoId, String branch,
            String uploadMode, String severityThreshold, int exitCode, boolean passed,
            CodeScanResult result, String errorMessage) {
        this.index = index;
        this.directory = directory;
        this.repoId = repoId;
        this.branch = branch;
        this.uploadMode = uploadMode;
        this.severityThreshold = severityThreshold;
        this.exitCode = exitCode;
        this.passed = passed;
        this.result = result;
        this.errorMessage = CodeFinding.truncate(errorMessage, MAX_MESSAGE_LENGTH);
    }

    public int getIndex() {
        return index;
    }

    /** Raw directory entry from the configuration. */
    public String getDirectory() {
        // fixNull turns a null configuration entry into an empty string, and getDisplayDirectory
        // returns that same value when no relative path was set.
        return Util.fixNull(directory);
    }

    /** Workspace-relative path; when unset, {@link #getDisplayDirectory()} falls back to {@link #getDirectory()}. */
    public void setRelativeDirectory(String relativeDirectory) {
        this.relativeDirectory = relativeDirectory;
    }

    /**
     * A null or empty list, or one holding only nulls, leaves notices null, so getNotices returns
     * an empty list. Nulls are skipped before the cap is checked and so use up no slot: 25
     * non-null notices keep the first 20, each cut to MAX_MESSAGE_LENGTH. The kept list is a new
     * list, so later changes to the caller's list do not reach the report.
     */
    public void setNotices(List<String> notices) {
        // Cap the number of notices and the length of each, skipping null entries.
        if (notices == null || notices.isEmpty()) {
            this.notices = null;
            return;
        }
        List<String> kept = new ArrayList<>();
        for (String n : notices) {
            if (n == null) continue;
            // Checked before adding, so the list stops at exactly MAX_NOTICES and later entries
            // are dropped rather than replacing earlier ones.
            if (kept.size() == MAX_NOTICES) break;
            kept.add(CodeFinding.truncate(n, MAX_MESSAGE_LENGTH));
        }
        this.notices = kept.isEmpty() ? null : kept;
    }

    public List<String> getNotices() {
        // The read-only wrapper keeps templates from altering the kept list, and the emptyList
        // branch covers the null left by setNotices.
        return notices == null ? Collections.emptyList() : Collections.unmodifiableList(notices);
    }

    public void setScaSkipped(boolean scaSkipped) {
        this.scaSkipped = scaSkipped;
    }

    /** True when SCA was skipped. */
    public boolean isScaSkipped() {
        return scaSkipped;
    }

    /** Count of unevaluated findings, floored at 0; 0 ⇒ no notice is shown. */
    public void setUnevaluatedCount(int unevaluatedCount) {
        // A negative input is stored as 0 (for example -3 becomes 0), so getUnevaluatedCount never
        // returns a negative number.
        this.unevaluatedCount = Math.max(0, unevaluatedCount);
    }

    public int getUnevaluatedCount() {
        return unevaluatedCount;
    }

    /** True when the result is reported as UNSTABLE rather than FAILED. */
    public void setUnstable(boolean unstable) {
        this.unstable = unstable;
    }

    public boolean isUnstable() {
        return unstable;
    }

    /**
     * Scope notice: {@link CodeScanOutcome#unevaluatedMessage} plus a sentence period,
     * or empty when there is no message.
     */
    public String getUnevaluatedNotice() {
        // CodeScanOutcome.unevaluatedMessage decides whether a message exists for this count, and
        // a null there yields an empty string rather than a lone period.
        String m = CodeScanOutcome.unevaluatedMessage(unevaluatedCount);
        return m == null ? "" : m + ".";
    }

    /**
     * True when any category's reported {@link #getResult()}{@code .count(c)}
     * exceeds the findings retained for display.
     */
    public boolean isTruncated() {
        // Any single category is enough to return true. For example, a reported count of 150 with
        // only 100 findings kept in that category's list gives true.
        for (CodeCategory c : CodeCategory.values()) {
            if (getResult().count(c) > getResult().getFindings(c).size()) return true;
        }
        return false;
    }

    /**
     * Display path for the report UI, falling back to the raw directory entry
     * when no relative directory was supplied.
     */
    public String getDisplayDirectory() {
        if (relativeDirectory == null) return getDirectory();
        // Trim, then strip any leading "./" segments.
        String d;
        // For example, "  ././src/ " trims to "././src/", loses both "./" prefixes and reaches the
        // next loop as "src/".
        for (d = relativeDirectory.trim(); d.startsWith("./"); d = d.substring(2)) {}
        // Strip trailing "/" too (without collapsing a literal root to empty).
        for (; d.length() > 1 && d.endsWith("/"); d = d.substring(0, d.length() - 1)) {}
        // Input made only of whitespace or "./" segments, such as "./", ends empty here and is
        // shown as ".".
        return d.isEmpty() ? "." : d;
    }

    public String getRepoId() {
        return Util.fixNull(repoId);
    }

    public String getBranch() {
        return Util.fixNull(branch);
    }

    public String getUploadMode() {
        return Util.fixNull(uploadMode);
    }

    public String getSeverityThreshold() {
        // A null threshold reads as the name of Severity.NONE, which makes failureReason return no
        // reason.
        return severityThreshold == null ? Severity.NONE.name() : severityThreshold;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isPassed() {
        return passed;
    }

    /** True when the scan could not execute (an error message is present). */
    public boolean isError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return Util.fixNull(errorMessage);
    }

    public String getStatusClass() {
        // The error check comes first, so an errored report is never styled as passed even when
        // passed is true.
        if (isError()) return "cx-status-error";
        if (passed) return "cx-status-pass";
        return unstable ? "cx-status-unstable" : "cx-status-fail";
    }

    /** Status label: "ERROR: <message>", "PASSED" or "<FAILED|UNSTABLE>[: <reason>]". */
    public String getStatusLabel() {
        if (isError()) return "ERROR: " + getShortErrorMessage();
        if (passed) return "PASSED";
        String reason = failureReason(" findings at or above ");
        // Without a reason the label is just FAILED or UNSTABLE. With threshold HIGH and 3
        // findings at or above it, the label is "FAILED: 3 findings at or above HIGH".
        return reason == null ? getFailedWord() : getFailedWord() + ": " + reason;
    }

    /**
     * Summary status segment: "ERROR", "PASSED" or "<FAILED|UNSTABLE>[: <reason>]". Differs from
     * {@link #getStatusLabel()} in the error form and the threshold wording
     * (" at or above " here, " findings at or above " there).
     */
    public String getSummaryLabel() {
        if (isError()) return "ERROR";
        if (passed) return "PASSED";
        String reason = failureReason(" at or above ");
        return reason == null ? getFailedWord() : getFailedWord() + ": " + reason;
    }

    /** "UNSTABLE" when marked unstable, else "FAILED". */
    private String getFailedWord() {
        return unstable ? "UNSTABLE" : "FAILED";
    }

    /** {@code <count><middle><THRESHOLD>} for the failing severity, or null if no finding is at/above it. */
    private String failureReason(String middle) {
        // A NONE threshold skips counting, giving 0 and a null reason; otherwise the count comes
        // from the result's countAtOrAbove. For example, middle " at or above ", threshold MEDIUM
        // and 4 findings give "4 at or above MEDIUM".
        Severity threshold = Severity.fromString(getSeverityThreshold());
        int offending = (threshold == Severity.NONE) ? 0 : getResult().countAtOrAbove(threshold);
        return offending > 0 ? (offending + middle + threshold.name()) : null;
    }

    /** Short error for the status badge: known prefixes and the CLI exit-code suffix are stripped. */
    public String getShortErrorMessage() {
        String m = getErrorMessage();
        // Only the first matching prefix, in array order, is removed: "Cortex code scan failed:
        // Cortex: x" becomes "Cortex: x".
        for (String prefix : new String[] { "Cortex code scan failed: ", "Cortex: " }) {
            if (m.startsWith(prefix)) {
                m = m.substring(prefix.length());
                break;
            }
        }
        // The cut happens only when text comes before the suffix, since index 0 fails the check.
        // For example, "Cortex: timeout (CLI exit code 2)" ends as "timeout".
        int exit = m.indexOf(" (CLI exit code");
        if (exit > 0) m = m.substring(0, exit);
        // The text is trimmed, then capped at SHORT_ERROR_LENGTH; getStatusLabel puts "ERROR: " in
        // front of it.
        return CodeFinding.truncate(m.trim(), SHORT_ERROR_LENGTH);
    }

    public CodeScanResult getResult() {
        return result == null ? CodeScanResult.empty() : result;
    }

    public String getConsoleUrl() {
        return getResult().getConsoleUrl();
    }

    public int getTotal() {
        return getResult().getTotal();
    }

    public int getCriticalCount() {
        return getResult().countBySeverity(Severity.CRITICAL);
    }

    public int getHighCount() {
        return getResult().countBySeverity(Severity.HIGH);
    }

    public int getMediumCount() {
        return getResult().countBySeverity(Severity.MEDIUM);
    }

    public int getLowCount() {
        return getResult().countBySeverity(Severity.LOW);
    }

    public int getUnknownCount() {
        // Findings whose severity is Severity.NONE are what the report shows as the unknown count.
        return getResult().countBySeverity(Severity.NONE);
    }

    // Per-category totals from CodeScanResult#count(), not from the sizes of the
    // (possibly bounded) findings lists.
    public int getIacCount() {
        return getResult().count(CodeCategory.IAC);
    }

    public int getSecretsCount() {
        return getResult().count(CodeCategory.SECRETS);
    }

    public int getScaCount() {
        return getResult().count(CodeCategory.SCA);
    }

    public int getLicenseCount() {
        return getResult().count(CodeCategory.LICENSE);
    }

    /** Findings grouped by non-empty category, in fixed category order, severity high→low. */
    public List<Tab> getTabs() {
        List<Tab> tabs = new ArrayList<>();
        // SCA findings are ordered by severity, then CVSS score; every other category is ordered
        // by severity only. A category with an empty findings list gets no tab even if count(c) is
        // positive.
        for (CodeCategory c : CodeCategory.values()) {
            List<CodeFinding> f = (c == CodeCategory.SCA)
                    ? sortBySeverityThenCvss(getResult().getFindings(c))
                    : sortBySeverity(getResult().getFindings(c));
            // tabs.isEmpty() is read before the add, so only the first non-empty category in
            // CodeCategory order is marked first. If the first category is empty, the next
            // non-empty one takes that flag.
            if (!f.isEmpty()) {
                // Category total, never less than the number of displayed findings.
                tabs.add(new Tab(c, f, Math.max(f.size(), getResult().count(c)), tabs.isEmpty()));
            }
        }
        return tabs;
    }

    /**
     * One tab panel: a columnar grid of findings for a single category.
     * {@link #getColumns()} decides the header row; {@link #getFindings()} renders the cells directly.
     */
    public static final class Tab {
        private final CodeCategory category;
        private final List<CodeFinding> findings;
        /**
         * Category total from getTabs, never below findings.size(), which isTruncated compares
         * against the shown rows.
         */
        private final int total;
        private final boolean first;

        Tab(CodeCategory category, List<CodeFinding> findings, int total, boolean first) {
            this.category = category;
            // Stored without copying: getTabs builds a new sorted list for each tab, and
            // getFindings hands that same list to the renderer.
            this.findings = findings;
            this.total = total;
            this.first = first;
        }

        public String getId() {
            return category.getId();
        }

        public String getLabel() {
            return category.getLabel();
        }

        public int getCount() {
            return total;
        }

        /** Number of findings actually shown in this panel. */
        public int getShownCount() {
            return findings.size();
        }

        /** True when this panel shows fewer findings than the category total. */
        public boolean isTruncated() {
            return total > findings.size();
        }

        public List<CodeFinding> getFindings() {
            return findings;
        }

        public boolean isFirst() {
            return first;
        }

        // ---- category flags so the renderer picks the matching column-header set ----

        public boolean isIac() {
            return category == CodeCategory.IAC;
        }

        public boolean isSca() {
            return category == CodeCategory.SCA;
        }

        public boolean isLicense() {
            return category == CodeCategory.LICENSE;
        }

        public boolean isSecrets() {
            return category == CodeCategory.SECRETS;
        }

        /** Columns to render: Severity, then the category's columns, optional ones only when some finding has data. */
        public List<Column> getColumns() {
            // Severity is always the first column. For example, an SCA tab where no finding has a
            // fixed-in version but some have CVSS gives Severity, CVE, Package, CVSS, then KEV
            // only if some finding has the KEV flag, then File.
            List<Column> cols = new ArrayList<>();
            cols.add(Column.SEVERITY);
            switch (category) {
                case SCA:
                    cols.add(Column.CVE);
                    cols.add(Column.PACKAGE);
                    addIf(cols, isHasFixedIn(), Column.FIXED_IN);
                    addIf(cols, isHasCvss(), Column.CVSS);
                    addIf(cols, isHasKev(), Column.KEV);
                    cols.add(Column.FILE);
                    break;
                case LICENSE:
                    cols.add(Column.LICENSE);
                    cols.add(Column.PACKAGE);
                    cols.add(Column.TITLE);
                    cols.add(Column.FILE);
                    break;
                case SECRETS:
                    cols.add(Column.TITLE);
                    cols.add(Column.FILE_LINE);
                    addIf(cols, isHasCommit(), Column.COMMIT);
                    break;
                default: // IaC and any other category
                    cols.add(Column.TITLE);
                    addIf(cols, isHasResource(), Column.RESOURCE);
                    cols.add(Column.FILE_LINE);
                    addIf(cols, isHasType(), Column.TYPE);
                    break;
            }
            return cols;
        }

        private static void addIf(List<Column> cols, boolean condition, Column column) {
            if (condition) cols.add(column);
        }

        // ---- column capability probes — drive header/cell conditional rendering ----

        public boolean isHasCommit() {
            // Each probe streams the whole findings list on every call and stops at the first
            // match; an empty list gives false.
            return findings.stream().anyMatch(CodeFinding::isHasCommit);
        }

        public boolean isHasKev() {
            return findings.stream().anyMatch(CodeFinding::isKevFlag);
        }

        public boolean isHasFixedIn() {
            return findings.stream().anyMatch(f -> !f.getFixedIn().isEmpty());
        }

        public boolean isHasCvss() {
            return findings.stream().anyMatch(f -> !f.getCvss().isEmpty());
        }

        public boolean isHasResource() {
            return findings.stream().anyMatch(f -> !f.getResource().isEmpty());
        }

        public boolean isHasType() {
            return findings.stream().anyMatch(f -> !f.getCheckType().isEmpty());
        }
    }

    /** One grid column with its header text; {@link #getId()} is the lower-case constant name. */
    public enum Column {
        /**
         * Declaration order is not the rendering order; getColumns sets the order per category.
         */
        SEVERITY("Severity"),
        CVE("CVE"),
        LICENSE("License"),
        PACKAGE("Package"),
        TITLE("Title"),
        RESOURCE("Resource"),
        FIXED_IN("Fixed in"),
        CVSS("CVSS"),
        KEV("KEV"),
        FILE("File"),
        FILE_LINE("File:Line"),
        COMMIT("Commit"),
        TYPE("Type");

        private final String header;

        Column(String header) {
            this.header = header;
        }

        public String getHeader() {
            return header;
        }

        public String getId() {
            // Locale.ROOT keeps ids such as "file_line" independent of the server's default
            // locale, for example under Turkish case rules for "i".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    // ---- constants -------------------------------------------------------

    /** Maximum length of an error message or notice before truncation in the report view. */
    public static final int MAX_MESSAGE_LENGTH = 2000;

    /** Cap on the status-badge message. */
    static final int SHORT_ERROR_LENGTH = 120;

    /** Cap on advisory notices carried per directory. */
    public static final int MAX_NOTICES = 20;

    // ---- sorting ---------------------------------------------------------

    private static List<CodeFinding> sortBySeverity(List<CodeFinding> in) {
        // Sorting a copy leaves the result's own list in its original order. Subtracting ordinals
        // puts higher getSeverityLevel ordinals first, and List.sort is stable, so ties keep their
        // input order.
        List<CodeFinding> out = new ArrayList<>(in);
        out.sort((a, b) -> b.getSeverityLevel().ordinal() - a.getSeverityLevel().ordinal());
        return out;
    }

    /** SCA order: severity desc, then CVSS score desc within each severity. */
    private static List<CodeFinding> sortBySeverityThenCvss(List<CodeFinding> in) {
        List<CodeFinding> out = new ArrayList<>(in);
        // The first reversed applies only to the severity comparator, and the CVSS comparator is
        // reversed on its own. Within one severity, scores 9.8 and 7.5 therefore come out 9.8
        // first.
        out.sort(Comparator.comparingInt((CodeFinding f) -> f.getSeverityLevel().ordinal()).reversed()
                .thenComparing(Comparator.comparingDouble(CodeFinding::getCvssScore).reversed()));
        return out;
    }
}
