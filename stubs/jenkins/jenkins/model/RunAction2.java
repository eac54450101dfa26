/*
 * Stand-in for Jenkins (stubs/jenkins): jenkins.model.RunAction2, an action that is told the
 * build it belongs to when attached and when loaded.
 */
package jenkins.model;

import hudson.model.Action;
import hudson.model.Run;

/** An action that knows its build. */
public interface RunAction2 extends Action {

    /** Called when the action is added to a build. */
    void onAttached(Run<?, ?> run);

    /** Called when the build is loaded from disk. */
    void onLoad(Run<?, ?> run);
}
