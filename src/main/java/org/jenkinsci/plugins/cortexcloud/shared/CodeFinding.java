/*
 * Holds one scanner finding, built by create() followed by chained setters that store each
 * argument as given and return the same object. Getters turn absent strings into empty text and a
 * missing category into IAC. They also derive display values: the shortened title, the file
 * location, the KEV label, the numeric CVSS score and the short commit id. truncateFields() bounds
 * every stored string in place through the static truncate(), and CodeScanResult.limited() calls
 * it on each finding it keeps, so those same objects change.
 */
package org.jenkinsci.plugins.cortexcloud.shared;

import hudson.Util;

import java.io.Serializable;
import java.util.Locale;

/**
 * A single finding in human-readable shape. Every category
 * (IaC, Secrets, SCA, Licenses) shares the same title / remediation / severity
 * structure; the category-specific values are kept in the dedicated optional
 * fields below.
 */
public class CodeFinding implements Serializable {

    private static final long serialVersionUID = 1L;

    private CodeCategory category;
    private String checkType;
    private String checkId;
    private String title;
    private String severity;
    private String guideline;
    private String filePath;
    private Integer lineStart;
    private Integer lineEnd;
    private String resource;
    private String description;
    // SCA
    private String cve;
    private String packageName;
    private String packageVersion;
    private String fixedIn;
    private String cvss;
    /** {@code null} = no known-exploited flag present; otherwise the parsed yes/no value. */
    private Boolean kev;
    // License
    private String license;
    // Git provenance
    private String commitHash;
    private String commitAuthor;

    public static CodeFinding create()                     { return new CodeFinding(); }
    public CodeFinding category(CodeCategory v)            { category = v; return this; }
    public CodeFinding checkType(String v)                 { checkType = v; return this; }
    public CodeFinding checkId(String v)                   { checkId = v; return this; }
    public CodeFinding title(String v)                     { title = v; return this; }
    public CodeFinding severity(String v)                  { severity = v; return this; }
    public CodeFinding guideline(String v)                 { guideline = v; return this; }
    public CodeFinding filePath(String v)                  { filePath = v; return this; }
    /**
     * Both ends are set together and either may be null. getFileLocation shows line numbers only
     * when lineStart is set.
     */
    public CodeFinding lines(Integer start, Integer end)   { lineStart = start; lineEnd = end; return this; }
    public CodeFinding resource(String v)                  { resource = v; return this; }
    public CodeFinding description(String v)               { description = v; return this; }
    public CodeFinding cve(String v)                       { cve = v; return this; }
    public CodeFinding packageName(String v)               { packageName = v; return this; }
    public CodeFinding packageVersion(String v)            { packageVersion = v; return this; }
    public CodeFinding fixedIn(String v)                   { fixedIn = v; return this; }
    public CodeFinding cvss(String v)                      { cvss = v; return this; }
    public CodeFinding kev(Boolean v)                      { kev = v; return this; }
    public CodeFinding license(String v)                   { license = v; return this; }
    public CodeFinding commitHash(String v)                { commitHash = v; return this; }
    public CodeFinding commitAuthor(String v)              { commitAuthor = v; return this; }

    /**
     * A finding built without category() counts as IAC, the same fallback CodeCategory.from uses,
     * so CodeScanResult buckets and counts it under IAC.
     */
    public CodeCategory getCategory()       { return category == null ? CodeCategory.IAC : category; }
    public String getCheckType()           { return Util.fixNull(checkType); }
    public String getCheckId()              { return Util.fixNull(checkId); }
    public String getTitle()                { return Util.fixNull(title); }

    /**
     * The title with the redundant {@code " misconfiguration detected in code"}
     * suffix removed ({@code "missing require resource.go"} instead of
     * {@code "missing require resource.go misconfiguration detected in code"}).
     * Only an exact trailing suffix (case-insensitive) is removed, so titles that
     * merely contain those words elsewhere are left untouched.
     */
    public String getDisplayTitle() {
        String t = getTitle();
        // The strict length test requires at least one character before the suffix. A title that
        // is exactly the suffix is therefore returned whole rather than as an empty string.
        if (t.length() > IAC_TITLE_SUFFIX.length()
                && t.regionMatches(true, t.length() - IAC_TITLE_SUFFIX.length(),
                        IAC_TITLE_SUFFIX, 0, IAC_TITLE_SUFFIX.length())) {
            return t.substring(0, t.length() - IAC_TITLE_SUFFIX.length());
        }
        return t;
    }
    /** The trailing title suffix hidden by {@link #getDisplayTitle()} (IaC titles). */
    static final String IAC_TITLE_SUFFIX = " misconfiguration detected in code";
    /**
     * The display text is "UNKNOWN" for null or whitespace-only input, otherwise trimmed and
     * upper-cased, so " high " reads "HIGH". getSeverityLevel instead passes the raw, untrimmed
     * field to Severity.fromString.
     */
    public String getSeverity()             { return severity == null || severity.isBlank() ? "UNKNOWN" : severity.trim().toUpperCase(Locale.ROOT); }
    public Severity getSeverityLevel()      { return Severity.fromString(severity); }
    /** CSS class for severity badge coloring. */
    public String getSeverityClass() {
        // Any level other than the four named here falls to "unknown", including whatever
        // Severity.fromString gives for unrecognised text.
        switch (getSeverityLevel()) {
            case CRITICAL:
                return "critical";
            case HIGH:
                return "high";
            case MEDIUM:
                return "medium";
            case LOW:
                return "low";
            default:
                return "unknown";
        }
    }
    public String getGuideline()            { return Util.fixNull(guideline); }
    /** The guideline URL, or empty unless it is a plain {@code http(s)} link. */
    public String getGuidelineUrl()         { return SafeUrl.httpOrEmpty(guideline); }
    /** {@code true} when the guideline value is an {@code http(s)} link. */
    public boolean isGuidelineLink()        { return SafeUrl.isHttp(guideline); }

