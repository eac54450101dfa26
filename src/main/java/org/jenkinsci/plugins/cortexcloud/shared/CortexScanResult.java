/*
 * The result of an image scan as Gson reads it from the CLI's JSON output: one Result per scanned
 * entry, each with the entity's vulnerabilities and compliance issues, and the console URL.
 * ImageScanReport takes its totals with countBySeverity and the list sizes first, then keeps the
 * copy that capped() makes, so the page holds bounded lists but exact totals.
 */
package org.jenkinsci.plugins.cortexcloud.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The parsed output of an image scan. */
public class CortexScanResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Result[] results;
    private String consoleUrl;

    /** One scanned entry. */
    public static class Result implements Serializable {
        private static final long serialVersionUID = 1L;

        private EntityInfo entityInfo;

        /** @return the scanned entity, or null when the entry carries none */
        public EntityInfo getEntityInfo() {
            return entityInfo;
        }
    }

    /** The findings of one scanned entity. */
    public static class EntityInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private List<Vulnerability> vulnerabilities;
        private List<Vulnerability> complianceIssues;

        /** @return the vulnerabilities, never null */
        public List<Vulnerability> getVulnerabilities() {
            return vulnerabilities == null ? List.of() : vulnerabilities;
        }

        /** @return the compliance issues, never null */
        public List<Vulnerability> getComplianceIssues() {
            return complianceIssues == null ? List.of() : complianceIssues;
        }
    }

    /** @return the scanned entries, never null */
    public Result[] getResults() {
        return results == null ? new Result[0] : results;
    }

    /** @return the console URL as the CLI gave it, or null */
    public String getConsoleUrl() {
        return consoleUrl;
    }

    /**
     * Counts vulnerabilities and compliance issues of all entries by severity.
     *
     * @param severity the display severity, in any case
     * @return how many findings carry it
     */
    public int countBySeverity(String severity) {
        int n = 0;
        for (Result r : getResults()) {
            if (r.getEntityInfo() == null) {
                continue;
            }
            for (List<Vulnerability> list : List.of(r.getEntityInfo().getVulnerabilities(),
                    r.getEntityInfo().getComplianceIssues())) {
                for (Vulnerability v : list) {
                    if (v.getDisplaySeverity().equalsIgnoreCase(severity)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /**
     * @param max the most findings kept per list of each entry
     * @return a copy whose lists are cut to max; this result stays whole
     */
    public CortexScanResult capped(int max) {
        CortexScanResult out = new CortexScanResult();
        out.consoleUrl = consoleUrl;
        Result[] src = getResults();
        out.results = new Result[src.length];
        for (int i = 0; i < src.length; i++) {
            out.results[i] = new Result();
            EntityInfo e = src[i].getEntityInfo();
            if (e != null) {
                EntityInfo c = new EntityInfo();
                c.vulnerabilities = head(e.getVulnerabilities(), max);
                c.complianceIssues = head(e.getComplianceIssues(), max);
                out.results[i].entityInfo = c;
            }
        }
        return out;
    }

    private static List<Vulnerability> head(List<Vulnerability> list, int max) {
        return new ArrayList<>(list.subList(0, Math.min(Math.max(0, max), list.size())));
    }
}
