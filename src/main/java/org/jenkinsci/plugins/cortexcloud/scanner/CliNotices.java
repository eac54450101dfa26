/*
 * Picks informational lines out of the CLI's stdout and spots its Node.js requirement message for
 * SCA. Both paths pass text through clean, which removes ANSI colour sequences and leading glyphs.
 * noticeLines then keeps the lines that contain any keyword, shortened and deduplicated, while
 * isScaSkippedForNode searches the whole cleaned output for SCA_NODE_MARKER.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Classifies the CLI stdout into scanner-informational notices, and detects the stdout line the CLI emits
 * when its SCA scan is skipped because Node.js is missing on the agent.
 */
public final class CliNotices {

    /** Lower-cased marker text identifying the SCA Node.js requirement notice. */
    static final String SCA_NODE_MARKER = "the sca scanner requires node.js";

    /** Operator-facing warning explaining how to fix the SCA skip. */
    public static final String SCA_SKIPPED_WARNING =
            "WARNING: SCA was skipped because Node.js 22+ was not found on the agent."
                    + " Add Node.js 22+ to PATH (for example with withEnv or the NodeJS plugin).";

    /** Short one-line form of {@link #SCA_SKIPPED_WARNING}. */
    public static final String SCA_SKIPPED_NOTICE = "SCA skipped: Node.js 22+ not found on the agent";

    /**
     * These are matched as lower-case substrings, so "skipp" catches both skipped and skipping.
     */
    private static final String[] KEYWORDS =
            new String[] {"requires", "skipp", "warning", "notice", "not installed", "helm"};
    private static final int MAX_LINES = 20;
    private static final int MAX_LINE_LENGTH = 300;

    private CliNotices() {}

    /**
     * Scanner-informational notice lines from the CLI stdout, deduplicated in order and capped, each
     * ANSI-stripped and trimmed to start at its text. Empty when there are none.
     */
    public static List<String> noticeLines(String stdout) {
        // Duplicates are judged after shortening, so two long lines that share their first 297
        // characters keep only the first.
        final Set<String> out = new LinkedHashSet<>();
        if (stdout == null || stdout.isEmpty()) {
            return new ArrayList<>(out);
        }
        for (final String raw : stdout.split("\\r?\\n")) {
            final String line = clean(raw);
            if (line.isEmpty()) {
                continue;
            }
            final String lower = line.toLowerCase(Locale.ROOT);
            for (final String kw : KEYWORDS) {
                if (lower.contains(kw)) {
                    // A 350-character line becomes its first 297 characters plus "...", 300 in
                    // all.
                    out.add(line.length() > MAX_LINE_LENGTH ? line.substring(0, MAX_LINE_LENGTH - 3) + "..." : line);
                    break;
                }
            }
            // Checked after each line, so at most MAX_LINES are kept and the rest of stdout is not
            // read.
            if (out.size() >= MAX_LINES) {
                break;
            }
        }
        return new ArrayList<>(out);
    }

    /** True when the SCA scan was skipped because the agent lacks Node.js. */
    public static boolean isScaSkippedForNode(String stdout) {
        // clean trims only the front of the whole text, but it removes ANSI codes throughout, so
        // the marker is found on any line.
        return stdout != null && clean(stdout).toLowerCase(Locale.ROOT).contains(SCA_NODE_MARKER);
    }

    /** Strip ANSI escape sequences and drop the leading UI/status glyphs so the text starts at its content. */
    static String clean(String s) {
        final String t = s.replaceAll("\u001B\\[[0-9;]*[A-Za-z]", "");
        int i = 0;
        while (i < t.length()) {
            final int cp = t.codePointAt(i);
            // Stops at the first letter, digit, opening bracket or quote: "✔ Scan done" becomes
            // "Scan done", while "[WARN] x" keeps its bracket.
            if (Character.isLetterOrDigit(cp)
                    || cp == '['
                    || cp == '('
                    || cp == '\''
                    || cp == '"') {
                break;
            }
            i += Character.charCount(cp);
        }
        return t.substring(i).trim();
    }
}
