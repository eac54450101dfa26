/*
 * Jobs 2 and 4: two scan steps of one build end up as two reports on one ScanResultAction, in
 * step order, and the step form's checks in CodeBuildScanner.DescriptorImpl accept and reject
 * what their rules say.
 */
package org.jenkinsci.plugins.cortexcloud.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hudson.EnvVars;
import hudson.model.Run;
import hudson.util.FormValidation;

import java.nio.file.Path;
import java.util.List;

import org.jenkinsci.plugins.cortexcloud.builder.CodeBuildScanner;
import org.jenkinsci.plugins.cortexcloud.builder.TestBuilds;
import org.jenkinsci.plugins.cortexcloud.global.Config;
import org.jenkinsci.plugins.cortexcloud.shared.CodeCategory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanResultActionTest {

    @TempDir
    Path ws;

    @AfterEach
    void reset() {
        Config.get().setCliPath(null);
    }

    @Test
    void twoStepsOfOneBuildShareOneActionInStepOrder() throws Exception {
        TestBuilds.write(ws, "infra/main.tf", "resource \"aws_s3_bucket\" \"logs\" {\n  acl = \"public-read\"\n}\n");
        TestBuilds.write(ws, "keys/id_rsa", "-----BEGIN RSA PRIVATE KEY-----\n");
        Config.get().setCliPath(TestBuilds.CLI);
        Run<?, ?> run = new Run<>(7, TestBuilds.env());
        for (String dir : new String[] {"infra", "keys"}) {
            CodeBuildScanner step = new CodeBuildScanner();
            step.setDirectory(dir);
            step.setRepoId("acme/ops");
            step.setBranch("main");
            step.setFrameworks("IAC SECRETS");
            assertNull(TestBuilds.perform(step, run, ws, new EnvVars()).aborted);
        }

        ScanResultAction action = run.getAction(ScanResultAction.class);
        List<CodeScanReport> reports = action.getCodeReports();
        assertEquals(2, reports.size());
        assertEquals(List.of(0, 1), List.of(reports.get(0).getIndex(), reports.get(1).getIndex()));
        assertEquals("infra", reports.get(0).getDisplayDirectory());
        assertEquals(1, reports.get(0).getIacCount());
        assertEquals("keys", reports.get(1).getDisplayDirectory());
        assertEquals(CodeCategory.SECRETS.getLabel(), reports.get(1).getTabs().get(0).getLabel());
        assertEquals(2, action.reserveCodeIndex());
    }

    @Test
    void formChecksFollowTheirRules() {
        CodeBuildScanner.DescriptorImpl d = new CodeBuildScanner.DescriptorImpl();
        assertEquals(FormValidation.Kind.OK, d.doCheckDirectory(null, "src/../lib").kind);
        assertEquals(FormValidation.Kind.OK, d.doCheckDirectory(null, "${SUBDIR}").kind);
        assertEquals(FormValidation.Kind.ERROR, d.doCheckDirectory(null, "src/../../etc").kind);
        assertEquals(FormValidation.Kind.ERROR, d.doCheckDirectory(null, "C:\\builds").kind);

        assertEquals(FormValidation.Kind.OK, d.doCheckRepoId(null, "").kind);
        assertEquals(FormValidation.Kind.OK, d.doCheckRepoId(null, "my-org/my.repo").kind);
        assertEquals(FormValidation.Kind.ERROR, d.doCheckRepoId(null, "my-repo").kind);

        assertEquals(FormValidation.Kind.OK, d.doCheckFrameworks(null, "sca, Secrets iac").kind);
        FormValidation bad = d.doCheckSkipFrameworks(null, "iac,helm,k8s");
        assertEquals("Unknown framework: helm, k8s. Valid values: IAC, SCA, SECRETS", bad.getMessage());

        List<String> modes = d.doFillUploadModeItems(null).stream().map(o -> o.value).toList();
        assertEquals(List.of("upload", "no-code", "no-upload"), modes);
    }
}
