/*
 * Collects code scan settings through chained setters that store values unchanged, and build then
 * turns them into the CLI argument list. build checks the three required fields first. It then
 * emits flags in a fixed order, starting with the CLI path and the log level ahead of the code
 * scan words, and leaves out any optional flag whose value is blank. A blank source or upload mode
 * falls back to JENKINS or upload, and the output format is always json.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import hudson.Util;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the argument vector for the CLI {@code code scan} command. Missing directory, repo id or output
 * file path throw {@link IllegalStateException} before the CLI is invoked.
 */
public class CodeScanCommandBuilder {

    /**
     * Placed first in every list exactly as given, without the blank check the other values get.
     */
    private final String cliPath;
    private String directory;
    private String repoId;
    private String repoUrl;
    private String branch;
    private String source;
    private String outputFilePath;
    private String uploadMode;
    private String frameworks;
    private String skipFrameworks;
    private String skipPath;
    /**
     * Null means no timeout flag is emitted.
     */
    private Integer timeoutSeconds;

    public CodeScanCommandBuilder(String cliPath) {
        this.cliPath = cliPath;
    }

    public CodeScanCommandBuilder directory(String directory) {
        this.directory = directory;
        return this;
    }

    public CodeScanCommandBuilder repoId(String repoId) {
        this.repoId = repoId;
        return this;
    }

    public CodeScanCommandBuilder repoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
        return this;
    }

    public CodeScanCommandBuilder branch(String branch) {
        this.branch = branch;
        return this;
    }

    public CodeScanCommandBuilder source(String source) {
        this.source = source;
        return this;
    }

    public CodeScanCommandBuilder outputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
        return this;
    }

    public CodeScanCommandBuilder uploadMode(String uploadMode) {
        this.uploadMode = uploadMode;
        return this;
    }

    public CodeScanCommandBuilder frameworks(String frameworks) {
        this.frameworks = frameworks;
        return this;
    }

    public CodeScanCommandBuilder skipFrameworks(String skipFrameworks) {
        this.skipFrameworks = skipFrameworks;
        return this;
    }

    public CodeScanCommandBuilder skipPath(String skipPath) {
        this.skipPath = skipPath;
        return this;
    }

    public CodeScanCommandBuilder timeoutSeconds(Integer timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    /**
     * Reads state without changing it, so it can be called again, and each call returns a new
     * mutable list.
     */
    public List<String> build() {
        // Blank counts as missing, so "  " throws here the same as null.
        if (Util.fixEmptyAndTrim(directory) == null) {
            throw new IllegalStateException("code scan directory is required");
        }
        if (Util.fixEmptyAndTrim(repoId) == null) {
            throw new IllegalStateException("code scan repo id is required");
        }
        if (Util.fixEmptyAndTrim(outputFilePath) == null) {
            throw new IllegalStateException("code scan output file path is required");
        }

        final LinkedList<String> cmd = new LinkedList<>();
        cmd.add(cliPath);
        // Limit the CLI's own logging to errors.
        addFlag(cmd, "--log-level", "error");
        cmd.add("code");
        cmd.add("scan");
        addFlag(cmd, "--directory", directory);
        addFlag(cmd, "--repo-id", repoId);
        addFlag(cmd, "--repo-url", repoUrl);
        addFlag(cmd, "--branch", branch);
        addFlag(cmd, "--source", Util.fixEmptyAndTrim(source) == null ? "JENKINS" : source);
        addFlag(cmd, "--output", "json");
        addFlag(cmd, "--output-file-path", outputFilePath);
        addFlag(cmd, "--upload-mode", Util.fixEmptyAndTrim(uploadMode) == null ? "upload" : uploadMode);
        // For example, "sca, secrets iac" becomes --framework SCA,SECRETS,IAC.
        addFlag(cmd, "--framework", normalizeList(frameworks));
        addFlag(cmd, "--skip-framework", normalizeList(skipFrameworks));
        // Passed through trimmed only, with no splitting or change of case.
        addFlag(cmd, "--skip-path", skipPath);
        // Zero or negative values leave --timeout out.
        if (timeoutSeconds != null && timeoutSeconds > 0) {
            addFlag(cmd, "--timeout", String.valueOf(timeoutSeconds));
        }

        return cmd;
    }

    private static void addFlag(List<String> cmd, String flag, String value) {
        // Null or whitespace-only values give null, which drops the flag and its value together;
        // other values are trimmed.
        final String v = Util.fixEmptyAndTrim(value);
        if (v != null) {
            cmd.add(flag);
            cmd.add(v);
        }
    }

    /** Normalize a comma/space separated framework list into a single upper-cased comma-separated value. */
    static String normalizeList(String value) {
        if (Util.fixEmptyAndTrim(value) == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        // Splits on runs of commas and whitespace; a leading separator yields an empty first part,
        // which the check below skips.
        for (final String part : value.split("[,\\s]+")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(part.toUpperCase(Locale.ROOT));
        }
        // Separators alone, such as ", ,", leave sb empty, so null is returned and no flag is
        // emitted.
        return sb.length() == 0 ? null : sb.toString();
    }
}
