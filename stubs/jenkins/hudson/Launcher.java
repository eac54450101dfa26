/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.Launcher starts processes for a build. launch()
 * gives a ProcStarter that collects the command, environment overrides, working directory and
 * output streams; start() hands it to the launcher. LocalLauncher starts a real process on this
 * machine whose environment is this process's, overlaid with the overrides (an empty value
 * overrides an inherited one).
 */
package hudson;

import hudson.model.TaskListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts processes for a build. */
public abstract class Launcher {

    protected final TaskListener listener;

    protected Launcher(TaskListener listener) {
        this.listener = listener;
    }

    /** @return a new, empty process description */
    public ProcStarter launch() {
        return new ProcStarter();
    }

    /** Starts the described process. */
    protected abstract Proc launch(ProcStarter starter) throws IOException;

    /** What to run and where its output goes. */
    public final class ProcStarter {
        private final List<String> commands = new ArrayList<>();
        private final EnvVars overrides = new EnvVars();
        private FilePath pwd;
        private boolean quiet;
        private OutputStream stdout;
        private OutputStream stderr;

        /** The command and its arguments. */
        public ProcStarter cmds(List<String> args) {
            commands.clear();
            commands.addAll(args);
            return this;
        }

        /** Variables set on top of the inherited environment. */
        public ProcStarter envs(Map<String, String> values) {
            overrides.putAll(values);
            return this;
        }

        /** The working directory. */
        public ProcStarter pwd(FilePath dir) {
            this.pwd = dir;
            return this;
        }

        /** When false, the command line is echoed to the build log. */
        public ProcStarter quiet(boolean quiet) {
            this.quiet = quiet;
            return this;
        }

        /** Where standard output goes; discarded when not set. */
        public ProcStarter stdout(OutputStream out) {
            this.stdout = out;
            return this;
        }

        /** Where standard error goes; discarded when not set. */
        public ProcStarter stderr(OutputStream err) {
            this.stderr = err;
            return this;
        }

        /** Starts the process. */
        public Proc start() throws IOException {
            return launch(this);
        }
    }

    /** Runs processes on this machine. */
    public static class LocalLauncher extends Launcher {

        /** @param listener where non-quiet command lines are echoed */
        public LocalLauncher(TaskListener listener) {
            super(listener);
        }

        @Override
        protected Proc launch(ProcStarter ps) throws IOException {
            if (!ps.quiet) {
                listener.getLogger().println("$ " + String.join(" ", ps.commands));
            }
            ProcessBuilder pb = new ProcessBuilder(ps.commands);
            pb.environment().putAll(ps.overrides);
            if (ps.pwd != null) {
                pb.directory(new File(ps.pwd.getRemote()));
            }
            return new Proc(pb.start(), ps.stdout, ps.stderr);
        }
    }
}
