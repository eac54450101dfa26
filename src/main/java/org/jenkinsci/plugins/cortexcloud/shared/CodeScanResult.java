/*
 * Collects parsed findings and counts per-category and per-severity totals while constructing, so
 * the counts stay right even when only some findings are kept. limited() builds the bounded copy:
 * it caps findings per category, truncates their fields in place, checks the totals against what
 * it kept, and carries over the unlisted-failure counts. The counting methods read the totals
 * arrays and fall back to counting the stored list when those arrays are null. isCountsUnknown and
 * getCountsUnknownReason report when failures came without details or the totals were discarded.
 */
package org.jenkinsci.plugins.cortexcloud.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The findings of a code scan together with the per-category and per-severity
 * totals, which may exceed the stored findings.
 */
public class CodeScanResult implements Serializable {

    private static final long serialVersionUID = 2L;

    /** Maximum findings retained per category by {@link #limited()}. */
    public static final int MAX_FINDINGS_PER_CATEGORY = 1_000;

    /** Maximum characters per stored field and console URL ({@link #limited()}). */
    public static final int MAX_FIELD_LENGTH = 1_024;

    /**
     * Both the public constructor and limited() give this a fresh list. getFindings and limited
     * still treat null as empty.
     */
    private final List<CodeFinding> findings;
    /** {@code null} when absent or dropped by {@link #limited()} for exceeding {@link #MAX_FIELD_LENGTH}. */
    private final String consoleUrl;
    /**
     * True per-category totals indexed by {@link CodeCategory#ordinal()}. This
     * is the source of truth for {@link #getTotal()} / {@link #count}, so a
     * result whose stored finding list is smaller than the scanned set still
     * reports the real totals. {@code null} when unknown or untrustworthy.
     */
    private int[] categoryTotals;
    /**
     * True per-severity totals indexed by {@link Severity#ordinal()}. This is the
     * source of truth for {@link #countBySeverity} / {@link #countAtOrAbove}.
     * {@code null} when unknown or untrustworthy.
     */
    private int[] severityTotals;
    /**
     * Count of failed checks the CLI reported without listing any individual
     * findings. 0 when not applicable.
     */
    private int unlistedFailed;
    /**
     * Failed checks reported per category but with no finding details
     * (indexed by {@link CodeCategory#ordinal()}). {@code null} when not applicable.
     */
    private int[] unlistedByCategory;
    /** True when the totals could not be trusted and were discarded by {@link #limited()}. */
    private boolean totalsInvalid;

    public CodeScanResult(List<CodeFinding> findings, String consoleUrl) {
        this(findings, consoleUrl, Integer.MAX_VALUE);
    }

    /**
     * @param findings         all parsed findings
     * @param consoleUrl       the "view full report" URL
     * @param perCategoryLimit findings to retain <em>per category</em> (counts
     *                         always cover all findings); the 2-arg constructor
     *                         keeps the full list
     */
    public CodeScanResult(List<CodeFinding> findings, String consoleUrl, int perCategoryLimit) {
        // A null list counts as empty, which is how empty() and unlisted() end up with all-zero
        // totals.
        List<CodeFinding> all = findings == null ? Collections.<CodeFinding>emptyList() : findings;
        this.consoleUrl = consoleUrl;
        // The arrays are sized from the enum value counts, so every ordinal has a slot.
        categoryTotals = new int[CodeCategory.values().length];
        severityTotals = new int[Severity.values().length];
        this.findings = new ArrayList<>();
        for (CodeFinding f : all) {
            // Every finding is counted, but only the first perCategoryLimit of each category are
            // kept, in input order. Example: with limit 2, the input IAC, IAC, SCA, IAC gives
            // totals IAC 3 and SCA 1, and keeps the first two IAC findings plus the SCA one.
            int c = f.getCategory().ordinal();
            categoryTotals[c]++;
            severityTotals[f.getSeverityLevel().ordinal()]++;
            if (categoryTotals[c] <= perCategoryLimit) {
                this.findings.add(f);
            }
        }
    }

    /**
     * The arrays are stored without copying, so limited() passes clones. unlistedFailed,
     * unlistedByCategory and totalsInvalid start at 0, null and false, and the caller sets them
     * afterwards.
     */
    private CodeScanResult(List<CodeFinding> findings, String consoleUrl,
                           int[] categoryTotals, int[] severityTotals) {
        this.findings = findings;
        this.consoleUrl = consoleUrl;
        this.categoryTotals = categoryTotals;
        this.severityTotals = severityTotals;
    }

