/*
 * The severity levels of a finding, in rising order, so that ordinals compare: CodeScanResult
 * sizes its per-severity totals by values() and CodeScanReport sorts findings by descending
 * ordinal. NONE stands both for an unknown severity and for "no threshold". fromString reads the
 * text the CLI and the step's settings give, and meetsOrExceeds is the inclusive threshold test.
 */
package org.jenkinsci.plugins.cortexcloud.shared;

import hudson.Util;

import java.util.Locale;

/** Severity of a finding, also used as the build's severity threshold. */
public enum Severity {
    NONE, LOW, MEDIUM, HIGH, CRITICAL;

    /**
     * Reads a severity name, trimmed and in any case.
     *
     * @param value text such as "high" or " CRITICAL "
     * @return the level, or NONE for null, blank or unknown text
     */
    public static Severity fromString(String value) {
        String v = Util.fixEmptyAndTrim(value);
        if (v == null) {
            return NONE;
        }
        try {
            return valueOf(v.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }

    /**
     * Inclusive threshold test by ordinal: HIGH meets a HIGH threshold. A NONE finding never
     * meets a real threshold, so unknown severities are counted apart.
     *
     * @param threshold the level to reach
     * @return whether this level is at or above it
     */
    public boolean meetsOrExceeds(Severity threshold) {
        return ordinal() >= threshold.ordinal();
    }
}
