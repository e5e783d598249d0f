package com._1c.license.activator.ring;

import com._1c.ring.framework.context.IFrameworkLogger;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * The steps of the licence commands, with the logger and the console they use.
 */
final class ActivateLifecycle {

    private final IFrameworkLogger logger;
    private final InputStream in;
    private final PrintStream out;

    /**
     * Holds the logger and the console streams as given. None is checked for null here or closed
     * here.
     */
    ActivateLifecycle(IFrameworkLogger logger, InputStream in, PrintStream out) {
        this.logger = logger;
        this.in = in;
        this.out = out;
    }
}
