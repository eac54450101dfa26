/*
 * What ParseReportCallable hands back from the agent about the CLI's JSON report: OK with the
 * parsed CodeScanResult, MISSING when the CLI wrote none, or INVALID with the reason it could not
 * be read or parsed. fromJson runs CodeScanOutputParser.parse; limited() bounds an OK result
 * before it crosses back to the controller. CodeScanOutcome.evaluate decides what each status
 * means for the build.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import java.io.Serializable;

import org.jenkinsci.plugins.cortexcloud.shared.CodeScanResult;

/** The state of a code scan report file and its parsed content. */
public final class ReportData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Whether a usable report was found. */
    public enum Status { OK, MISSING, INVALID }

    private final Status status;
    private final String error;
    private final CodeScanResult result;

    private ReportData(Status status, String error, CodeScanResult result) {
        this.status = status;
        this.error = error;
        this.result = result;
    }

    /** @return the data of a report the CLI did not write */
    public static ReportData missing() {
        return new ReportData(Status.MISSING, null, null);
    }

    /** @return the data of a report that could not be used, with the reason */
    public static ReportData invalid(String error) {
        return new ReportData(Status.INVALID, error, null);
    }

    /**
     * @param json the report's text
     * @param scanDirName the base name of the scanned directory, stripped from file paths
     * @return OK with the parsed result, or INVALID with the parser's message
     */
    public static ReportData fromJson(String json, String scanDirName) {
        try {
            return new ReportData(Status.OK, null, CodeScanOutputParser.parse(json, scanDirName));
        } catch (CodeScanOutputParser.ParseException e) {
            return invalid(e.getMessage());
        }
    }

    /** @return an OK report with its result bounded by CodeScanResult.limited(); others as they are */
    public ReportData limited() {
        return status == Status.OK ? new ReportData(Status.OK, null, result.limited()) : this;
    }

    public Status getStatus() {
        return status;
    }

    /** @return why the report is INVALID, or null */
    public String getError() {
        return error;
    }

    /** @return the parsed result of an OK report, or null */
    public CodeScanResult getResult() {
        return result;
    }
}
