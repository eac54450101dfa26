/*
 * Job 5: an ImageScanReport built from a CortexScanResult that Gson read from the CLI's JSON
 * keeps the true totals of a result larger than its cap, flags the truncation, and labels its
 * status and summary by exit code and threshold.
 */
package org.jenkinsci.plugins.cortexcloud.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jenkinsci.plugins.cortexcloud.shared.CortexScanResult;
import org.junit.jupiter.api.Test;

class ImageScanReportTest {

    private static CortexScanResult result() {
        List<Map<String, String>> vulnerabilities = new ArrayList<>();
        String[] severities = {"critical", "High", "medium", "low", "negligible"};
        for (int i = 0; i < 1005; i++) {
            vulnerabilities.add(Map.of("displaySeverity", severities[i % 5]));
        }
        List<Map<String, String>> compliance = List.of(Map.of("displaySeverity", "high", "category", "Docker"),
                Map.of("displaySeverity", " "));
        String json = new Gson().toJson(Map.of("consoleUrl", "javascript:alert(1)", "results", List.of(
                Map.of("entityInfo", Map.of("vulnerabilities", vulnerabilities, "complianceIssues", compliance)),
                Map.of())));
        return new Gson().fromJson(json, CortexScanResult.class);
    }

    @Test
    void keepsTrueTotalsOfACappedResult() {
        CortexScanResult full = result();
        ImageScanReport report = new ImageScanReport("registry/app:1.0", 0, false, full);
        report.setSeverityThreshold("high");

        assertEquals(1005, report.getVulnerabilityCount());
        assertEquals(ImageScanReport.MAX_FINDINGS_PER_CATEGORY, report.getVulnerabilitiesShownCount());
        assertTrue(report.isVulnerabilitiesTruncated());
        assertFalse(report.isComplianceTruncated());
        assertEquals(1005, full.getResults()[0].getEntityInfo().getVulnerabilities().size());
        assertEquals(201, report.getCriticalCount());
        assertEquals(202, report.getHighCount());
        assertEquals(1007 - 201 - 202 - 201 - 201, report.getUnknownCount());
        assertTrue(report.isComplianceHasSeverity());
        assertTrue(report.isComplianceHasCategory());
        assertEquals("", report.getConsoleUrl());
        assertEquals("FAILED: 403 at or above HIGH", report.getSummaryLabel());
        assertEquals("FAILED (severity)", report.getStatusLabel());
    }

    @Test
    void labelsFollowExitCodeAndPassFlag() {
        ImageScanReport policy = new ImageScanReport("app", 1, false, result());
        policy.setSeverityThreshold("HIGH");
        assertEquals("FAILED (policy)", policy.getSummaryLabel());
        assertEquals("cx-status-fail", policy.getStatusClass());

        ImageScanReport error = new ImageScanReport("app", 2, false, null);
        assertEquals("ERROR", error.getSummaryLabel());
        assertEquals("cx-status-error", error.getStatusClass());
        assertEquals(0, error.getFindingCount());
        assertFalse(error.hasResult());

        assertEquals("PASSED", new ImageScanReport("app", 0, true, result()).getSummaryLabel());
    }
}
