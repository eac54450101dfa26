/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.model.Run, one build of a job. It holds the
 * build's number, environment, result and actions; addAction tells a RunAction2 the run it was
 * attached to, as Jenkins does.
 */
package hudson.model;

import hudson.EnvVars;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jenkins.model.RunAction2;

/** One build of a job. */
public class Run<JobT, RunT> {

    private final int number;
    private final EnvVars environment;
    private final List<Action> actions = new CopyOnWriteArrayList<>();
    private volatile Result result;

    /**
     * @param number the build number
     * @param environment the build's environment variables
     */
    public Run(int number, EnvVars environment) {
        this.number = number;
        this.environment = new EnvVars(environment);
    }

    public int getNumber() {
        return number;
    }

    /** @return a copy of the build's environment */
    public EnvVars getEnvironment(TaskListener listener) {
        return new EnvVars(environment);
    }

    /** @return the result, or null while the build runs undecided */
    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /** @return the first action of that type, or null */
    public <T extends Action> T getAction(Class<T> type) {
        for (Action a : actions) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }

    /** Attaches the action to this build. */
    public void addAction(Action action) {
        actions.add(action);
        if (action instanceof RunAction2) {
            ((RunAction2) action).onAttached(this);
        }
    }
}
