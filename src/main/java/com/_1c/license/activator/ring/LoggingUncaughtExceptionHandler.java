/*
 * Sends each uncaught throwable to the SLF4J logger as an error naming the thread.
 */
package com._1c.license.activator.ring;

import org.slf4j.Logger;

/**
 * Logs what a thread throws and doesn't catch.
 */
final class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Logger logger;

    LoggingUncaughtExceptionHandler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The {} takes the thread name; the Throwable, as the last argument with no placeholder
        // left, is logged with its stack trace.
        logger.error("Uncaught exception in thread {}", thread.getName(), throwable);
    }
}
