/*
 * Values fixed by the Cortex CLI that the step checks its options against. CODE_FRAMEWORKS lists
 * what --framework and --skip-framework accept; CodeBuildScanner validates the frameworks and
 * skipFrameworks options against it, and CodeScanCommandBuilder upper-cases them to match.
 */
package org.jenkinsci.plugins.cortexcloud.shared;

import java.util.List;

/** Constants shared by the scanner and the step. */
public final class CortexConstants {

    /** The upper-case frameworks that the CLI's code scan accepts. */
    public static final List<String> CODE_FRAMEWORKS = List.of("IAC", "SCA", "SECRETS");

    private CortexConstants() {
    }
}
