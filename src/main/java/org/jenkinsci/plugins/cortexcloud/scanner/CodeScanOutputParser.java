/*
 * Stateless static helpers that turn the Cortex CLI code scanner's output into data. parse reads
 * the JSON report into a CodeScanResult: each failed check becomes a CodeFinding through toFinding
 * and normalizePath, and failed totals with no listed checks are kept as unlisted counts. The
 * second group recovers an error reason from captured stdout and stderr. A structured SCAN_ERROR
 * block is tried first, then a fixed order of log-line heuristics, and each result is cleaned by
 * stripTraceback and capped by truncate. The JSON helpers at the end return null, zero or empty
 * instead of throwing, so a change in report shape becomes missing fields. Only parse throws
 * ParseException, for an empty, invalid or unrecognized report.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jenkinsci.plugins.cortexcloud.shared.CodeCategory;
import org.jenkinsci.plugins.cortexcloud.shared.CodeFinding;
import org.jenkinsci.plugins.cortexcloud.shared.CodeScanResult;

/**
 * Pure parsing for the Cortex CLI code scanner.
 *
 * <p>Accepts a top-level JSON array of blocks and a single-object report.
 * Missing/invalid report files are not parsed here: callers that expect a
 * report must treat them as report failures.
 */
public final class CodeScanOutputParser {

    /** Length caps for finding descriptions and extracted error messages. */
    static final int MAX_DESCRIPTION_LENGTH = 500;
    /**
     * truncate applies this cap to every extracted error reason. cap applies
     * MAX_DESCRIPTION_LENGTH to finding descriptions.
     */
    static final int MAX_ERROR_LENGTH = 300;

    /** Thrown when a report is present but unusable; the caller turns it into a failed scan. */
    public static class ParseException extends Exception {

        private static final long serialVersionUID = 1L;

        public ParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public ParseException(String message) {
            super(message);
        }
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private CodeScanOutputParser() {
    }

    /**
     * Parses the JSON report into a {@link CodeScanResult}.
     *
     * <p>Each block is counted by its {@code summary.failed}; every entry of
     * {@code results.failed_checks} is parsed into a {@link CodeFinding}.
     * When a block lists no failed checks, its failed count is recorded as a
     * per-category unlisted gap.
     *
     * @param scanDirName the basename of the scanned directory, used to strip
     *        the leading prefix from reported file paths
     */
    public static CodeScanResult parse(String json, String scanDirName) throws ParseException {
        // A blank report raises ParseException instead of returning an empty result, so an empty
        // file cannot be mistaken for a clean scan.
        if (json == null || json.isBlank()) {
            throw new ParseException("code scan report is empty");
        }
        JsonElement root;
        try {
            // Surrounding whitespace is trimmed first. A JSON syntax error is wrapped with Gson's
            // message, keeping the cause.
            root = JsonParser.parseString(json.trim());
        } catch (JsonParseException e) {
            throw new ParseException("code scan report is not valid JSON: " + e.getMessage(), e);
        }

        if (root.isJsonObject()) {
            JsonObject obj = root.getAsJsonObject();
            // A single block object (check_type/results at the root) is
            // parsed like a one-element array of blocks.
            if (obj.has("check_type") || obj.has("results")) {
                JsonArray arr = new JsonArray();
                arr.add(obj);
                return parseBlocks(arr, scanDirName);
            }
            // A bare summary object: only the top-level "failed" count is
            // used; resource_count merely marks the shape as recognized.
            if (obj.has("failed") || obj.has("resource_count")) {
                int failed = intVal(obj, "failed");
                // For example, {"failed": 4} gives unlisted(4). {"resource_count": 10} has no
                // failed count, so it reads 0 and gives an empty result.
                return failed > 0 ? CodeScanResult.unlisted(failed) : CodeScanResult.empty();
            }
            // Any other object is rejected rather than read as zero findings.
            throw new ParseException("code scan report has an unrecognized JSON object shape");
        }
        if (root.isJsonArray()) {
            // A JSON scalar (string, number or null) matches neither branch and falls through to
            // the exception below.
            return parseBlocks(root.getAsJsonArray(), scanDirName);
        }
        throw new ParseException("code scan report is not a JSON array or object");
    }

