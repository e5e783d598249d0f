// Stand-in for the host framework's parameter annotation.
package com._1c.ring.framework.definition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command's field that the host sets from the {@code --<name> <value>} argument.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NamedParam {

    /**
     * @return the parameter's name
     */
    String name();

    /**
     * @return whether the host refuses a run without this parameter
     */
    boolean required() default false;
}
