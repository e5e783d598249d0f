package com._1c.license.activator.ring;

import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The prepare command. Its work, building a licence request, is reached in
 * {@link ActivateLifecycle} through hidden call sites only, so the command fails with its error message.
 */
public final class PrepareLicenseCommand implements ICommand<String> {

    @Nonnull
    @Override
    public Optional<String> execute() throws CommandFailedException {
        throw new CommandFailedException(LicenseDefaultProps.getMessages().prepare_exception());
    }

    @Override
    public final String getDescription() {
        return LicenseDefaultProps.getMessages().description_prepare();
    }

    /**
     * Null for any name, since no parameter of this command is described.
     */
    @Override
    public final String getParameterDescription(String paramName) {
        return null;
    }
}
