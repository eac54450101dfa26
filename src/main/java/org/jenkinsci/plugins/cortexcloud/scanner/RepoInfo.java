/*
 * Works out the repository URL, repository ID and branch that a code scan reports under, for
 * CodeBuildScanner.resolve. Each resolver tries its sources in a fixed order (the step's setting,
 * the build's environment, then git through a GitProbe on the agent) and returns a Resolved that
 * names the source it used. The URL is sanitized before anyone sees it: credentials, query and
 * fragment are dropped, and a URL that cannot be parsed keeps its source but loses its value. The
 * repository ID falls back to the URL's last two path segments, then to the job name. On a
 * detached HEAD the branch is taken from the branches that point at the commit, when exactly one
 * does. The message helpers word the advisories that resolve prints.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import hudson.EnvVars;
import hudson.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Repository and branch detection for the code scan. */
public final class RepoInfo {

    /** Build variables that may name the branch, in the order they are read. */
    static final List<String> BRANCH_VARIABLES =
            List.of("CHANGE_BRANCH", "BRANCH_NAME", "GIT_LOCAL_BRANCH", "GIT_BRANCH");

    private static final Pattern REPO_ID = Pattern.compile("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+");

    /** scp-like git address, [user@]host:path; a path holding '@' is not taken as one. */
    private static final Pattern SCP_URL = Pattern.compile("(?:[^@/:\\s]+@)?[^@/:\\s]+:(?!//)([^@\\s]+)");

    private RepoInfo() {
    }

    /** Read-only git commands run in the scan directory. */
    public interface GitProbe {
        /** @return the command's trimmed output, or null when it failed or printed nothing */
        String run(String... args) throws InterruptedException;

        /** @return whether git refused the directory because of its owner (safe.directory) */
        boolean isRefused();

        /** @return the directory git runs in */
        String getDirectory();
    }

    /** A detected value and where it came from. */
    public static final class Resolved {
        private final String value;
        private final String source;
        private final String note;
        private final List<String> candidates;

        Resolved(String value, String source, String note, List<String> candidates) {
            this.value = value;
            this.source = source;
            this.note = note;
            this.candidates = candidates == null ? List.of() : candidates;
        }

        /** @return the value, or null when one was found but cannot be used */
        public String getValue() {
            return value;
        }

        /** @return where the value came from: "setting", a variable name, "git" or "JOB_NAME" */
        public String getSource() {
            return source;
        }

        /** @return one line to print about how the value was chosen, or null */
        public String getNote() {
            return note;
        }

        /** @return the branches that could have been meant when none was chosen; never null */
        public List<String> getCandidates() {
            return candidates;
        }
    }

    /**
     * GIT_URL from the build, else the origin remote that git reports.
     *
     * @return the sanitized URL (null value when it cannot be made safe), or null when none is found
     */
    public static Resolved resolveRepoUrlWithSource(EnvVars env, GitProbe git) throws InterruptedException {
        String source = "GIT_URL";
        String raw = Util.fixEmptyAndTrim(env.get("GIT_URL"));
        if (raw == null && git != null) {
            source = "git";
            raw = git.run("config", "--get", "remote.origin.url");
        }
        return raw == null ? null : new Resolved(sanitizeUrl(raw), source, null, null);
    }

