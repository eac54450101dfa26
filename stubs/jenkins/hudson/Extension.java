/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.Extension marks a class that Jenkins creates once
 * and registers; the stand-in's Jenkins.getDescriptorByType reads it at run time.
 */
package hudson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an extension that Jenkins instantiates and registers. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extension {
}
