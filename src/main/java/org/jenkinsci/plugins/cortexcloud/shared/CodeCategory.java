/*
 * Sorts a finding into one of four categories from its raw check type and detection method, and
 * gives each category a display label and a lowercase id. The id comes from the constant name with
 * Locale.ROOT, so it reads the same under any default locale.
 */
package org.jenkinsci.plugins.cortexcloud.shared;

import hudson.Util;

import java.util.Locale;

/**
 * The four check families a finding can belong to.
 *
 * <ul>
 *   <li>{@link #IAC}     – Infrastructure-as-Code misconfigurations.</li>
 *   <li>{@link #SECRETS} – Hard-coded secrets / credentials.</li>
 *   <li>{@link #SCA}     – Software composition analysis (CVEs in dependencies).</li>
 *   <li>{@link #LICENSE} – Dependency license compliance.</li>
 * </ul>
 */
public enum CodeCategory {

    IAC("IaC"),
    SECRETS("Secrets"),
    SCA("SCA"),
    LICENSE("Licenses");

    private final String label;

    CodeCategory(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** Lowercase id of the category (e.g. {@code iac}). */
    public String getId() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Classify a finding from the raw {@code check_type} / {@code detection_method}
     * strings emitted by the scanner.
     */
    public static CodeCategory from(String checkType, String detectionMethod) {
        String ct = Util.fixNull(checkType).trim().toUpperCase(Locale.ROOT);
        String dm = Util.fixNull(detectionMethod).trim().toUpperCase(Locale.ROOT);

        // The tests run in a fixed order: license, then secrets, then SCA, then the IAC fallback.
        // A check type containing both "LICENSE" and "SECRET" is therefore LICENSE. Null or blank
        // inputs become empty strings and end up as IAC. Example: " sca_dep " becomes "SCA_DEP",
        // which starts with "SCA", so the result is SCA.
        if (ct.contains("LICENSE") || dm.equals("CAS_LICENSE_SCANNER")) {
            return LICENSE;
        }
        if (ct.contains("SECRET") || dm.equals("CAS_SECRET_SCANNER")) {
            return SECRETS;
        }
        if (ct.startsWith("SCA") || dm.equals("CAS_CVE_SCANNER")) {
            return SCA;
        }
        return IAC;
    }
}
