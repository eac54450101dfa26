/*
 * The plugin's section of the Jenkins global configuration: where the Cortex CLI lives on the
 * agents and whether scans print the CLI's full output. Jenkins creates it once (@Extension) and
 * binds its page, global/Config/config.jelly, through the setters; it loads its saved values when
 * created and saves on every change, as Jenkins global configurations do. Scanner reads both
 * values through Config.get().
 */
package org.jenkinsci.plugins.cortexcloud.global;

import hudson.Extension;
import hudson.Util;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;

import org.kohsuke.stapler.DataBoundSetter;

/** Global settings of the Cortex Cloud plugin. */
@Extension
public class Config extends GlobalConfiguration {

    /** Blank means cortexcli on the agent's PATH. */
    private String cliPath;
    private boolean debug;

    public Config() {
        load();
    }

    /** @return the registered configuration, or null when Jenkins has none */
    public static Config get() {
        return Jenkins.get().getDescriptorByType(Config.class);
    }

    /** @return the CLI location on the agent, or null for cortexcli on its PATH */
    public String getCliPath() {
        return cliPath;
    }

    @DataBoundSetter
    public void setCliPath(String cliPath) {
        this.cliPath = Util.fixEmptyAndTrim(cliPath);
        save();
    }

    /** @return whether the CLI's full output goes to the build log */
    public boolean isDebug() {
        return debug;
    }

    @DataBoundSetter
    public void setDebug(boolean debug) {
        this.debug = debug;
        save();
    }

    @Override
    public String getDisplayName() {
        return "Cortex Cloud";
    }
}
