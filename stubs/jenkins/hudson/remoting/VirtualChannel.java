/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.remoting.VirtualChannel, the connection to an
 * agent. The stand-in has no agents; FilePath.act passes null.
 */
package hudson.remoting;

/** The connection to the machine that holds a file. */
public interface VirtualChannel {
}
