/*
 * Registers the license-handling commands with the ring framework and supplies the module's short
 * description from the shared localized messages. configure calls forSystem first, then adds ten
 * command classes. Each command class is paired with the value that
 * LoggingUncaughtExceptionHandler$PutLicenseCommand.C returns for an empty string.
 */
package com._1c.license.activator.ring;

import com._1c.ring.framework.definition.AbstractRingModule;

public class LicenseActivatorModule extends AbstractRingModule {

    public LicenseActivatorModule() {
    }

    @Override
    public String getShortDescription() {
        // The text comes from the single IMessagesList instance held by LicenseDefaultProps,
        // through the private messages helper.
        return messages().description_module();
    }

    @Override
    public void configure() {
        // forSystem is called before any addCommand call, so keep new registrations after it.
        forSystem();
        // Every registration below has this same shape, so a new command is added with one more
        // line of this form.
        addCommand(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), ActivateLicenseCommand.class);
        addCommand(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), ListLicenseCommand.class);
        addCommand(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), InfoLicenseCommand.class);
        addCommand(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), RemoveLicenseCommand.class);
        addCommand(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), PrepareLicenseCommand.class);
        addCommand(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), AcquireLicenseCommand.class);
        addCommand(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), GenerateLicenseCommand.class);
        addCommand(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), GetLicenseCommand.class);
        addCommand(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), PutLicenseCommand.class);
        addCommand(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), ValidateLicenseCommand.class);
    }

    /**
     * Shortcut to LicenseDefaultProps.getMessages, which returns the shared instance rather than a
     * new one.
     */
    private static LicenseDefaultProps.IMessagesList messages() { return LicenseDefaultProps.getMessages(); }

}