    public String getFilePath()             { return Util.fixNull(filePath); }
    public Integer getLineStart()           { return lineStart; }
    public Integer getLineEnd()             { return lineEnd; }
    /** {@code path:start-end} (or {@code path:line}), or just {@code path} when no range. */
    public String getFileLocation() {
        // Examples with path "main.tf": start 3 and end 3 give "main.tf:3"; start 3 and end 7 give
        // "main.tf:3-7". With no path the same case gives "3-7". A null start gives just
        // "main.tf", even when an end is set.
        String p = getFilePath();
        if (lineStart == null) return p;
        String lines = (lineEnd == null || lineEnd.equals(lineStart))
                ? String.valueOf(lineStart) : lineStart + "-" + lineEnd;
        return p.isEmpty() ? lines : p + ":" + lines;
    }

    public String getResource()             { return Util.fixNull(resource); }
    public String getDescription()          { return Util.fixNull(description); }
    public String getCve()                  { return Util.fixNull(cve); }
    public String getPackageName()          { return Util.fixNull(packageName); }
    public String getPackageVersion()       { return Util.fixNull(packageVersion); }
    public String getFixedIn()              { return Util.fixNull(fixedIn); }
    public String getCvss()                 { return Util.fixNull(cvss); }
    public Boolean getKev()                 { return kev; }
    /** "Yes", "No", or empty when the flag was absent. */
    public String getKevLabel()             { return kev == null ? "" : (kev ? "Yes" : "No"); }
    public String getLicense()              { return Util.fixNull(license); }

    public boolean isKevFlag()              { return Boolean.TRUE.equals(kev); }

    /** Numeric CVSS score parsed from the {@code cvss} field, or {@code -1} when unparseable/absent. */
    public double getCvssScore() {
        try {
            // getCvss never returns null, so only empty text short-circuits. The trimmed text is
            // then parsed: " 7.5" gives 7.5, while "high" throws and gives -1.0.
            return getCvss().isEmpty() ? -1.0 : Double.parseDouble(getCvss().trim());
        } catch (NumberFormatException e) {
            return -1.0;
        }
    }

    public String getCommitHash()           { return Util.fixNull(commitHash); }
    public String getCommitAuthor()         { return Util.fixNull(commitAuthor); }

    /** Short 8-char commit id for compact display, or empty. */
    public String getShortCommit() {
        // Example: "0123456789abcdef" gives "01234567". A hash of eight characters or fewer comes
        // back whole. A whitespace-only hash gives empty text, which makes isHasCommit false.
        String h = getCommitHash().trim();
        return h.length() > 8 ? h.substring(0, 8) : h;
    }

    /**
     * True only when the trimmed commit hash has at least one character.
     */
    public boolean isHasCommit()            { return !getShortCommit().isEmpty(); }

    /**
     * Bounds every string field stored in this finding to {@code maxLen} characters
     * (appending an ellipsis when shortened).
     */
    public CodeFinding truncateFields(int maxLen) {
        // Only string fields change. Category, line numbers and kev are kept as they are, and the
        // same object is returned so the call can be chained.
        checkType = truncate(checkType, maxLen);
        checkId = truncate(checkId, maxLen);
        title = truncate(title, maxLen);
        severity = truncate(severity, maxLen);
        guideline = truncate(guideline, maxLen);
        filePath = truncate(filePath, maxLen);
        resource = truncate(resource, maxLen);
        description = truncate(description, maxLen);
        cve = truncate(cve, maxLen);
        packageName = truncate(packageName, maxLen);
        packageVersion = truncate(packageVersion, maxLen);
        fixedIn = truncate(fixedIn, maxLen);
        cvss = truncate(cvss, maxLen);
        license = truncate(license, maxLen);
        commitHash = truncate(commitHash, maxLen);
        commitAuthor = truncate(commitAuthor, maxLen);
        return this;
    }

    /** Null-safe truncation to {@code maxLen} characters with an ellipsis, never splitting a surrogate pair. */
    public static String truncate(String s, int maxLen) {
        // Null and strings that already fit come back unchanged. For any longer string, a maxLen
        // of 1, 0 or a negative number yields the lone ellipsis.
        if (s == null || s.length() <= maxLen) {
            return s;
        }
        if (maxLen <= 1) {
            return "\u2026";
        }
        // One slot is reserved for the ellipsis. Example: "abcdefgh" with maxLen 5 gives end 4 and
        // "abcd…", five chars in all. If the char before the cut is a high surrogate, its low half
        // would be cut off, so end moves back one and the result is one char shorter.
        int end = maxLen - 1;
        if (Character.isHighSurrogate(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end) + "\u2026";
    }
}
