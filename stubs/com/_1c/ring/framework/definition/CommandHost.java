// Stand-in for the command-line host that loads this module: it does the host's part of a run and no more.
package com._1c.ring.framework.definition;

import com._1c.license.activator.ring.LicenseActivatorModule;
import com._1c.ring.framework.context.IFrameworkLogger;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Runs one command of the module: {@code <command> [--<parameter> [<value>]]...}.
 */
public final class CommandHost {

    private static final IFrameworkLogger LOGGER = new IFrameworkLogger() {
    };

    private CommandHost() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        AbstractRingModule module = new LicenseActivatorModule();
        module.configure();
        if (args.length == 0) {
            System.out.println(module.getShortDescription());
            System.out.println("Usage: <command> [--<parameter> [<value>]]...");
            return;
        }
        Class<? extends ICommand<?>> type = module.getCommands().stream()
            .filter(entry -> entry.getKey().equals(args[0]))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElse(null);
        if (type == null) {
            refuse("No command named \"" + args[0] + "\".");
        }
        ICommand<?> command = type.getDeclaredConstructor().newInstance();
        Map<String, Field> params = new LinkedHashMap<>();
        for (Field field : type.getDeclaredFields()) {
            field.setAccessible(true);
            NamedParam param = field.getAnnotation(NamedParam.class);
            if (param != null) {
                params.put(param.name(), field);
            }
            if (field.isAnnotationPresent(Inject.class) && field.getType() == IFrameworkLogger.class) {
                field.set(command, LOGGER);
            }
        }
        Set<String> given = new HashSet<>();
        for (int i = 1; i < args.length; i++) {
            String name = args[i].startsWith("--") ? args[i].substring(2) : null;
            Field field = params.get(name);
            if (field == null) {
                refuse("No parameter named \"" + args[i] + "\".");
            }
            if (field.getType() == boolean.class) {
                field.setBoolean(command, true);
            } else if (++i == args.length) {
                refuse("No value for parameter \"" + name + "\".");
            } else {
                field.set(command, field.getType() == File.class ? new File(args[i]) : args[i]);
            }
            given.add(name);
        }
        for (Map.Entry<String, Field> param : params.entrySet()) {
            if (param.getValue().getAnnotation(NamedParam.class).required() && !given.contains(param.getKey())) {
                refuse("Missing required parameter \"" + param.getKey() + "\".");
            }
        }
        try {
            command.execute().ifPresent(System.out::println);
        } catch (CommandFailedException e) {
            System.err.println(e.getMessage());
            if (e.getCause() != null) {
                System.err.println(e.getCause().getMessage());
            }
            System.exit(e.getCode());
        }
    }

    private static void refuse(String message) {
        System.err.println(message);
        System.exit(2);
    }
}
