/*
 * Job 1, the code scan step, run through CodeBuildScanner.perform on temporary workspaces with
 * the Jenkins stand-in and stubs/cortexcli (or a small script where a test needs another CLI
 * answer): the whole run, the severity gate, the error paths, the directory checks, and job 3's
 * global configuration (the CLI location and debug output that the step uses).
 */
package org.jenkinsci.plugins.cortexcloud.builder;

import static org.jenkinsci.plugins.cortexcloud.builder.TestBuilds.env;
import static org.jenkinsci.plugins.cortexcloud.builder.TestBuilds.perform;
import static org.jenkinsci.plugins.cortexcloud.builder.TestBuilds.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.EnvVars;
import hudson.model.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jenkinsci.plugins.cortexcloud.global.Config;
import org.jenkinsci.plugins.cortexcloud.publisher.CodeScanReport;
import org.jenkinsci.plugins.cortexcloud.publisher.ScanResultAction;
import org.jenkinsci.plugins.cortexcloud.scanner.CodeScanner;
import org.jenkinsci.plugins.cortexcloud.shared.CodeCategory;
import org.jenkinsci.plugins.cortexcloud.shared.CodeFinding;
import org.jenkinsci.plugins.cortexcloud.shared.Severity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeBuildScannerTest {

    @TempDir
    Path tmp;
    Path ws;

    @BeforeEach
    void workspace() throws Exception {
        ws = TestBuilds.repo(tmp.resolve("ws"), "https://ci:secret@github.com/acme/shop.git");
        write(ws, "app/settings.py", "KEY = 'AKIAIOSFODNN7EXAMPLE'\n");
        write(ws, "app/net.tf", "resource \"aws_security_group\" \"web\" {\n  ingress {\n"
                + "    cidr_blocks = [\"0.0.0.0/0\"]\n  }\n}\n");
        Config.get().setCliPath(TestBuilds.CLI);
        Config.get().setDebug(false);
    }

    @AfterEach
    void reset() {
        Config.get().setCliPath(null);
        System.clearProperty(CodeScanner.class.getName() + ".processTimeoutGraceSeconds");
    }

    private static CodeBuildScanner step(String threshold) {
        CodeBuildScanner step = new CodeBuildScanner();
        step.setDirectory("app");
        step.setFrameworks("iac, secrets");
        step.setSeverityThreshold(Severity.valueOf(threshold));
        return step;
    }

    private static CodeScanReport onlyReport(TestBuilds.Outcome o) {
        List<CodeScanReport> reports = o.run.getAction(ScanResultAction.class).getCodeReports();
        assertEquals(1, reports.size());
        return reports.get(0);
    }

    @Test
    void scansDetectsTheRepositoryAndRecordsTheReport() throws Exception {
        CodeBuildScanner step = step("CRITICAL");
        step.setKeepReport(true);
        TestBuilds.Outcome o = perform(step, ws, env());

        assertNull(o.aborted, o.log);
        assertTrue(o.log.contains("Repository: acme/shop (from git), URL: https://github.com/acme/shop.git"
                + " (from git), branch: main (from git)"), o.log);
        assertTrue(o.log.contains("[Cortex] Code scan findings: 2 (IaC 1, Secrets 1)"), o.log);
        assertTrue(o.log.contains("[Cortex] By severity: Critical 0, High 1, Medium 1, Low 0"), o.log);
        assertFalse(o.log.contains("secret@"), "credentials reach the log");
        assertNull(o.run.getResult());

        CodeScanReport r = onlyReport(o);
        assertEquals("PASSED", r.getStatusLabel());
        assertEquals("acme/shop", r.getRepoId());
        assertEquals("main", r.getBranch());
        assertEquals("app", r.getDisplayDirectory());
        assertEquals(1, r.getExitCode());
        CodeFinding secret = r.getResult().getFindings(CodeCategory.SECRETS).get(0);
        assertEquals("settings.py:1", secret.getFileLocation());
        assertEquals("", secret.getResource(), "secret material is dropped");
        assertTrue(r.getConsoleUrl().startsWith("https://api.example.invalid/"));
        try (var kept = Files.list(tmp.resolve("ws@tmp/cortex"))) {
            assertEquals(1, kept.filter(p -> p.getFileName().toString().startsWith("kept-code-scan-1-0-")).count());
        }
    }

    @Test
    void gateFailsOrMarksUnstableAtTheThreshold() throws Exception {
        TestBuilds.Outcome failed = perform(step("HIGH"), ws, env());
        assertEquals("Cortex: code scan of acme/shop has 1 finding(s) at or above the HIGH severity threshold",
                failed.aborted.getMessage());
        assertEquals("FAILED: 1 findings at or above HIGH", onlyReport(failed).getStatusLabel());

        CodeBuildScanner lenient = step("MEDIUM");
        lenient.setFailOnThresholdBreach(false);
        TestBuilds.Outcome unstable = perform(lenient, ws, env());
        assertNull(unstable.aborted);
        assertEquals(Result.UNSTABLE, unstable.run.getResult());
        assertEquals("UNSTABLE: 2 findings at or above MEDIUM", onlyReport(unstable).getStatusLabel());
    }

    @Test
    void cliErrorsAbortAndRecordAnErrorReport() throws Exception {
        CodeBuildScanner unknown = step("NONE");
        unknown.setFrameworks("terraform");
        TestBuilds.Outcome o = perform(unknown, ws, env());
        assertEquals("Cortex code scan failed: unknown framework: TERRAFORM (valid values: IAC, SECRETS, SCA)"
                + " (CLI exit code 2)", o.aborted.getMessage());
        assertTrue(onlyReport(o).isError());

        EnvVars noKey = env();
        noKey.remove("CORTEX_API_KEY");
        o = perform(step("NONE"), ws, noKey);
        assertTrue(o.aborted.getMessage().startsWith("Cortex code scan failed: AUTHENTICATION: missing"),
                o.aborted.getMessage());
        EnvVars stepEnv = new EnvVars();
        stepEnv.put("CORTEX_API_KEY", "key");
        assertNull(perform(step("NONE"), new hudson.model.Run<>(1, noKey), ws, stepEnv).aborted,
                "the step's environment reaches the CLI");

        Config.get().setCliPath(TestBuilds.script(tmp, "exit 0"));
        o = perform(step("HIGH"), ws, env());
        assertTrue(o.aborted.getMessage().startsWith("Cortex code scan produced no report; cannot evaluate"),
                o.aborted.getMessage());
        assertTrue(onlyReport(o).isError());
        CodeBuildScanner lenient = step("HIGH");
        lenient.setFailOnUnparseableResults(false);
        assertNull(perform(lenient, ws, env()).aborted);

        Config.get().setCliPath(TestBuilds.script(tmp, "sleep 30"));
        System.setProperty(CodeScanner.class.getName() + ".processTimeoutGraceSeconds", "0");
        CodeBuildScanner slow = step("NONE");
        slow.setTimeoutSeconds(1);
        long started = System.nanoTime();
        o = perform(slow, ws, env());
        assertEquals("Cortex CLI timed out after 1 minute", o.aborted.getMessage());
        assertTrue(System.nanoTime() - started < 20_000_000_000L, "the CLI was not killed");
        assertEquals("Cortex CLI timed out after 1 minute", onlyReport(o).getErrorMessage());
    }

    @Test
    void badOptionsAndDirectoriesAbortBeforeTheScan() throws Exception {
        Path outside = Files.createDirectories(tmp.resolve("outside"));
        Files.createSymbolicLink(ws.resolve("link"), outside);
        String[][] cases = {
            {"directory", "../outside", "Cortex: the code scan directory must be inside the workspace (got '../outside')"},
            {"directory", "/etc", "Cortex: the code scan directory must be relative to the workspace (got '/etc')"},
            {"directory", "link", "Cortex: the code scan directory must be inside the workspace (got 'link')"},
            {"directory", "missing", "Cortex: code scan directory does not exist: " + ws.resolve("missing")},
            {"uploadMode", "skip", "Cortex: uploadMode must be one of upload, no-code, no-upload (got 'skip')"},
            {"repoId", "shop", "Cortex: repoId must be in owner/repo format, e.g. my-org/my-repo (got 'shop')"},
            {"skipPath", "-x", "Cortex: skipPath must not start with '-' (got '-x')"},
        };
        for (String[] c : cases) {
            CodeBuildScanner step = step("NONE");
            CodeBuildScanner.class.getMethod("set" + Character.toUpperCase(c[0].charAt(0)) + c[0].substring(1),
                    String.class).invoke(step, c[1]);
            TestBuilds.Outcome o = perform(step, ws, env());
            assertNotNull(o.aborted, c[1]);
            assertEquals(c[2], o.aborted.getMessage());
        }
    }

    @Test
    void detachedHeadWithSeveralBranchesNamesThem() throws Exception {
        TestBuilds.git(ws, "branch", "release");
        TestBuilds.git(ws, "checkout", "-q", "--detach");
        TestBuilds.Outcome o = perform(step("NONE"), ws, env());
        assertTrue(o.aborted.getMessage().endsWith("Several branches point at this commit: main, release."),
                o.aborted.getMessage());

        CodeBuildScanner local = step("NONE");
        local.setUploadMode("No-Upload");
        o = perform(local, ws, env());
        assertNull(o.aborted, o.log);
        assertTrue(o.log.contains("branch: not detected"), o.log);
        assertEquals("", onlyReport(o).getConsoleUrl(), "no-upload has no console link");
    }

    @Test
    void globalConfigurationNamesTheCliAndItsDebugOutput() throws Exception {
        Config.get().setCliPath(TestBuilds.script(tmp, "echo \"stand-in ran: $*\"\n"
                + "while [ \"$1\" != --output-file-path ]; do shift; done; echo '[]' > \"$2\""));
        Config.get().setDebug(true);
        TestBuilds.Outcome o = perform(step("HIGH"), ws, env());
        assertNull(o.aborted, o.log);
        assertTrue(o.log.contains("stand-in ran: --log-level error code scan --directory " + ws.resolve("app")
                + " --repo-id acme/shop --repo-url https://github.com/acme/shop.git --branch main"
                + " --source JENKINS --output json"), o.log);
        assertEquals("PASSED", onlyReport(o).getStatusLabel());
    }
}
