/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.util.FormValidation, the answer of a form field
 * check: ok, or an error with its message.
 */
package hudson.util;

/** The result of checking a form field. */
public final class FormValidation {

    /** The outcome of the check. */
    public enum Kind { OK, ERROR }

    public final Kind kind;
    private final String message;

    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    /** @return a passed check */
    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    /** @return a failed check with the message shown under the field */
    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    /** @return the message, or null for ok */
    public String getMessage() {
        return message;
    }
}
