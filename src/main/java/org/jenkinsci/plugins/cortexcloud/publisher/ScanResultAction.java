/*
 * The Cortex Cloud results of one build, shown as a link on the build's page. Every scan step of
 * the build shares this one action: forRun adds it on first use, each step reserves an index
 * before it scans, and addCodeReport files the step's CodeScanReport under that index, so the
 * page (ScanResultAction/index.jelly) lists the reports in step order even when steps run in
 * parallel and finish out of order. It is kept with the build, like the reports it holds.
 */
package org.jenkinsci.plugins.cortexcloud.publisher;

import hudson.model.Run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jenkins.model.RunAction2;

/** The scan reports of one build. */
public class ScanResultAction implements RunAction2, Serializable {

    private static final long serialVersionUID = 1L;

    private transient Run<?, ?> run;
    private int nextCodeIndex;
    private final Map<Integer, CodeScanReport> codeReports = new TreeMap<>();

    /**
     * @return the build's action, added to the build the first time
     */
    public static ScanResultAction forRun(Run<?, ?> run) {
        // Parallel steps of one build must not each add an action.
        synchronized (ScanResultAction.class) {
            ScanResultAction action = run.getAction(ScanResultAction.class);
            if (action == null) {
                action = new ScanResultAction();
                run.addAction(action);
            }
            return action;
        }
    }

    /** @return the next free index: 0, 1, 2... in the order steps ask */
    public synchronized int reserveCodeIndex() {
        return nextCodeIndex++;
    }

    /** Files a report under its reserved index. */
    public synchronized void addCodeReport(CodeScanReport report) {
        codeReports.put(report.getIndex(), report);
    }

    /** @return the code scan reports in index order */
    public synchronized List<CodeScanReport> getCodeReports() {
        return new ArrayList<>(codeReports.values());
    }

    /** @return the build this action belongs to */
    public Run<?, ?> getRun() {
        return run;
    }

    @Override
    public void onAttached(Run<?, ?> run) {
        this.run = run;
    }

    @Override
    public void onLoad(Run<?, ?> run) {
        this.run = run;
    }

    @Override
    public String getIconFileName() {
        return "clipboard.png";
    }

    @Override
    public String getDisplayName() {
        return "Cortex Cloud Scan Results";
    }

    @Override
    public String getUrlName() {
        return "cortex-cloud";
    }
}