    /**
     * Returns a copy with at most {@link #MAX_FINDINGS_PER_CATEGORY} findings
     * per category (others dropped, counts kept), every stored field bounded to
     * {@link #MAX_FIELD_LENGTH} characters, and the console URL dropped when it
     * is longer than {@link #MAX_FIELD_LENGTH}. Null findings are skipped.
     */
    public CodeScanResult limited() {
        // These count what is actually kept, per category and per severity. validTotals then
        // requires each reported total to be at least that high.
        int[] perCategory = new int[CodeCategory.values().length];
        int[] storedBySeverity = new int[Severity.values().length];
        List<CodeFinding> kept = new ArrayList<>();
        if (findings != null) {
            for (CodeFinding f : findings) {
                if (f == null) {
                    continue;
                }
                int c = f.getCategory().ordinal();
                // Findings past the cap are skipped without being truncated. truncateFields
                // changes the shared CodeFinding objects, so this result sees the shortened values
                // as well.
                if (perCategory[c] < MAX_FINDINGS_PER_CATEGORY) {
                    perCategory[c]++;
                    f.truncateFields(MAX_FIELD_LENGTH);
                    // Severity is counted after truncation, so the count matches the severity text
                    // the kept finding now carries.
                    storedBySeverity[f.getSeverityLevel().ordinal()]++;
                    kept.add(f);
                }
            }
        }
        // If the totals are corrupt -- missing, negative, or smaller than what
        // was actually stored -- discard them and mark the result untrustworthy
        // rather than persist an internally inconsistent result.
        boolean valid = validTotals(categoryTotals, perCategory)
                && validTotals(severityTotals, storedBySeverity);
        // Example: category totals that add up to 5 and severity totals that add up to 4 cause
        // both arrays to be dropped. The counters then fall back to the kept list.
        if (valid && sum(categoryTotals) != sum(severityTotals)) {
            // Category and severity breakdowns disagree on the overall total.
            valid = false;
        }
        // A URL over the limit is dropped rather than cut short, since a shortened URL would no
        // longer be the same link.
        String url = (consoleUrl != null && consoleUrl.length() <= MAX_FIELD_LENGTH) ? consoleUrl : null;
        // Clones keep the copy's totals apart from this object's arrays.
        CodeScanResult out = valid
                ? new CodeScanResult(kept, url, categoryTotals.clone(), severityTotals.clone())
                : new CodeScanResult(kept, url, null, null);
        out.totalsInvalid = !valid;
        // Negative counts are clamped to 0.
        out.unlistedFailed = Math.max(0, unlistedFailed);
        // Re-adding through markUnlisted skips entries that are not positive and gives the copy
        // its own array. An array of the wrong length marks the counts as unknown instead.
        if (unlistedByCategory != null && unlistedByCategory.length == CodeCategory.values().length) {
            for (int i = 0; i < unlistedByCategory.length; i++) {
                if (unlistedByCategory[i] > 0) {
                    out.markUnlisted(CodeCategory.values()[i], unlistedByCategory[i]);
                }
            }
        } else if (unlistedByCategory != null) {
            // Malformed payload: keep it visible rather than silently dropping it.
            out.totalsInvalid = true;
        }
        return out;
    }

