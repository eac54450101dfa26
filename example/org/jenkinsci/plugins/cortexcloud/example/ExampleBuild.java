/*
 * The start: one short program that plays Jenkins's part for the code scan step, since Jenkins
 * is not available here. It points the global Config at the CLI stand-in stubs/cortexcli, binds
 * the step's options from name=value arguments through CodeBuildScanner's setters (the names
 * Pipeline uses), creates build #1 of a job on the directory given as its workspace, runs the
 * step with a local launcher and a console listener, and prints the build's result and what the
 * build's report page (ScanResultAction) shows.
 *
 *   mvn -q compile exec:java -Dexec.args="<directory> [name=value ...]"
 */
package org.jenkinsci.plugins.cortexcloud.example;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jenkinsci.plugins.cortexcloud.builder.CodeBuildScanner;
import org.jenkinsci.plugins.cortexcloud.global.Config;
import org.jenkinsci.plugins.cortexcloud.publisher.CodeScanReport;
import org.jenkinsci.plugins.cortexcloud.publisher.ScanResultAction;
import org.jenkinsci.plugins.cortexcloud.shared.CodeFinding;
import org.jenkinsci.plugins.cortexcloud.shared.Severity;

/** Runs the code scan step once, as Jenkins would, and prints the build page. */
public final class ExampleBuild {

    private ExampleBuild() {
    }

    /**
     * @param args the workspace directory, then the step's options as name=value
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: <directory> [name=value ...]");
            System.exit(2);
        }
        File workspace = new File(args[0]).getCanonicalFile();
        Config.get().setCliPath(new File("stubs/cortexcli").getAbsolutePath());
        CodeBuildScanner step = new CodeBuildScanner();
        for (int i = 1; i < args.length; i++) {
            bind(step, args[i]);
        }

        EnvVars env = new EnvVars(System.getenv());
        env.put("JOB_NAME", "example");
        env.put("BUILD_NUMBER", "1");
        env.put("WORKSPACE", workspace.getPath());
        Run<?, ?> run = new Run<>(1, env);
        TaskListener listener = () -> System.out;
        try {
            step.perform(run, new FilePath(workspace), new EnvVars(), new Launcher.LocalLauncher(listener),
                    listener);
            if (run.getResult() == null) {
                run.setResult(Result.SUCCESS);
            }
        } catch (AbortException e) {
            System.out.println("ERROR: " + e.getMessage());
            run.setResult(Result.FAILURE);
        }
        System.out.println("Finished: " + run.getResult());

        ScanResultAction action = run.getAction(ScanResultAction.class);
        if (action != null) {
            System.out.println();
            System.out.println("== " + action.getDisplayName() + " ==");
            for (CodeScanReport r : action.getCodeReports()) {
                printReport(r);
            }
        }
    }

    /** Sets one option through the step's setter, converting the text to the setter's type. */
    private static void bind(CodeBuildScanner step, String option) throws Exception {
        int eq = option.indexOf('=');
        String name = eq < 0 ? option : option.substring(0, eq);
        String value = eq < 0 ? "" : option.substring(eq + 1);
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : step.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                Class<?> type = m.getParameterTypes()[0];
                m.invoke(step, type == boolean.class ? (Object) Boolean.parseBoolean(value)
                        : type == Integer.class ? (Object) Integer.valueOf(value)
                        : type == Severity.class ? (Object) Severity.valueOf(value)
                        : value);
                return;
            }
        }
        throw new IllegalArgumentException("unknown option: " + name);
    }

    private static void printReport(CodeScanReport r) {
        System.out.println("[" + r.getStatusLabel() + "] " + r.getDisplayDirectory() + " (repository "
                + r.getRepoId() + ", branch " + r.getBranch() + ", upload mode " + r.getUploadMode()
                + ", threshold " + r.getSeverityThreshold() + ")");
        if (r.isError()) {
            System.out.println("  Error: " + r.getErrorMessage());
            return;
        }
        System.out.println("  " + r.getTotal() + " finding(s): Critical " + r.getCriticalCount() + ", High "
                + r.getHighCount() + ", Medium " + r.getMediumCount() + ", Low " + r.getLowCount()
                + ", Unknown " + r.getUnknownCount() + " | IaC " + r.getIacCount() + ", Secrets "
                + r.getSecretsCount() + ", SCA " + r.getScaCount() + ", Licenses " + r.getLicenseCount());
        for (String n : r.getNotices()) {
            System.out.println("  Notice: " + n);
        }
        if (!r.getUnevaluatedNotice().isEmpty()) {
            System.out.println("  Notice: " + r.getUnevaluatedNotice());
        }
        if (!r.getConsoleUrl().isEmpty()) {
            System.out.println("  Cortex Cloud: " + r.getConsoleUrl());
        }
        for (CodeScanReport.Tab tab : r.getTabs()) {
            System.out.println("  -- " + tab.getLabel() + " (" + (tab.isTruncated()
                    ? "showing " + tab.getShownCount() + " of " : "") + tab.getCount() + ")");
            List<String> header = new ArrayList<>();
            for (CodeScanReport.Column c : tab.getColumns()) {
                header.add(c.getHeader());
            }
            System.out.println("     " + String.join(" | ", header));
            for (CodeFinding f : tab.getFindings()) {
                List<String> cells = new ArrayList<>();
                for (CodeScanReport.Column c : tab.getColumns()) {
                    cells.add(cell(f, c));
                }
                System.out.println("     " + String.join(" | ", cells));
            }
        }
    }

    /** The text of one cell, as the report page's index.jelly shows it. */
    private static String cell(CodeFinding f, CodeScanReport.Column column) {
        switch (column) {
            case SEVERITY: return f.getSeverity();
            case CVE: return f.getCve();
            case LICENSE: return f.getLicense();
            case PACKAGE: return (f.getPackageName() + " " + f.getPackageVersion()).trim();
            case TITLE: return f.getDisplayTitle();
            case RESOURCE: return f.getResource();
            case FIXED_IN: return f.getFixedIn();
            case CVSS: return f.getCvss();
            case KEV: return f.getKevLabel();
            case FILE: return f.getFilePath();
            case FILE_LINE: return f.getFileLocation();
            case COMMIT: return (f.getShortCommit() + " " + f.getCommitAuthor()).trim();
            default: return f.getCheckType();
        }
    }
}
