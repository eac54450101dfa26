/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.util.ListBoxModel, the options of a select field.
 */
package hudson.util;

import java.util.ArrayList;

/** The options of a select field, in order. */
public class ListBoxModel extends ArrayList<ListBoxModel.Option> {

    private static final long serialVersionUID = 1L;

    /** One option: the text shown and the value submitted. */
    public static final class Option {
        public final String name;
        public final String value;

        Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /** Adds an option. */
    public void add(String name, String value) {
        add(new Option(name, value));
    }
}
