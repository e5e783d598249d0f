// Stand-in for the host framework's logger, which the host injects into commands.
package com._1c.ring.framework.context;

/**
 * The host's logger; this module calls none of its members.
 */
public interface IFrameworkLogger {
}
