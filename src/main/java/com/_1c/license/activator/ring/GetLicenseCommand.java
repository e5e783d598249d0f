/*
 * Implements a ring framework command that looks up stored licenses by name and either returns the
 * first one's encrypted activation key or writes that key to a file. execute resolves the storage
 * location, defaulting through LicensePath when no path parameter was given, and loads matching
 * licenses from LicenseStorage. It fails with CommandFailedException when loading throws, when
 * nothing matches, or when writing the file fails. Message texts and most helper calls go through
 * private static accessors. Each accessor links a CallSite through the bootstrap method on first
 * use, caches it in its own slot of the shared cells array, and reuses it on later calls.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.file.FileWriteException;
import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.storage.LicenseStorage;
import com._1c.ring.framework.context.IFrameworkLogger;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Command whose String result is either the activation key or the license-received message. The
 * three NamedParam fields carry its parameters; execute reads all three and writes back only path.
 */
public final class GetLicenseCommand implements ICommand<String> {

    /**
     * Passed to the ActivateLifecycle built in execute, together with System.in and System.out.
     */
    @Inject
    private IFrameworkLogger logger;

    @Nonnull
    @Override
    public Optional<String> execute() throws CommandFailedException {
        // Default return value. It is replaced by the key only when no output file is requested,
        // so with an output file the caller gets this message rather than the key.
        String result = licenseReceivedMessages().license_received();
        // Only consumed by writeLicense, on the output-file branch.
        ActivateLifecycle lifecycle = new ActivateLifecycle(logger, System.in, System.out);

        List<String> licences;
        try {
            // The default LicensePath location is stored back into the field, so a reused instance
            // keeps that location on later calls.
            if (path == null) {
                path = new LicensePath().getPath();
            }
            LicenseStorage licensesLoader = new LicenseStorage(path);
            // Only licenses matching the required name parameter are loaded; the list may hold
            // several entries or none.
            licences = licensesLoader.getEncryptedLicensesByName(name);
        }
        catch (Exception e) {
            // Any failure while resolving the path, opening storage or reading licenses, including
            // runtime exceptions, becomes one CommandFailedException carrying the general error
            // message and the original cause.
            throw new CommandFailedException(exceptionMessages().get_exception(), e);
        }

        if (licences.isEmpty()) {
            // The message is built inside out. appendThird gets a new StringBuilder and the
            // general error text. Its builder goes to appendSecond with the value from
            // LoggingUncaughtExceptionHandler$PutLicenseCommand.C. That result goes to appendFirst
            // with the not-found text, and buildMessage turns the final builder into a String. No
            // cause is attached.
            throw new CommandFailedException(buildMessage(appendFirst(appendSecond(appendThird(new StringBuilder(), exceptionMessagesForList().get_exception()), LoggingUncaughtExceptionHandler$PutLicenseCommand.C("")), licenseNotFoundMessages().license_not_found())));
        }
        try {
            // When several licenses share the name, only the first in the list returned by storage
            // is used.
            String activationKey = licences.get(0);
            // With an output file, the key is written there and result keeps the received message;
            // without one, the key itself becomes the result.
            if (output != null) {
                writeLicense(lifecycle, output, activationKey);
            }
            else {
                result = activationKey;
            }
        }
        catch (FileWriteException e) {
            // A FileWriteException from writing the key is wrapped with the write-failure message
            // and the original cause.
            throw new CommandFailedException(writeFailureMessages().get_exception(), e);
        }

        // Wrapped through the call site linked in slot 11.
        return toOptional(result);
    }

    /**
     * Optional storage location; when absent, execute fills it from LicensePath.
     */
    @NamedParam(name = "path")
    private File path;
    /**
     * Required license name used to filter the stored licenses.
     */
    @NamedParam(name = "name", required = true)
    private String name;
    /**
     * Optional target file; whether it is set decides if the key is written or returned.
     */
    @NamedParam(name = "license")
    private File output;

    @Override
    public final String getDescription() {
        // Text comes from the messages list linked in slot 12.
        return descriptionMessages().description_get();
    }

