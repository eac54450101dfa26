/*
 * Guards every link that the report pages show (console URL, guideline): only an absolute http
 * or https URL with a host passes, so a "javascript:" URL or a relative path never becomes a
 * link. isHttp is the same test as httpOrEmpty.
 */
package org.jenkinsci.plugins.cortexcloud.shared;

import hudson.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Validation of links taken from scan reports. */
public final class SafeUrl {

    private SafeUrl() {
    }

    /**
     * @param value a link from a report
     * @return the trimmed link when it is an absolute http(s) URL with a host, else ""
     */
    public static String httpOrEmpty(String value) {
        String v = Util.fixEmptyAndTrim(value);
        if (v == null) {
            return "";
        }
        try {
            URI uri = new URI(v);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            boolean http = scheme.equals("http") || scheme.equals("https");
            return http && Util.fixEmptyAndTrim(uri.getHost()) != null ? v : "";
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /** @return whether the value is a link that {@link #httpOrEmpty} keeps */
    public static boolean isHttp(String value) {
        return !httpOrEmpty(value).isEmpty();
    }
}
