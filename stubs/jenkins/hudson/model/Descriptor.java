/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.model.Descriptor, the singleton that describes a
 * kind of configurable object and holds its global settings. The stand-in keeps settings in
 * memory, so load and save have nothing to read or write.
 */
package hudson.model;

/** Describes a kind of configurable object. */
public abstract class Descriptor<T> {

    /** @return the name shown in the user interface */
    public String getDisplayName() {
        return getClass().getSimpleName();
    }

    /** Reads the saved settings; the stand-in keeps none on disk. */
    public synchronized void load() {
    }

    /** Persists the settings; the stand-in keeps them in memory only. */
    public synchronized void save() {
    }
}