    /**
     * Counts are accumulated across all blocks, and a single result is built only after the loop.
     */
    private static CodeScanResult parseBlocks(JsonArray blocks, String scanDirName) {
        List<CodeFinding> findings = new ArrayList<>();
        String url = null;
        // The sum of every block's summary.failed, with negative values clamped to 0. It is used
        // only when no block listed any check.
        int summaryFailed = 0;
        // Per-category counters, indexed by CodeCategory ordinal, for blocks that report failures
        // but list none.
        int[] unlisted = new int[CodeCategory.values().length];

        for (JsonElement b : blocks) {
            // Non-object array entries are skipped silently.
            if (!b.isJsonObject()) {
                continue;
            }
            JsonObject block = b.getAsJsonObject();
            String checkType = str(block, "check_type");
            String blockUrl = str(block, "url");
            // The first non-empty url wins; later blocks do not overwrite it.
            if (url == null && blockUrl != null && !blockUrl.isEmpty()) {
                url = blockUrl;
            }

            JsonObject summary = obj(block, "summary");
            // A missing or non-object summary counts as 0 failed.
            int blockFailed = summary == null ? 0 : intVal(summary, "failed");
            summaryFailed += Math.max(0, blockFailed);

            JsonObject results = obj(block, "results");
            JsonArray failed = results == null ? null : arr(results, "failed_checks");
            int listed = 0;
            if (failed != null) {
                for (JsonElement f : failed) {
                    // Non-object entries are neither turned into findings nor counted in listed.
                    if (f.isJsonObject()) {
                        findings.add(toFinding(f.getAsJsonObject(), checkType, scanDirName));
                        listed++;
                    }
                }
            }
            // Blocks can report a failed total without materializing
            // failed_checks. Preserve the count without inventing detail
            // rows, using the category shared with the finding path.
            if (listed == 0 && blockFailed > 0) {
                // No detection method exists at block level, so the category comes from check_type
                // alone. A block with summary.failed 5 and no failed_checks adds 5 to that
                // category's counter.
                unlisted[CodeCategory.from(checkType, null).ordinal()] += blockFailed;
            }
        }

        // Failed counts without any listed finding: only the total is known.
        if (findings.isEmpty() && summaryFailed > 0) {
            return CodeScanResult.unlisted(summaryFailed);
        }

        // The result holds the listed findings and the first URL. Unlisted gaps apply only to
        // blocks that listed nothing while some other block did list checks.
        CodeScanResult result = new CodeScanResult(findings, url, CodeScanResult.MAX_FINDINGS_PER_CATEGORY);
        for (CodeCategory c : CodeCategory.values()) {
            // Every category is passed, including those whose gap is 0.
            result.markUnlisted(c, unlisted[c.ordinal()]);
        }
        return result;
    }

