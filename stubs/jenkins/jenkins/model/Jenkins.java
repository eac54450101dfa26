/*
 * Stand-in for Jenkins (stubs/jenkins): jenkins.model.Jenkins, the running instance. It creates
 * each @Extension descriptor once, on first request, and its permission checks pass: the
 * stand-in has one user, an administrator.
 */
package jenkins.model;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.security.Permission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The Jenkins instance. */
public final class Jenkins {

    /** Permission to administer Jenkins. */
    public static final Permission ADMINISTER = new Permission("Jenkins/Administer");

    private static final Jenkins INSTANCE = new Jenkins();

    private final Map<Class<?>, Descriptor<?>> descriptors = new ConcurrentHashMap<>();

    private Jenkins() {
    }

    /** @return the running instance */
    public static Jenkins get() {
        return INSTANCE;
    }

    /** Passes: the stand-in's only user may do everything. */
    public void checkPermission(Permission permission) {
    }

    /** @return the registered descriptor of that type, or null when it is no extension */
    public <T extends Descriptor<?>> T getDescriptorByType(Class<T> type) {
        if (!type.isAnnotationPresent(Extension.class)) {
            return null;
        }
        return type.cast(descriptors.computeIfAbsent(type, t -> {
            try {
                return (Descriptor<?>) t.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + t.getName(), e);
            }
        }));
    }
}