    @Override
    public final String getParameterDescription(String paramName) {
        // -1 means no parameter matched and leads to the null return at the end.
        int index = -1;
        // The first switch narrows by the int from hashCodeOf, then confirms with a matches call.
        // A different name that yields the same int still has to pass that comparison before an
        // index is set.
        switch (hashCodeOf(paramName)) {
        case 3373707:
            if (matchesName(paramName, ActivateLifecycle$ListLicenseCommand.q(""))) {
                index = 0;
            }
            break;
        case 3433509:
            if (matchesPath(paramName, ActivateLifecycle$ListLicenseCommand.q(""))) {
                // The index numbers follow the second switch, not the order of these cases: this
                // branch leads to the path text.
                index = 2;
            }
            break;
        case 166757441:
            if (matchesLicense(paramName, ActivateLifecycle$ListLicenseCommand.q(""))) {
                index = 1;
            }
            break;
        }
        // Index 0 gives the license-name text, 1 the license-file text, 2 the path text; an
        // unmatched parameter name returns null.
        switch (index) {
        case 0:
            return licenseNameMessages().license_name();
        case 1:
            return fileLicenseMessages().file_license();
        case 2:
            return pathMessages().path();
        }
        return null;
    }

    /**
     * Twenty lazily filled slots: slot 1 holds the bootstrap handle and slots 0 and 2 to 19 each
     * belong to one accessor below. Each slot is set at most once, through compareAndSet.
     */
    private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(20);

