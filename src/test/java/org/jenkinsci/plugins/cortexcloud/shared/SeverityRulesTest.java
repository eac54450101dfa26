/*
 * The rules that the shared classes carry, through their callers: severity text parsing and the
 * inclusive threshold (CodeScanResult.countAtOrAbove, CodeScanOutcome.offending and unevaluated),
 * and SafeUrl keeping only http(s) links (CodeFinding.getGuidelineUrl, the console URL).
 */
package org.jenkinsci.plugins.cortexcloud.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.jenkinsci.plugins.cortexcloud.scanner.CodeScanOutcome;
import org.jenkinsci.plugins.cortexcloud.scanner.ReportData;
import org.junit.jupiter.api.Test;

/**
 * Checks severity parsing and threshold counting through a parsed report, and which guideline
 * links CodeFinding keeps.
 */
class SeverityRulesTest {

    @Test
    void thresholdIsInclusiveAndUnknownSeveritiesAreCountedApart() {
        // Five failed checks: a padded lowercase name, an upper-case name, a mixed-case name,
        // "informational", and one entry with no severity at all.
        String json = "[{\"check_type\":\"terraform\",\"url\":\"https://console.example.com/r/1\","
                + "\"results\":{\"failed_checks\":["
                + "{\"severity\":\" high \"},{\"severity\":\"CRITICAL\"},{\"severity\":\"Medium\"},"
                + "{\"severity\":\"informational\"},{}]}}]";
        CodeScanOutcome outcome = CodeScanOutcome.evaluate(1, "", "", ReportData.fromJson(json, null), Severity.HIGH);
        CodeScanResult result = outcome.getResult();

        // Counting at HIGH is inclusive: the padded " high " and "CRITICAL" both count, so the
        // text is trimmed and compared without case.
        assertEquals(2, result.countAtOrAbove(Severity.HIGH));
        assertEquals(3, outcome.offending(Severity.MEDIUM));
        // LOW gives the same 3 as MEDIUM, and unevaluated at LOW gives the other 2 of the five
        // entries.
        assertEquals(3, outcome.offending(Severity.LOW));
        assertEquals(0, outcome.offending(Severity.NONE));
        assertEquals(2, outcome.unevaluated(Severity.LOW));
        assertEquals("https://console.example.com/r/1", result.getConsoleUrl());
        // Malformed JSON yields an INVALID report status rather than an exception.
        assertEquals(ReportData.Status.INVALID, ReportData.fromJson("{oops", null).getStatus());
    }

    @Test
    void onlyAbsoluteHttpLinksAreShown() {
        // Surrounding spaces are trimmed from an accepted link.
        assertEquals("https://docs.example.com/x", CodeFinding.create().guideline(" https://docs.example.com/x ")
                .getGuidelineUrl());
        assertEquals("http://docs.example.com", CodeFinding.create().guideline("http://docs.example.com")
                .getGuidelineUrl());
        // A script scheme, a relative path, ftp, a scheme with no host, plain words and null are
        // each rejected.
        for (String bad : new String[] {"javascript:alert(1)", "/docs/x", "ftp://docs.example.com/x", "http://",
                "see the docs", null}) {
            // The input is passed as the assertion message so a failure names it.
            assertEquals("", CodeFinding.create().guideline(bad).getGuidelineUrl(), bad);
            assertFalse(CodeFinding.create().guideline(bad).isGuidelineLink(), bad);
        }
    }
}
