/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.Proc, a started process. Two threads copy its
 * standard output and error to the streams it was given; joinWithTimeout kills the process and
 * its descendants when the time runs out.
 */
package hudson;

import hudson.model.TaskListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/** A running process. */
public final class Proc {

    private final Process process;
    private final Thread outPump;
    private final Thread errPump;

    Proc(Process process, OutputStream stdout, OutputStream stderr) {
        this.process = process;
        this.outPump = pump(process.getInputStream(), stdout);
        this.errPump = pump(process.getErrorStream(), stderr);
    }

    private static Thread pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try (in) {
                for (int n; (n = in.read(buf)) >= 0; ) {
                    if (out != null) {
                        out.write(buf, 0, n);
                    }
                }
            } catch (IOException e) {
                // the process went away; nothing more to copy
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Waits for the process and its output, killing it after the timeout.
     *
     * @return the exit code
     */
    public int joinWithTimeout(long timeout, TimeUnit unit, TaskListener listener)
            throws InterruptedException {
        if (!process.waitFor(timeout, unit)) {
            listener.getLogger().println("Timeout after " + timeout + " " + unit.toString().toLowerCase());
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
        return join();
    }

    /**
     * Waits for the process and its output.
     *
     * @return the exit code
     */
    public int join() throws InterruptedException {
        int rc = process.waitFor();
        outPump.join();
        errPump.join();
        return rc;
    }
}
