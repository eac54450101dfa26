/*
 * Stand-in for Jenkins (stubs/jenkins): org.jenkinsci.Symbol, the short name under which
 * Pipeline offers a step (cortexScanCode).
 */
package org.jenkinsci;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The Pipeline name of an extension. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Symbol {

    /** @return the names */
    String[] value();
}