    /** Reads an integer field, tolerating absence, null, and non-numeric values. */
    private static int intVal(JsonObject o, String key) {
        JsonElement el = o.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) {
            return 0;
        }
        try {
            // Gson parses numeric strings here, so "3" reads as 3. Text such as "abc", or a
            // boolean, throws NumberFormatException and reads as 0.
            return el.getAsInt();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------
    // Detail mapping.
    // ---------------------------------------------------------------------

    /**
     * Maps one {@code failed_checks} entry to a {@link CodeFinding}. The
     * block's {@code check_type} together with the entry's
     * {@code detection_method} decides the category; fields are capped
     * before the finding is returned.
     */
    static CodeFinding toFinding(JsonObject f, String checkType, String scanDirName) {
        // The same check_type can map to different categories depending on the entry's
        // detection_method.
        CodeCategory category = CodeCategory.from(checkType, str(f, "detection_method"));
        JsonObject vd = obj(f, "vulnerability_details");

        String checkName = str(f, "check_name");
        // License findings prefer short_description as the title; the check
        // name is the default and short_description the fallback otherwise.
        String title = checkName;
        // For example, a LICENSE entry with check_name "A" and short_description "B" gets title
        // "B". In any other category it gets "A".
        if (category == CodeCategory.LICENSE) {
            String sd = str(f, "short_description");
            if (sd != null && !sd.isEmpty()) {
                title = sd;
            }
        }
        // Whatever the category, an empty or absent title falls back to short_description, which
        // may itself be null.
        if (title == null || title.isEmpty()) {
            title = str(f, "short_description");
        }

        // Either end of the range may be null when the report omits it or uses a non-numeric
        // value.
        Integer[] lines = lineRange(f);
        CodeFinding out = CodeFinding.create()
                .category(category)
                .checkType(checkType)
                .checkId(str(f, "check_id"))
                .title(title)
                .severity(str(f, "severity"))
                .guideline(str(f, "guideline"))
                .filePath(normalizePath(str(f, "file_path"), scanDirName))
                .lines(lines[0], lines[1])
                // Secrets findings may carry the secret material in
                // `resource`; drop it so it never reaches the result.
                .resource(category == CodeCategory.SECRETS ? null : str(f, "resource"))
                .description(cap(str(f, "description"), MAX_DESCRIPTION_LENGTH))
                .commitHash(str(f, "commit_last_hash"))
                .commitAuthor(str(f, "commit_last_author"));

        // Package name and version are set for every category. The SCA and LICENSE branches add
        // their category-specific fields.
        if (vd != null) {
            out.packageName(str(vd, "package_name")).packageVersion(str(vd, "package_version"));
            if (category == CodeCategory.SCA) {
                String fixed = str(vd, "lowest_fixed_version");
                // When lowest_fixed_version is absent or empty, root_package_fix_version is used.
                if (fixed == null || fixed.isEmpty()) {
                    fixed = str(vd, "root_package_fix_version");
                }
                String cvss = str(vd, "cvss");
                // When the details carry no cvss, the entry's own security_severity is used.
                if (cvss == null || cvss.isEmpty()) {
                    cvss = str(f, "security_severity");
                }
                // is_kev stays null when it is absent. A string value such as "yes" becomes false
                // through Boolean.valueOf.
                out.cve(str(vd, "id"))
                        .fixedIn(fixed)
                        .cvss(cvss)
                        .kev(bool(vd, "is_kev").orElse(null));
            } else if (category == CodeCategory.LICENSE) {
                // license may be empty; fall back to the id.
                String lic = str(vd, "license");
                // An empty license string counts as missing, so the vulnerability id is used.
                out.license(lic != null && !lic.isEmpty() ? lic : str(vd, "id"));
            }
        }

        return out.truncateFields(CodeScanResult.MAX_FIELD_LENGTH);
    }

    /**
     * Makes a file path relative to the scanned directory: backslashes become
     * slashes, leading slashes are removed, and a single leading
     * {@code <scanDirName>/} segment is stripped when something follows it.
     * A null path yields an empty string; a null, empty or {@code .}
     * scanDirName strips no prefix.
     */
    public static String normalizePath(String path, String scanDirName) {
        // A null path becomes an empty string rather than null.
        if (path == null) {
            return "";
        }
        // Windows separators are unified first, so the prefix check also works on paths like
        // "\\repo\\src\\a.py".
        String p = path.trim().replace('\\', '/');
        // Every leading slash is removed. For example, "//repo/src/a.py" becomes "repo/src/a.py".
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (scanDirName != null && !scanDirName.isEmpty() && !".".equals(scanDirName)) {
            String prefix = scanDirName + "/";
            // Strip the leading segment only once something follows it;
            // a path equal to the bare prefix is left as it is rather than
            // collapsing to an empty string.
            if (p.startsWith(prefix) && p.length() > prefix.length()) {
                // Only one segment is stripped. With scanDirName "repo", "repo/src/a.py" becomes
                // "src/a.py", and "repo/repo/x" becomes "repo/x".
                p = p.substring(prefix.length());
            }
        }
        return p;
    }

    // ---------------------------------------------------------------------
    // SCAN_ERROR block: <SCAN_ERROR_START>{json}<SCAN_ERROR_END> on stdout.
    // ---------------------------------------------------------------------

    /**
     * Extracts the {@code <SCAN_ERROR_START>}..{@code <SCAN_ERROR_END>}
     * block the CLI prints when a scan fails. The body is a JSON object
     * carrying {@code message} and {@code errorCategory}; when it is not
     * usable the raw body is returned. The END marker is optional — a
     * truncated block takes the rest of stdout as the body. Returns
     * {@code "<errorCategory>: <message>"} (or just the message), or null
     * when no block is present; callers treat a non-null result as a failure.
     */
    public static String parseError(String stdout) {
        if (stdout == null) {
            return null;
        }
        // Only the first START marker is used; a later block is ignored.
        int s = stdout.indexOf("<SCAN_ERROR_START>");
        if (s < 0) {
            return null;
        }
        int from = s + "<SCAN_ERROR_START>".length();
        int e = stdout.indexOf("<SCAN_ERROR_END>", from);
        // Whitespace around the body is trimmed. When END is missing, everything after START is
        // taken.
        String body = (e < 0 ? stdout.substring(from) : stdout.substring(from, e)).trim();
        try {
            // JSON that is not an object, or an object without a non-empty message, falls through
            // to the raw body.
            JsonElement el = JsonParser.parseString(body);
            if (el.isJsonObject()) {
                String msg = str(el.getAsJsonObject(), "message");
                String cat = str(el.getAsJsonObject(), "errorCategory");
                if (msg != null && !msg.isEmpty()) {
                    // For example, {"message":"boom","errorCategory":"AUTH"} gives "AUTH: boom".
                    // Without a category the result is just "boom".
                    return cat == null || cat.isEmpty() ? msg : cat + ": " + msg;
                }
            }
        } catch (JsonParseException ignored) {
            // Fall through to the raw body.
        }
        // Once a START marker is found the result is never null, so an empty body still counts as
        // a failure.
        return body.isEmpty() ? "unknown error" : body;
    }

    /**
     * Truncates to {@code max} chars: the cut sits 3 below max and is
     * trimmed before "..." is appended, so the result never exceeds max.
     */
    static String cap(String s, int max) {
        // With max 10, "abcdefghijkl" becomes "abcdefg..." (10 characters). Trimming can make the
        // result shorter still, and null is returned unchanged.
        return (s != null && s.length() > max) ? s.substring(0, max - 3).trim() + "..." : s;
    }

    // ---------------------------------------------------------------------
    // Error-message extraction from CLI output.
    // ---------------------------------------------------------------------

    /** Text that introduces the final CLI error in plaintext/JSON log output. */
    private static final String ERROR_MARKER = "an error occurred:";

    /** The line that begins a Python traceback. */
    private static final String TRACEBACK = "Traceback (most recent call last):";

    /**
     * Recovers the real error reason from captured CLI output, so the logs
     * name the cause instead of a bare exit code. A structured
     * {@code <SCAN_ERROR_START>} block wins over log parsing; returns
     * {@code null} when nothing error-like is found.
     */
    public static String extractErrorMessage(String output) {
        // Null or empty output yields null, so the stdout-then-stderr overload moves on to stderr.
        if (output == null || output.isEmpty()) {
            return null;
        }
        // The block text is only capped here; unlike the log heuristics below, it does not go
        // through stripTraceback.
        String block = parseError(output);
        if (block != null) {
            // Already "ERRORCATEGORY: message" shaped; just cap it.
            return truncate(block);
        }

        // ANSI colour codes are removed before any pattern runs, and lines are split on both LF
        // and CRLF.
        String[] lines = stripAnsi(output).split("\\r?\\n");

        // 1) The last line carrying the error marker wins, in plain or JSON
        //    log lines.
        for (int i = lines.length - 1; i >= 0; i--) {
            // Each step scans from the last line backwards, and an earlier step always wins. A
            // marker line beats a plain ERROR: line even when the ERROR: line comes later in the
            // output.
            String msg = afterErrorMarker(lines[i]);
            if (msg != null) {
                return truncate(msg);
            }
        }

        // 2) Plain-text "ERROR: <message>" lines come next.
        for (int i = lines.length - 1; i >= 0; i--) {
            // plainErrorLine returns null for bare exit-status wording, so those lines do not stop
            // the search.
            String msg = plainErrorLine(lines[i]);
            if (msg != null) {
                return truncate(msg);
            }
        }

        // 3) A Python crash: JSON log messages are rejoined into one text and
        //    the exception line of the last traceback becomes the message.
        String crash = pythonCrashLine(lines);
        if (crash != null) {
            return truncate(crash);
        }

        // 4) Generic: the last error-level log line wins.
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i];
            String lower = line.toLowerCase(Locale.ROOT);
            // The [ERROR] tag is case-sensitive. The JSON level or severity test runs on the
            // lowercased line, so "ERROR" and "Error" values both match.
            if (line.contains("[ERROR]") || lower.matches(".*\"(level|severity)\"\\s*:\\s*\"error\".*")) {
                String msg = cleanErrorLine(line);
                // A match that cleans down to nothing is skipped, and the scan keeps going to
                // earlier lines.
                if (msg != null) {
                    return truncate(msg);
                }
            }
        }

