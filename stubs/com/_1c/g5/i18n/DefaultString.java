// Stand-in for the message library's annotation of a message's default text.
package com._1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text of a message, a {@link java.text.MessageFormat} pattern over the method's arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {

    /**
     * @return the message's pattern
     */
    String value();
}
