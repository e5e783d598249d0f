package com._1c.license.activator.ring;

import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The generate command. Its work, building a licence from a request and a response, is reached in
 * {@link ActivateLifecycle} through hidden call sites only, so the command fails with its error message.
 */
public final class GenerateLicenseCommand implements ICommand<String> {

    @Nonnull
    @Override
    public Optional<String> execute() throws CommandFailedException {
        throw new CommandFailedException(LicenseDefaultProps.getMessages().generate_exception());
    }

    @Override
    public final String getDescription() {
        return LicenseDefaultProps.getMessages().description_generate();
    }

    /**
     * Null for any name, since no parameter of this command is described.
     */
    @Override
    public final String getParameterDescription(String paramName) {
        return null;
    }
}
