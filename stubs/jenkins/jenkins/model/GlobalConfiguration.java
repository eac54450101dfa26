/*
 * Stand-in for Jenkins (stubs/jenkins): jenkins.model.GlobalConfiguration, a section of the
 * global configuration page whose settings Jenkins keeps.
 */
package jenkins.model;

import hudson.model.Descriptor;

/** A section of the global configuration. */
public abstract class GlobalConfiguration extends Descriptor<GlobalConfiguration> {
}
