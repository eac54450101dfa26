/*
 * RepoInfo's resolution rules, as CodeBuildScanner.resolve uses them: the step's settings first,
 * then the build's variables, then a real git repository read through AgentGitProbe, with the
 * detached-HEAD branch choice, credential stripping, the JOB_NAME guess and git's safe.directory
 * refusal as AgentGitProbe records it.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import static org.jenkinsci.plugins.cortexcloud.builder.TestBuilds.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.TaskListener;

import java.nio.file.Path;
import java.util.List;

import org.jenkinsci.plugins.cortexcloud.builder.TestBuilds;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepoInfoTest {

    @TempDir
    Path tmp;

    private static AgentGitProbe probe(Path dir) {
        return new AgentGitProbe(new Launcher.LocalLauncher(TaskListener.NULL), new FilePath(dir.toFile()),
                new FilePath(dir.toFile()), new EnvVars());
    }

    private static EnvVars vars(String... nameValues) {
        EnvVars env = new EnvVars();
        for (int i = 0; i < nameValues.length; i += 2) {
            env.put(nameValues[i], nameValues[i + 1]);
        }
        return env;
    }

    @Test
    void settingsWinOverTheBuildAndTheBuildOverGit() throws Exception {
        AgentGitProbe git = probe(TestBuilds.repo(tmp.resolve("r"), "git@github.com:acme/from-git.git"));
        EnvVars env = vars("GIT_URL", "https://x-token:ghp_123@github.com/acme/api.git?ref=1#top",
                "GIT_BRANCH", "origin/feature/login", "BRANCH_NAME", "PR-7", "CHANGE_BRANCH", "fix/typo");

        RepoInfo.Resolved url = RepoInfo.resolveRepoUrlWithSource(env, git);
        assertEquals("https://github.com/acme/api.git", url.getValue());
        assertEquals("GIT_URL", url.getSource());
        assertEquals("acme/api", RepoInfo.resolveRepoIdWithSource("", url, env).getValue());
        assertEquals("setting", RepoInfo.resolveRepoIdWithSource("me/mine", url, env).getSource());

        assertEquals("fix/typo", RepoInfo.resolveBranchWithSource(null, env, git, "upload").getValue());
        env.remove("CHANGE_BRANCH");
        env.remove("BRANCH_NAME");
        RepoInfo.Resolved branch = RepoInfo.resolveBranchWithSource(null, env, git, "upload");
        assertEquals("feature/login", branch.getValue());
        assertEquals("GIT_BRANCH", branch.getSource());
        assertEquals("dev", RepoInfo.resolveBranchWithSource("dev", env, git, "upload").getValue());

        EnvVars none = vars("GIT_URL", "ssh://git:pw@gitlab.example.com:2222/team/api.git");
        assertEquals("ssh://git@gitlab.example.com:2222/team/api.git",
                RepoInfo.resolveRepoUrlWithSource(none, git).getValue());
        url = RepoInfo.resolveRepoUrlWithSource(new EnvVars(), git);
        assertEquals("git@github.com:acme/from-git.git", url.getValue());
        assertEquals("acme/from-git", RepoInfo.resolveRepoIdWithSource(null, url, new EnvVars()).getValue());
        assertEquals("main", RepoInfo.resolveBranchWithSource(null, new EnvVars(), git, "upload").getValue());
    }

    @Test
    void unusableUrlsAreOmittedAndTheJobNameIsTheLastGuess() throws Exception {
        RepoInfo.Resolved url = RepoInfo.resolveRepoUrlWithSource(vars("GIT_URL", "token@ host/x y"), null);
        assertNull(url.getValue());
        RepoInfo.Resolved repo = RepoInfo.resolveRepoIdWithSource(null, url, vars("JOB_NAME", "acme/web/main"));
        assertEquals("acme/web", repo.getValue());
        assertEquals("JOB_NAME", repo.getSource());
        assertNull(RepoInfo.resolveRepoIdWithSource(null, null, vars("JOB_NAME", "nightly")));
        assertNull(RepoInfo.resolveRepoUrlWithSource(new EnvVars(), probe(tmp)));
        assertNull(RepoInfo.resolveBranchWithSource(null, new EnvVars(), probe(tmp), "upload"));
    }

    @Test
    void detachedHeadUsesTheOnlyBranchAtTheCommit() throws Exception {
        Path dir = TestBuilds.repo(tmp.resolve("r"), "https://github.com/acme/app.git");
        git(dir, "checkout", "-q", "--detach");
        RepoInfo.Resolved one = RepoInfo.resolveBranchWithSource(null, new EnvVars(), probe(dir), "upload");
        assertEquals("main", one.getValue());
        assertTrue(one.getNote().contains("HEAD is detached"), one.getNote());

        git(dir, "update-ref", "refs/remotes/origin/main", "HEAD");
        git(dir, "update-ref", "refs/remotes/origin/hotfix", "HEAD");
        RepoInfo.Resolved several = RepoInfo.resolveBranchWithSource(null, new EnvVars(), probe(dir), "upload");
        assertNull(several.getValue());
        assertEquals(List.of("main", "hotfix"), several.getCandidates());
        assertNull(several.getNote());
        assertTrue(RepoInfo.resolveBranchWithSource(null, new EnvVars(), probe(dir), "no-upload").getNote()
                .contains("main, hotfix"));
    }

    @Test
    void gitRefusingTheDirectoryIsRecorded() throws Exception {
        String fakeGit = TestBuilds.script(tmp, "echo \"fatal: detected dubious ownership in repository at '$2'\" >&2\n"
                + "exit 128");
        AgentGitProbe git = probe(tmp).withExecutable(fakeGit);
        assertNull(RepoInfo.resolveRepoUrlWithSource(new EnvVars(), git));
        assertTrue(git.isRefused());
    }
}
