// Stand-in for the host framework's command interface: only the members this module calls.
package com._1c.ring.framework.definition;

import java.util.Optional;

/**
 * A command that the host runs by name.
 *
 * @param <T> the type of the command's result
 */
public interface ICommand<T> {

    /**
     * Runs the command.
     *
     * @return the result to print, if any
     * @throws CommandFailedException when the command fails
     */
    Optional<T> execute() throws CommandFailedException;

    /**
     * @return the command's description for the help
     */
    String getDescription();

    /**
     * @param name the parameter's name
     * @return the parameter's description for the help, or null for a name the command lacks
     */
    String getParameterDescription(String name);
}