    /**
     * Drops credentials, query and fragment from a repository URL. http(s) URLs lose their whole
     * user part, since a token may stand there alone; other URLs keep the user name but lose a
     * password. scp-like addresses (git@host:owner/repo.git) carry no password and are kept.
     *
     * @return the safe URL, or null when it cannot be parsed as one
     */
    static String sanitizeUrl(String raw) {
        String v = raw.trim();
        if (SCP_URL.matcher(v).matches()) {
            return v;
        }
        try {
            URI uri = new URI(v);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return null;
            }
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            String user = uri.getUserInfo();
            if (user != null) {
                user = scheme.startsWith("http") ? null : user.split(":", 2)[0];
            }
            return new URI(scheme, user, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * The step's setting as given; else owner/repo from the URL's path; else, as a last guess,
     * the first two segments of JOB_NAME.
     *
     * @return the repository ID, or null when nothing gives one
     */
    public static Resolved resolveRepoIdWithSource(String configured, Resolved url, EnvVars env) {
        String c = Util.fixEmptyAndTrim(configured);
        if (c != null) {
            return new Resolved(c, "setting", null, null);
        }
        String fromUrl = url == null ? null : repoIdFromUrl(url.getValue());
        if (fromUrl != null) {
            return new Resolved(fromUrl, url.getSource(), null, null);
        }
        String job = Util.fixEmptyAndTrim(env.get("JOB_NAME"));
        String[] parts = job == null ? new String[0] : job.split("/");
        return parts.length < 2 ? null : new Resolved(parts[0] + "/" + parts[1], "JOB_NAME", null, null);
    }

    /** The last two segments of a sanitized URL's path, without ".git"; null when it has fewer. */
    static String repoIdFromUrl(String url) {
        if (url == null) {
            return null;
        }
        Matcher scp = SCP_URL.matcher(url);
        String path = scp.matches() ? scp.group(1) : URI.create(url).getPath();
        path = Util.fixNull(path).replaceAll("^/+|/+$", "").replaceFirst("\\.git$", "");
        String[] parts = path.split("/");
        return parts.length < 2 ? null : parts[parts.length - 2] + "/" + parts[parts.length - 1];
    }

    /**
     * The step's setting; else the build's branch variables; else git's current branch. On a
     * detached HEAD the branches at that commit decide: one is used, with a note; several give a
     * null value and the candidates.
     *
     * @param mode the upload mode; when it needs no branch, ambiguous candidates are noted instead
     * @return the branch, or null when nothing names one
     */
    public static Resolved resolveBranchWithSource(String configured, EnvVars env, GitProbe git, String mode)
            throws InterruptedException {
        String c = Util.fixEmptyAndTrim(configured);
        if (c != null) {
            return new Resolved(c, "setting", null, null);
        }
        for (String name : BRANCH_VARIABLES) {
            String v = Util.fixEmptyAndTrim(env.get(name));
            if (v != null) {
                return new Resolved("GIT_BRANCH".equals(name) ? withoutRemote(v) : v, name, null, null);
            }
        }
        String head = git == null ? null : git.run("rev-parse", "--abbrev-ref", "HEAD");
        if (head == null) {
            return null;
        }
        if (!"HEAD".equals(head)) {
            return new Resolved(head, "git", null, null);
        }
        List<String> candidates = branchesAtHead(git);
        if (candidates.size() == 1) {
            return new Resolved(candidates.get(0), "git", "HEAD is detached; using branch "
                    + candidates.get(0) + ", the only branch at this commit", null);
        }
        if (candidates.isEmpty()) {
            return null;
        }
        String note = isBranchRequired(mode) ? null : "HEAD is detached and several branches point at it ("
                + String.join(", ", candidates) + "); the scan runs without a branch";
        return new Resolved(null, "git", note, candidates);
    }

    /** Local and remote-tracking branches at HEAD, remote names dropped, without duplicates. */
    private static List<String> branchesAtHead(GitProbe git) throws InterruptedException {
        String out = git.run("for-each-ref", "--points-at", "HEAD", "--format=%(refname)",
                "refs/heads", "refs/remotes");
        Set<String> names = new LinkedHashSet<>();
        for (String ref : Util.fixNull(out).split("\\r?\\n")) {
            String name = ref.startsWith("refs/heads/") ? ref.substring("refs/heads/".length())
                    : ref.startsWith("refs/remotes/") ? withoutRemote(ref) : null;
            if (name != null && !name.equals("HEAD")) {
                names.add(name);
            }
        }
        return new ArrayList<>(names);
    }

    /** "origin/feature/x", "refs/remotes/origin/main" or "refs/heads/main" without the remote part. */
    static String withoutRemote(String branch) {
        if (branch.startsWith("refs/heads/")) {
            return branch.substring("refs/heads/".length());
        }
        String b = branch.replaceFirst("^(refs/)?remotes/", "");
        int slash = b.indexOf('/');
        return slash > 0 && slash < b.length() - 1 ? b.substring(slash + 1) : b;
    }

    /** @return whether the value has the owner/repo form */
    public static boolean isValidRepoId(String value) {
        return value != null && REPO_ID.matcher(value).matches();
    }

    /** @return whether the upload mode needs a branch; only no-upload does without */
    public static boolean isBranchRequired(String mode) {
        return !"no-upload".equals(mode);
    }

    /** @return whether git's error output is its refusal of a directory owned by someone else */
    public static boolean isSafeDirectoryRefusal(String stderr) {
        return stderr != null && stderr.contains("dubious ownership");
    }

    /** The advice printed when git refused the scan directory. */
    public static String safeDirectoryMessage(String dir) {
        return "git refused to read the repository in " + dir + " because the directory belongs to"
                + " another user, so the repository URL and branch could not be read from git. To"
                + " allow it, run on the agent: git config --global --add safe.directory " + dir;
    }

    /** The warning given when the repository ID is only a guess from the job name. */
    public static String repoNotDetectedMessage(String value) {
        return "the repository was not detected from the build or git; using '" + value
                + "' from the job name. Set repoId (owner/repo) on the step to report under the right repository.";
    }
}
