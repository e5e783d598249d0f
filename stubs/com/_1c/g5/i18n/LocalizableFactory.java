// Stand-in for the message library's factory of message interfaces.
package com._1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Creates implementations of {@link Localizable} interfaces.
 */
public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    /**
     * @param type the message interface
     * @return an implementation whose every method returns its {@link DefaultString} text
     *         formatted with the call's arguments
     */
    public static <T> T create(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(), args)));
    }
}