    /**
     * Immutable holder for either a linked value or the LinkageError raised while linking it. A
     * failed link is therefore remembered and rethrown on every later use rather than retried.
     */
    private static final class CallSiteLinkage {

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Races are settled by compareAndSet: only the first holder stored in a slot survives.
         * Every caller, including one whose store lost, gets that stored holder back, so all
         * threads see the same CallSite or the same error.
         */
        private static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        private Object get() {
            if (error != null) {
                // Rethrows the cached instance itself, so each later call sees the same error
                // object.
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with lookup, name, type and the extra argument. It then
         * checks that the result is a CallSite whose target type equals args[2], the requested
         * MethodType. Errors pass through unchanged; any other Throwable is wrapped in
         * BootstrapMethodError, which the accessors catch as a LinkageError and cache.
         */
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || !bootstrap.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IncompatibleClassChangeError is the fallback, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError according to the exception type.
         */
        private static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the underlying cause when there is one, else the reflective exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable without wrapping; the unchecked cast to T lets checked exceptions
         * escape undeclared. It never returns. The RuntimeException return type only lets callers
         * write throw pass(t), so the compiler treats that branch as ended.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Decodes the packed owner/name/descriptor of a call site and binds it to the resolved method.
    private static Object bootstrap(Object lookup, Object name, Object type, Object args) {
        // state becomes 2 at the start of the first pass, so the continue in the catch ends the
        // loop instead of retrying. Any failure in decoding, class loading or lookup therefore
        // ends in the BootstrapMethodError after the loop.
        int state = 0;
        while (state == 0) {
            MethodHandle methodHandle;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] key = new int[4];
                char[] array;
                // name may arrive as a char[] or as a String; a failed cast falls back to the
                // String's chars.
                try {
                    array = (char[]) name;
                }
                catch (Exception error) {
                    array = ((String) name).toCharArray();
                }
                // The first eight chars of name are packed pairwise into four 32-bit key words,
                // with the odd-index char in the high half. Example: array[0] = 0x0001 and
                // array[1] = 0x0002 give key[0] = 0x00020001. name must hold at least eight chars.
                key[0] = array[1] << 16 | array[0];
                key[1] = array[3] << 16 | array[2];
                key[2] = array[5] << 16 | array[4];
                key[3] = array[7] << 16 | array[6];
                char[] data;
                // args gets the same char[]-or-String handling, and its chars are then overwritten
                // in place.
                try {
                    data = (char[]) args;
                }
                catch (Exception error) {
                    data = ((String) args).toCharArray();
                }
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // At the start of every eight-char block, the four mixing words advance
                    // another 48 rounds. Each round adds shifted copies of the partner word plus
                    // key[round % 4] + round. The words carry over between blocks, so each block's
                    // output depends on all earlier rounds.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of a block XOR with the high 16 bits of mix0, 2 and 6 with
                    // the high 16 bits of mix2. Odd positions XOR with mix1 or mix3, whose upper
                    // half the char cast drops.
                    switch (index % 8) {
                    case 0:
                        data[index] = (char) (mix0 >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (mix1 ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (mix2 >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (mix3 ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (mix0 >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (mix1 ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (mix2 >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (mix3 ^ data[index]);
                        break;
                    }
                }
                // Layout after decoding: data[1] is the owner class name length, and the name
                // starts at index 2. The method name length sits at data[data[1] + 2], the method
                // name starts at data[1] + 3, and the rest is the method descriptor. Example: with
                // data[1] = 5 the owner is chars 2 to 6, the name length is at 7 and the name
                // starts at 8.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // One marker value in data[0] selects findStatic; any other value selects
                // findVirtual, whose handle takes the receiver as its first parameter.
                switch (data[0]) {
                case '\u00b8':
                    // The descriptor's types are resolved with this class's loader.
                    found = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), GetLicenseCommand.class.getClassLoader()));
                    break;
                default:
                    found = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), GetLicenseCommand.class.getClassLoader()));
                    break;
                }
                // asType adapts the found handle to the type requested by the accessor, for
                // example Object parameters. An incompatible type throws and ends in
                // BootstrapMethodError.
                methodHandle = found.asType((MethodType) type);
            }
            catch (Exception error) {
                continue;
            }
            // The target stays fixed for as long as the slot caches this call site.
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }

    private static LicenseDefaultProps.IMessagesList licenseReceivedMessages() {
        // Slot 0. On first use the call site is linked through the bootstrap handle from slot 1
        // and cached, whether linking succeeded or threw a LinkageError. Every later call reuses
        // the cached slot.
        CallSiteLinkage callSite = cells.get(0);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(0, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", noArgSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type: no parameters returning IMessagesList, which site
            // already checked against noArgSignature.
            return (LicenseDefaultProps.IMessagesList) ((CallSite) callSite.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            // Any Throwable from the cached error or from the target is rethrown unwrapped through
            // pass.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 1 holds the handle to a static method of this class with bootstrapSignature's type.
     * Reflective failures are turned into LinkageErrors by failure and cached, so every accessor
     * that needs the handle then fails the same way.
     */
    private static MethodHandle methodHandle() {
        CallSiteLinkage callSite = cells.get(1);
        if (callSite == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(GetLicenseCommand.class, "", bootstrapSignature());
                callSite = CallSiteLinkage.keep(1, method, null);
            }
            catch (ReflectiveOperationException error) {
            	callSite = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    /**
     * Four Object parameters and an Object result, the same shape as bootstrap.
     */
    private static MethodType bootstrapSignature() {
        Class<?>[] types = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Shared by every message accessor; site rejects a call site whose target type differs from
     * it.
     */
    private static MethodType noArgSignature() {
        Class<?>[] types = {};
        return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, types);
    }

    /**
     * Slot 2, same link-and-cache pattern as slot 0; supplies the general error message used by
     * both exception paths.
     */
    private static LicenseDefaultProps.IMessagesList exceptionMessages() {
        CallSiteLinkage callSite = cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(2, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", noArgSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) callSite.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 3, one Object in and a String out; last step of building the not-found message.
     */
    private static String buildMessage(Object arg1) {
        CallSiteLinkage callSite = cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(3, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", objectToStringSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * One Object parameter returning String, matching buildMessage's invokeExact.
     */
    private static MethodType objectToStringSignature() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Slot 4; receives the builder returned by appendSecond together with the not-found text.
     */
    private static StringBuilder appendFirst(Object arg1, Object arg2) {
        CallSiteLinkage callSite = cells.get(4);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(4, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", objectPairToBuilderSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) callSite.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Two Object parameters returning StringBuilder, shared by all three append steps.
     */
    private static MethodType objectPairToBuilderSignature() {
        Class<?>[] types = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Slot 5; middle step, receiving appendThird's builder.
     */
    private static StringBuilder appendSecond(Object arg1, Object arg2) {
        CallSiteLinkage callSite = cells.get(5);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(5, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", objectPairToBuilderSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) callSite.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 6; first step, receiving the new StringBuilder.
     */
    private static StringBuilder appendThird(Object arg1, Object arg2) {
        CallSiteLinkage callSite = cells.get(6);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(6, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", objectPairToBuilderSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) callSite.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 7; supplies the error text placed first in the not-found message.
     */
    private static LicenseDefaultProps.IMessagesList exceptionMessagesForList() {
        CallSiteLinkage callSite = cells.get(7);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(7, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", noArgSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) callSite.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 8; supplies the not-found text appended last.
     */
    private static LicenseDefaultProps.IMessagesList licenseNotFoundMessages() {
        CallSiteLinkage callSite = cells.get(8);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(8, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", noArgSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) callSite.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 9, with a void target taking three Objects: lifecycle, output file and key. Calling
     * invokeExact without using a result matches the void type.
     */
    private static void writeLicense(Object arg1, Object arg2, Object arg3) {
        CallSiteLinkage callSite = cells.get(9);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(9, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", objectTripleToVoidSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(arg1, arg2, arg3);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Three Object parameters and a void result, matching writeLicense's call.
     */
    private static MethodType objectTripleToVoidSignature() {
        Class<?>[] types = {Object.class, Object.class, Object.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 10; supplies the message used when writing the key fails.
     */
    private static LicenseDefaultProps.IMessagesList writeFailureMessages() {
        CallSiteLinkage callSite = cells.get(10);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(10, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", noArgSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) callSite.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 11; takes one Object and returns a raw Optional, which execute returns directly.
     */
    private static Optional toOptional(Object arg1) {
        CallSiteLinkage callSite = cells.get(11);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(11, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "", objectToOptionalSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (Optional) ((CallSite) callSite.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType objectToOptionalSignature() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(Optional.class, types);
    }

    /**
     * Slot 12; supplies the command description.
     */
    private static LicenseDefaultProps.IMessagesList descriptionMessages() {
        CallSiteLinkage callSite = cells.get(12);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(12, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", noArgSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) callSite.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 13; its int result drives the first switch in getParameterDescription.
     */
    private static int hashCodeOf(Object arg1) {
        CallSiteLinkage callSite = cells.get(13);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(13, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "", objectToIntSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSite.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * One Object parameter returning int.
     */
    private static MethodType objectToIntSignature() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Slot 14; boolean check confirming the branch that sets index 0.
     */
    private static boolean matchesName(Object arg1, Object arg2) {
        CallSiteLinkage callSite = cells.get(14);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(14, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "", objectPairToBooleanSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSite.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Two Object parameters returning boolean, shared by the three matches accessors.
     */
    private static MethodType objectPairToBooleanSignature() {
        Class<?>[] types = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, types);
    }

    /**
     * Slot 15; confirms the branch that sets index 2.
     */
    private static boolean matchesPath(Object arg1, Object arg2) {
        CallSiteLinkage callSite = cells.get(15);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(15, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", objectPairToBooleanSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSite.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 16; confirms the branch that sets index 1.
     */
    private static boolean matchesLicense(Object arg1, Object arg2) {
        CallSiteLinkage callSite = cells.get(16);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(16, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", objectPairToBooleanSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSite.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 17; supplies the text returned for index 0.
     */
    private static LicenseDefaultProps.IMessagesList licenseNameMessages() {
        CallSiteLinkage callSite = cells.get(17);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(17, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", noArgSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) callSite.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 18; supplies the text returned for index 1.
     */
    private static LicenseDefaultProps.IMessagesList fileLicenseMessages() {
        CallSiteLinkage callSite = cells.get(18);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(18, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", noArgSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) callSite.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 19, the last slot of cells; supplies the text returned for index 2.
     */
    private static LicenseDefaultProps.IMessagesList pathMessages() {
        CallSiteLinkage callSite = cells.get(19);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(19, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", noArgSignature(), ""), null);
            }
            catch (LinkageError error) {
            	callSite = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) callSite.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
