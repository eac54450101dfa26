/*
 * Wraps one image scan for the report page. The constructor records target, exit code and pass
 * flag, snapshots vulnerability, compliance and per-severity totals from the full result, then
 * keeps only a capped copy for rendering. Count getters prefer those snapshots and fall back to
 * counting the capped result, so detected and shown counts can differ, and the truncation flags
 * compare the two. Status label and class follow passed and the exit code. After
 * setSeverityThreshold, getSummaryLabel can replace a failed exit-0 label with the count at or
 * above the threshold. List getters flatten findings across all scanned entities, skipping entries
 * without entity info.
 */
package org.jenkinsci.plugins.cortexcloud.publisher;

import hudson.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jenkinsci.plugins.cortexcloud.shared.CortexScanResult;
import org.jenkinsci.plugins.cortexcloud.shared.SafeUrl;
import org.jenkinsci.plugins.cortexcloud.shared.Severity;
import org.jenkinsci.plugins.cortexcloud.shared.Vulnerability;

/**
 * Page-rendering view of one image-scan outcome.
 */
public class ImageScanReport implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Cap on each vulnerability and compliance list kept per result entry;
     * the totals are recorded before capping and stay exact.
     */
    public static final int MAX_FINDINGS_PER_CATEGORY = 1000;

    private final String scanTarget;
    /** Process exit code of the scan. */
    private final int exitCode;
    private final boolean passed;
    /**
     * Capped, page-rendering view (see {@link #MAX_FINDINGS_PER_CATEGORY}).
     * Null when no result was supplied.
     */
    private final CortexScanResult result;

    /**
     * Per-category and per-severity totals, taken from the uncapped result
     * before {@link CortexScanResult#capped} bounds it. Null when there is no result.
     */
    private Integer vulnerabilityTotal;
    private Integer complianceTotal;
    /**
     * Boxed so that null means no result was supplied; each getter then counts the capped result
     * instead, which is also null, giving 0.
     */
    private Integer criticalTotal, highTotal, mediumTotal, lowTotal;

    public ImageScanReport(String scanTarget,
                           int exitCode,
                           boolean passed,
                           CortexScanResult result) {
        this.scanTarget = scanTarget;
        this.exitCode = exitCode;
        this.passed = passed;
        if (result != null) {
            // Snapshot true totals/breakdowns FIRST, then bound the findings lists.
            this.vulnerabilityTotal = countVulnerabilities(result);
            this.complianceTotal = countCompliance(result);
            this.criticalTotal = result.countBySeverity("critical");
            this.highTotal = result.countBySeverity("high");
            this.mediumTotal = result.countBySeverity("medium");
            this.lowTotal = result.countBySeverity("low");
            // Reading totals from the capped result would undercount. With 1500 vulnerabilities in
            // one entry, vulnerabilityTotal stays 1500 while the stored result keeps at most
            // MAX_FINDINGS_PER_CATEGORY of them, so isVulnerabilitiesTruncated returns true.
            this.result = result.capped(MAX_FINDINGS_PER_CATEGORY);
        } else {
            // All snapshot totals stay null here, so counts come out 0 and the list getters return
            // empty lists.
            this.result = null;
        }
    }

    /** Total vulnerabilities across all scanned entities (uncapped model). */
    private static int countVulnerabilities(CortexScanResult r) {
        int n = 0;
        for (CortexScanResult.Result e : r.getResults()) {
            // Entries with null entity info add nothing. getVulnerabilities follows the same rule,
            // so total and shown counts agree when nothing was capped.
            if (e.getEntityInfo() != null) n += e.getEntityInfo().getVulnerabilities().size();
        }
        return n;
    }

    /** Total compliance issues across all scanned entities (uncapped model). */
    private static int countCompliance(CortexScanResult r) {
        int n = 0;
        for (CortexScanResult.Result e : r.getResults()) {
            if (e.getEntityInfo() != null) n += e.getEntityInfo().getComplianceIssues().size();
        }
        return n;
    }

    public String getScanTarget() {
        return Util.fixNull(scanTarget);
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isPassed() {
        return passed;
    }

    // ---- severity threshold + summary status line -----------------------

    /** The severity threshold; null if unknown. */
    private String severityThreshold;

    /**
     * Carries the severity threshold so {@link #getSummaryLabel} can name the offending count.
     * Optional: when null the label falls back to {@link #getStatusLabel()}.
     */
    public void setSeverityThreshold(String severityThreshold) {
        this.severityThreshold = severityThreshold;
    }

    /**
     * Short status for the summary line: {@code FAILED: N at or above THRESHOLD} for a failed
     * exit-0 scan with findings at or above the threshold, otherwise {@link #getStatusLabel()}.
     */
    public String getSummaryLabel() {
        Severity threshold = Severity.fromString(severityThreshold);
        // Only a failed exit-0 run with a threshold gets a severity reason.
        if (!passed && exitCode == 0 && threshold != Severity.NONE) {
            int n = countAtOrAbove(threshold);
            if (n > 0) {
                return "FAILED: " + n + " at or above " + threshold.name();
            }
        }
        return getStatusLabel();
    }

    /** Sum of the per-severity counts at or above the threshold. */
    private int countAtOrAbove(Severity threshold) {
        // Each of the four stored counts is added when its severity meetsOrExceeds the threshold.
        // For threshold HIGH with 2 critical and 3 high, if both of those meet it, the sum is 5
        // and getSummaryLabel gives "FAILED: 5 at or above HIGH". Findings outside these four
        // severities are never included.
        int n = 0;
        if (Severity.CRITICAL.meetsOrExceeds(threshold)) n += getCriticalCount();
        if (Severity.HIGH.meetsOrExceeds(threshold)) n += getHighCount();
        if (Severity.MEDIUM.meetsOrExceeds(threshold)) n += getMediumCount();
        if (Severity.LOW.meetsOrExceeds(threshold)) n += getLowCount();
        return n;
    }

    /**
     * CSS class for the status badge: {@code pass} when passed, {@code fail} for
     * exit code 0 or 1, {@code error} for any other exit code.
     */
    public String getStatusClass() {
        if (passed) {
            return "cx-status-pass";
        }
        // passed is checked first, so a passed scan is styled as pass whatever its exit code.
        // Otherwise, exit code 2 or -1 gives the error class.
        return exitCode == 0 || exitCode == 1 ? "cx-status-fail" : "cx-status-error";
    }

    /** Short status label. */
    public String getStatusLabel() {
        if (passed) return "PASSED";
        // Uses the same exit-code split as getStatusClass: 0 is a severity failure, 1 a policy
        // failure, and any other code an error.
        if (exitCode == 0) {
            return "FAILED (severity)";
        }
        if (exitCode == 1) return "FAILED (policy)";
        return "ERROR";
    }

    /** Whether this image scan surfaced any scanned entity. */
    public boolean hasResult() {
        // A result whose results array is empty counts as no result.
        return result != null && result.getResults().length > 0;
    }

    public CortexScanResult getResult() {
        return result;
    }

    /**
     * Validated console URL, or empty string if missing/invalid.
     */
    public String getConsoleUrl() {
        // A null result gives an empty string without calling SafeUrl.
        return result == null ? "" : SafeUrl.httpOrEmpty(result.getConsoleUrl());
    }

    /** Aggregated vulnerabilities across all entities. */
    public List<Vulnerability> getVulnerabilities() {
        // A new list is built on every call from the capped result, so its size is bounded by the
        // cap per entry. The ShownCount and truncation getters rebuild it each time they run.
        List<Vulnerability> all = new ArrayList<>();
        if (result != null) {
            for (CortexScanResult.Result r : result.getResults()) {
                if (r.getEntityInfo() != null) {
                    all.addAll(r.getEntityInfo().getVulnerabilities());
                }
            }
        }
        return all;
    }

    /** Aggregated compliance issues across all entities. */
    public List<Vulnerability> getComplianceIssues() {
        List<Vulnerability> all = new ArrayList<>();
        if (result != null) {
            for (CortexScanResult.Result r : result.getResults()) {
                if (r.getEntityInfo() != null) {
                    all.addAll(r.getEntityInfo().getComplianceIssues());
                }
            }
        }
        return all;
    }

    /** True total vulnerabilities detected (not capped by the display bound). */
    public int getVulnerabilityCount() {
        // The fallback applies only when no snapshot was taken, that is, when the result was null;
        // in that case both branches give 0.
        return vulnerabilityTotal != null ? vulnerabilityTotal : getVulnerabilities().size();
    }

    /** Vulnerabilities actually rendered in the report table (bounded by the report cap). */
    public int getVulnerabilitiesShownCount() {
        return getVulnerabilities().size();
    }

    /** True when the report shows fewer vulnerability rows than were detected. */
    public boolean isVulnerabilitiesTruncated() {
        return getVulnerabilityCount() > getVulnerabilitiesShownCount();
    }

    /** True total compliance issues detected (not capped by the display bound). */
    public int getComplianceIssueCount() {
        return complianceTotal != null ? complianceTotal : getComplianceIssues().size();
    }

    /** Compliance issues actually rendered in the report table. */
    public int getComplianceShownCount() {
        return getComplianceIssues().size();
    }

    /** True when the report shows fewer compliance rows than were detected. */
    public boolean isComplianceTruncated() {
        return getComplianceIssueCount() > getComplianceShownCount();
    }

    /**
     * True when at least one compliance issue carries a non-blank display severity,
     * so a Severity column is only shown when there is something to put in it.
     */
    public boolean isComplianceHasSeverity() {
        for (Vulnerability v : getComplianceIssues()) {
            // isBlank treats a whitespace-only severity as absent, whereas the category check
            // below uses isEmpty, so a whitespace-only category still counts.
            if (!v.getDisplaySeverity().isBlank()) return true;
        }
        return false;
    }

    /**
     * True when at least one compliance issue carries a category, so a Category column
     * is only shown when there is something to put in it.
     */
    public boolean isComplianceHasCategory() {
        for (Vulnerability v : getComplianceIssues()) {
            if (!v.getCategory().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Prefers the total captured at construction; otherwise counts in the
     * (capped) result, or 0 when there is none.
     */
    private int countBySeverity(Integer exact, String severity) {
        // exact is null only when the constructor received no result. In that case result is also
        // null and this returns 0.
        if (exact != null) return exact;
        return result == null ? 0 : result.countBySeverity(severity);
    }

    public int getCriticalCount() {
        return countBySeverity(criticalTotal, "critical");
    }

    public int getHighCount() {
        return countBySeverity(highTotal, "high");
    }

    public int getMediumCount() {
        return countBySeverity(mediumTotal, "medium");
    }

    public int getLowCount() {
        return countBySeverity(lowTotal, "low");
    }

    public int getFindingCount() {
        return getVulnerabilityCount() + getComplianceIssueCount();
    }

    /**
     * Findings not counted as critical, high, medium or low; floored at 0.
     */
    public int getUnknownCount() {
        int known = getCriticalCount() + getHighCount() + getMediumCount() + getLowCount();
        // For example, 10 findings with severity counts 4, 3, 2 and 0 leave 1 unknown. If the four
        // severity counts ever exceed the finding total, the floor returns 0 instead of a negative
        // number.
        return Math.max(0, getFindingCount() - known);
    }
}