    /** Rejects a totals array that is missing, malformed, negative, or smaller than
     *  what was actually kept. */
    private static boolean validTotals(int[] totals, int[] stored) {
        // Example: totals {3,0,1,0} against stored {2,0,1,0} pass. A total of 1 where 2 were
        // stored fails, and so does any negative total.
        if (totals == null || totals.length != stored.length) {
            return false;
        }
        for (int i = 0; i < totals.length; i++) {
            if (totals[i] < 0 || totals[i] < stored[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A long sum keeps large int totals from overflowing before the two sums are compared.
     */
    private static long sum(int[] a) {
        long n = 0;
        for (int v : a) {
            n += v;
        }
        return n;
    }

    /**
     * Records that {@code failed} checks in {@code category} were reported by the
     * CLI but did not appear among the parsed findings. Ignored when not positive.
     */
    public void markUnlisted(CodeCategory category, int failed) {
        // Repeated calls for the same category add up. The array is created lazily, so a result
        // with no unlisted failures keeps null.
        if (failed <= 0) {
            return;
        }
        if (unlistedByCategory == null) {
            unlistedByCategory = new int[CodeCategory.values().length];
        }
        unlistedByCategory[category.ordinal()] += failed;
    }

    /** An empty result (no findings). */
    public static CodeScanResult empty() {
        return new CodeScanResult(null, null);
    }

    /** An empty result that carries an unlisted failed-check count (see {@link #unlistedFailed}). */
    public static CodeScanResult unlisted(int failed) {
        CodeScanResult r = new CodeScanResult(null, null);
        // A negative count is clamped to 0.
        r.unlistedFailed = Math.max(0, failed);
        return r;
    }

    public List<CodeFinding> getFindings() {
        // The view cannot be changed by callers, but the CodeFinding objects inside it can still
        // be mutated.
        return findings == null ? Collections.<CodeFinding>emptyList() : Collections.unmodifiableList(findings);
    }

    /** Total scanned findings. Reports the true counts even when {@link #getFindings()} holds only a subset. */
    public int getTotal() {
        // Totals are null after limited() discards them, and then only the stored findings are
        // counted.
        if (categoryTotals == null) {
            return getFindings().size();
        }
        int n = 0;
        for (int c : categoryTotals) {
            n += c;
        }
        return n;
    }

    /** Failed checks reported but not listed (0 when not applicable). */
    public int getUnlistedFailed() {
        return unlistedFailed;
    }

    /**
     * Whether the scanned counts cannot be trusted. True when failed checks were
     * reported without details (overall or for any category), or when the totals
     * were found inconsistent.
     */
    public boolean isCountsUnknown() {
        // Any one of the three conditions is enough, and they are the same three checked by
        // getCountsUnknownReason.
        return unlistedFailed > 0 || totalsInvalid || !getUnlistedCategories().isEmpty();
    }

    /** Categories whose failed checks were reported with no parsed details. */
    public List<CodeCategory> getUnlistedCategories() {
        List<CodeCategory> out = new ArrayList<>();
        if (unlistedByCategory != null) {
            for (CodeCategory c : CodeCategory.values()) {
                if (c.ordinal() < unlistedByCategory.length
                        && unlistedByCategory[c.ordinal()] > 0) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    /** Why the counts are unknown, or null. */
    public String getCountsUnknownReason() {
        // Only one reason is given, in this priority: the overall unlisted count, then invalid
        // totals, then per-category gaps. Example: IaC 2 and SCA 1 give "...without details for
        // IaC (2), SCA (1)".
        if (unlistedFailed > 0) {
            return "the CLI reported " + unlistedFailed + " failed check(s) but listed no finding details";
        } else if (totalsInvalid) {
            return "the finding totals in the report are not consistent";
        } else {
            List<CodeCategory> cats = getUnlistedCategories();
            if (!cats.isEmpty()) {
                List<String> parts = new ArrayList<>();
                for (CodeCategory c : cats) {
                    parts.add(c.getLabel() + " (" + unlistedByCategory[c.ordinal()] + ")");
                }
                return "the CLI reported failed checks without details for " + String.join(", ", parts);
            }
        }
        return null;
    }

    /** Validated console URL for "view full report" links, or {@code ""} when unsafe/absent. */
    public String getConsoleUrl() {
        // SafeUrl checks the link on every call, while limited() only bounds its length.
        return SafeUrl.httpOrEmpty(consoleUrl);
    }

    /** Findings belonging to a single category. */
    public List<CodeFinding> getFindings(CodeCategory category) {
        // Categories are matched by identity, and each call returns a new mutable list.
        List<CodeFinding> out = new ArrayList<>();
        for (CodeFinding f : getFindings()) {
            if (f.getCategory() == category) out.add(f);
        }
        return out;
    }

    /** True total for a category (not the size of the stored subset). */
    public int count(CodeCategory category) {
        // When totals are null this counts only the stored subset, which may be smaller than the
        // scanned set.
        return categoryTotals == null ? getFindings(category).size() : categoryTotals[category.ordinal()];
    }

    /** Count of findings at the given severity. Based on the stored list when per-severity totals are unknown. */
    public int countBySeverity(Severity severity) {
        if (severityTotals != null) {
            return severityTotals[severity.ordinal()];
        }
        int n = 0;
        for (CodeFinding f : getFindings()) {
            if (f.getSeverityLevel() == severity) {
                n++;
            }
        }
        return n;
    }

    /** Count of findings meeting or exceeding the given severity. */
    public int countAtOrAbove(Severity threshold) {
        // Adds countBySeverity for each level that meets the threshold, so it uses the severity
        // totals when present and the stored list otherwise.
        int n = 0;
        for (Severity s : Severity.values()) {
            if (s.meetsOrExceeds(threshold)) {
                n += countBySeverity(s);
            }
        }
        return n;
    }
}
