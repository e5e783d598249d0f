// Stand-in for the host framework's module base: only the members this module calls and the host reads.
package com._1c.ring.framework.definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A module of commands that the host loads.
 */
public abstract class AbstractRingModule {

    private final List<Map.Entry<String, Class<? extends ICommand<?>>>> commands = new ArrayList<>();

    /**
     * @return the module's description for the help
     */
    public abstract String getShortDescription();

    /**
     * Registers the module's commands.
     */
    public abstract void configure();

    /**
     * Declares the module's commands system-wide; the stand-in host has that one scope only.
     */
    protected void forSystem() {
    }

    /**
     * Registers a command under a name.
     *
     * @param name the command's name
     * @param command the command's class
     */
    protected void addCommand(String name, Class<? extends ICommand<?>> command) {
        commands.add(Map.entry(name, command));
    }

    /**
     * @return the registered commands, in the order of registration
     */
    public List<Map.Entry<String, Class<? extends ICommand<?>>>> getCommands() {
        return Collections.unmodifiableList(commands);
    }
}