        // Null means nothing error-like was found; callers then use a message built from the exit
        // code.
        return null;
    }

    /**
     * A bare Python exception name (possibly module-qualified:
     * {@code urllib3.exceptions.MaxRetryError}) ends a traceback's message.
     */
    private static final Pattern EXCEPTION_LINE = Pattern.compile(
            "^([A-Za-z_][\\w.]*)?(Error|Exception|Exit|Interrupt|Warning)\\b.*");

    /**
     * Rejoins the output into one text — the {@code message} field of JSON
     * log lines is appended as is, other lines verbatim on their own line —
     * takes the last traceback, and returns its last non-indented line that
     * looks like an exception line, with whitespace collapsed. Null when
     * there is no traceback or no such line.
     */
    static String pythonCrashLine(String[] lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // JSON messages are appended with no separator, so a traceback split across several
            // JSON records is joined into continuous text.
            String msg = jsonMessage(line);
            if (msg != null) {
                text.append(msg);
            } else {
                // Before a plain line, a newline is added if the text does not end with one, so
                // the plain line never merges with a preceding JSON message.
                if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                    text.append('\n');
                }
                text.append(line).append('\n');
            }
        }
        String all = text.toString();
        // Only the last traceback is examined, so earlier, handled crashes are ignored.
        int tb = all.lastIndexOf(TRACEBACK);
        if (tb < 0) {
            return null;
        }
        // Frame lines are indented; of the non-indented lines only one that
        // matches the exception-name pattern is taken.
        String[] tail = all.substring(tb + TRACEBACK.length()).split("\\r?\\n");
        // Scanning from the end finds the final exception line. Lines that do not match, such as
        // chained-exception notes, are passed over.
        for (int i = tail.length - 1; i >= 0; i--) {
            String t = tail[i];
            // Frame and source lines in a traceback are indented, so empty and indented lines are
            // skipped.
            if (t.isEmpty() || Character.isWhitespace(t.charAt(0))) {
                continue;
            }
            t = t.trim();
            if (EXCEPTION_LINE.matcher(t).matches()) {
                // For example, "ValueError: bad   input" becomes "ValueError: bad input".
                return t.replaceAll("\\s+", " ");
            }
        }
        return null;
    }

    /**
     * A plain-text CLI error line: {@code ERROR: <message>}. Bare exit-code
     * wording ("exit status 1") and empty messages return null, so the
     * later extraction steps can find a more specific reason.
     */
    private static final Pattern PLAIN_ERROR =
            Pattern.compile("^\\s*ERROR:\\s*(.+)$");
    /**
     * Case-insensitive and anchored to the whole message. "exit status 1" and "Process exited with
     * error: exit status 2." both match.
     */
    private static final Pattern GENERIC_EXIT = Pattern.compile(
            // "exit code N" and "[process exited with error:] exit status N" —
            // none name what failed.
            "(?i)^(exit code \\d+|(process exited with error:\\s*)?exit status \\d+)\\.?$");

    static String plainErrorLine(String line) {
        Matcher m = PLAIN_ERROR.matcher(line);
        // The whole line must have the form "ERROR: <text>", with optional leading whitespace.
        if (!m.matches()) {
            return null;
        }
        String msg = m.group(1).trim();
        // For example, "ERROR: config file missing" yields "config file missing", while "ERROR:
        // exit code 3" yields null.
        if (msg.isEmpty() || GENERIC_EXIT.matcher(msg).matches()) {
            return null;
        }
        // A message that is only traceback text, and so cleans to empty, yields null as well.
        return stripTraceback(msg).isEmpty() ? null : stripTraceback(msg);
    }

    /**
     * Extracts the final CLI error from the captured output, preferring
     * stdout over stderr.
     */
    public static String extractErrorMessage(String stdout, String stderr) {
        // stderr is consulted only when nothing error-like is found in stdout, even if stderr
        // holds a more specific reason.
        String reason = extractErrorMessage(stdout);
        return reason != null ? reason : extractErrorMessage(stderr);
    }

    /**
     * The text after an error marker, or null when the line carries none.
     * JSON log lines keep it in the message field; otherwise the raw tail is
     * cut at JSON framing and unescaped.
     */
    private static String afterErrorMarker(String line) {
        // The marker is matched case-sensitively, in lowercase.
        int idx = line.indexOf(ERROR_MARKER);
        if (idx < 0) {
            return null;
        }
        String text = jsonMessage(line);
        if (text != null && text.contains(ERROR_MARKER)) {
            // For {"message":"an error occurred: token expired"} the text after the last marker, "
            // token expired", is cleaned to "token expired".
            text = text.substring(text.lastIndexOf(ERROR_MARKER) + ERROR_MARKER.length());
        } else {
            // For a raw line, the tail after the first marker is cut at JSON framing and
            // unescaped. For example, `an error occurred: disk full", "ts": 1}` becomes " disk
            // full".
            text = unescapeJson(cutJsonTail(line.substring(idx + ERROR_MARKER.length())));
        }
        String out = stripTraceback(text);
        return out.isEmpty() ? null : out;
    }

    /** Cleans a generic error-level log line towards its message. */
    private static String cleanErrorLine(String line) {
        String text = jsonMessage(line);
        if (text == null) {
            text = line;
        }
        // The tag is replaced by a space, not removed, so words on either side stay apart.
        text = text.replace("[ERROR]", " ");
        // Only a leading ISO-style timestamp (date, T, time, optional Z) is removed; text in the
        // middle of the line is untouched.
        text = text.trim().replaceFirst("^\\d{4}-\\d{2}-\\d{2}T[0-9:.]+Z?\\s*", "");
        String out = stripTraceback(text);
        return out.isEmpty() ? null : out;
    }

    /** The "message" field of a one-line JSON log record, or null if not parsable. */
    private static String jsonMessage(String line) {
        String t = line.trim();
        int start = t.indexOf('{');
        // The line must end with a closing brace. Parsing starts at the first opening brace, so a
        // non-JSON prefix such as a timestamp or tag is allowed.
        if (start < 0 || !t.endsWith("}")) {
            return null;
        }
        try {
            JsonElement el = JsonParser.parseString(t.substring(start));
            if (!el.isJsonObject()) {
                return null;
            }
            return str(el.getAsJsonObject(), "message");
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** Cuts a raw JSON tail at the first sign of framing. */
    private static String cutJsonTail(String s) {
        int end = s.length();
        // The cut is made at the earliest of these: a literal backslash-n, a quote followed by a
        // comma, a quote-comma-space-quote, or a quote followed by a closing brace.
        for (String stop : new String[]{"\\n", "\",", "\", \"", "\"}"}) {
            int i = s.indexOf(stop);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return s.substring(0, end);
    }

    /** A JSON escape that unescapeJson restores: quote, slash, backslash or tab. */
    private static final Pattern JSON_ESCAPE = Pattern.compile("\\\\([\"/\\\\t])");

    private static String unescapeJson(String s) {
        // Escaped quotes, slashes and backslashes are restored, and escaped tabs become spaces, in
        // one pass, so an escaped backslash before a "t" stays a backslash. Escaped newlines never
        // reach this point, because cutJsonTail cuts at them first.
        return JSON_ESCAPE.matcher(s)
                .replaceAll(m -> m.group(1).equals("t") ? " " : Matcher.quoteReplacement(m.group(1)));
    }

    /**
     * Keeps only the first line of a message, cuts it at any inline
     * traceback or {@code File "} frame text, collapses whitespace and
     * drops trailing braces and commas.
     */
    static String stripTraceback(String text) {
        String t = text;
        // Only the first line is the message.
        int nl = t.indexOf('\n');
        if (nl >= 0) {
            // Only the first line is kept, because the lines after it hold the traceback body.
            t = t.substring(0, nl);
        }
        for (String junk : new String[]{"Traceback (most recent call last)", "File \""}) {
            int i = t.indexOf(junk);
            if (i >= 0) {
                // For example, "Failed: x Traceback (most recent call last): ..." becomes "Failed:
                // x".
                t = t.substring(0, i);
            }
        }
        t = t.replaceAll("\\s+", " ").trim();
        // This drops JSON closing braces and commas left at the end of a raw tail. "bad config},"
        // becomes "bad config".
        while (t.endsWith("}") || t.endsWith(",")) {
            t = t.substring(0, t.length() - 1).trim();
        }
        return t;
    }

    static String truncate(String s) {
        String t = s.trim();
        // The input is trimmed before the length check. Anything longer than MAX_ERROR_LENGTH is
        // cut so the result, including "...", stays within it.
        return t.length() <= MAX_ERROR_LENGTH ? t : t.substring(0, MAX_ERROR_LENGTH - 3).trim() + "...";
    }

    private static String stripAnsi(String s) {
        // Removes ESC "[" control sequences such as colour codes: numeric parameters followed by
        // one letter.
        return s.replaceAll("\\u001B\\[[0-9;]*[A-Za-z]", "");
    }

    /** The last path segment of a directory value, or null when there is no usable one. */
    public static String baseName(String dir) {
        if (dir == null) {
            return null;
        }
        // Backslashes are normalized first. Both "C:\\src\\app" and "/work/repo/" give their last
        // segment.
        String d = dir.trim().replace('\\', '/');
        // Trailing slashes are removed, but at least one character is kept, so "/" stays "/" and
        // then yields an empty segment.
        while (d.endsWith("/") && d.length() > 1) {
            d = d.substring(0, d.length() - 1);
        }
        int i = d.lastIndexOf('/');
        String b = i >= 0 ? d.substring(i + 1) : d;
        // An empty segment, "." or ".." gives null, because none of them names a directory that
        // could be stripped.
        return b.isEmpty() || ".".equals(b) || "..".equals(b) ? null : b;
    }

    // ---------------------------------------------------------------------
    // JSON helpers (null/absent-tolerant).
    // ---------------------------------------------------------------------

    /** [line_start, line_end]; either may be null. Lenient against shape drift. */
    private static Integer[] lineRange(JsonObject f) {
        Integer[] out = new Integer[]{null, null};
        JsonArray r = arr(f, "file_line_range");
        if (r == null) {
            return out;
        }
        // Only the first two elements are read. For [10, "x"] the result is [10, null], and a
        // decimal number is truncated by getAsInt.
        for (int i = 0; i < Math.min(2, r.size()); i++) {
            JsonElement el = r.get(i);
            if (el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
                out[i] = el.getAsInt();
            }
        }
        return out;
    }

    /**
     * Reads a string field, tolerating absence/null. A non-primitive (object
     * or array) is serialized rather than rejected, and the serialized text
     * is capped at {@link CodeScanResult#MAX_FIELD_LENGTH}.
     */
    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        if (el == null || el.isJsonNull()) {
            return null;
        }
        // Numbers and booleans come back as their string form. Objects and arrays are serialized
        // to JSON text, so a change in field shape still produces text.
        return el.isJsonPrimitive() ? el.getAsString()
                : CodeFinding.truncate(el.toString(), CodeScanResult.MAX_FIELD_LENGTH);
    }

    /** Reads an optional boolean field, or empty when absent, null or not a primitive. */
    private static Optional<Boolean> bool(JsonObject o, String key) {
        JsonElement el = o.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) {
            return Optional.empty();
        }
        // A real boolean is used as it is. Any other primitive goes through Boolean.valueOf, so
        // "true" in any case gives true, and everything else, including the number 1, gives false.
        if (el.getAsJsonPrimitive().isBoolean()) {
            return Optional.of(el.getAsBoolean());
        }
        return Optional.of(Boolean.valueOf(el.getAsString()));
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement el = o.get(key);
        // A value of the wrong type is treated as absent rather than causing an error.
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement el = o.get(key);
        // As with obj, a non-array value reads as null, so callers skip that part of the report.
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : null;
    }
}
