/*
 * Implements a framework command that reads a license request from a file or from standard input,
 * turns it into a response through an ActivateLifecycle helper, and then either returns the
 * response as the command result or writes it to a file and returns a success message. Most helper
 * calls and message lookups go through private static methods. On first use, each one links a call
 * site through this class's bootstrap method and stores it in its own cell of a shared atomic
 * array, so later calls reuse it. A linking failure is stored in the same cell and rethrown on
 * every later use of that cell.
 */
package com._1c.license.activator.ring;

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
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public final class AcquireLicenseCommand implements ICommand<String> {
    /**
     * Filled by the framework from the "request" parameter. When it is null, execute reads the
     * request from standard input instead.
     */
    @NamedParam(name = "request")
    private File inputRequest;
    /**
     * Filled from the "response" parameter. When it is null, the response text itself becomes the
     * command result instead of being written to a file.
     */
    @NamedParam(name = "response")
    private File outputResponse;
    /**
     * Injected logger, handed to the lifecycle object built in execute.
     */
    @Inject
    private IFrameworkLogger logger;

    /**
     * Runs the whole acquisition: inputRequest picks the input source, the request is processed,
     * and outputResponse picks the output. Any Exception from these steps is wrapped in
     * CommandFailedException with the acquire-failure message. Errors, including LinkageErrors
     * rethrown by the call-site helpers, are not Exceptions, so they escape this handler
     * unchanged.
     */
    @Nonnull
    public Optional<String> execute() throws CommandFailedException {
        String result;
        // The lifecycle always gets the process's standard streams, even when both request and
        // response are files.
        ActivateLifecycle lc = new ActivateLifecycle(this.logger, System.in, System.out);
        try {
            // The waiting message is fetched before the standard-input read is invoked, and it is
            // passed to that read.
            String requestString = this.inputRequest == null ? readRequestFromSystemIn(lc, systemInMessages().waiting_system_in()) : readRequestFile(lc, this.inputRequest);
            String responseString = processRequest(lc, requestString);
            if (this.outputResponse == null) {
                result = responseString;
            } else {
                // The file is written before the success message is chosen. If the write throws,
                // the catch below replaces the whole result with a failure.
                writeResponseFile(lc, this.outputResponse, responseString);
                result = successMessages().response_ok();
            }
        } catch (Exception e) {
            throw new CommandFailedException(exceptionMessages().acquire_exception(), e);
        }
        // Both branches end here, so the Optional comes from the same linked target whether the
        // result is response text or a success message.
        return wrapResult(result);
    }

    /**
     * The help text is built by passing the acquire description and a second argument to the
     * use_system_in message. Each of the three message lists comes from its own cached call site.
     */
    public final String getDescription() {
        return useSystemInMessages().use_system_in(acquireMessages().description_acquire(),
                ActivateLifecycle$ListLicenseCommand.q(""));
    }

    /**
     * Maps a parameter name to its help text in two steps. The first switch settles an index: the
     * int from parameterKeyHash picks a candidate case, and the matching helper must also accept
     * the name. The second switch turns that index into a message.
     */
    public final String getParameterDescription(String name) {
        int i = -1;
        // A matching key alone is not enough. If the confirming call returns false, the index
        // stays -1 and the lookup ends with null.
        switch (parameterKeyHash(name)) {
            case -340323263:
                if (matchesResponseName(name, LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""))) {
                    // Index 1 selects the response-file description.
                    i = 1;
                    break;
                }
                break;
            case 1095692943:
                if (matchesRequestName(name, LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""))) {
                    // Index 0 selects the request-file description.
                    i = 0;
                    break;
                }
                break;
        }
        switch (i) {
            case 0:
                // The request description nests the file_request text inside a message about
                // standard input, matching execute's fallback when no request file is given.
                return systemInRequestMessages().maybe_system_in_request_file(fileRequestMessages().file_request());
            case 1:
                return fileResponseMessages().file_response();
            default:
                // Any name not settled above, null included, gets no description.
                return null;
        }
    }

    /*
     * Bootstrap for the call sites of this class. The encoded description is deciphered with a keystream
     * derived from the key and laid out as: opcode, class name length, class name, method name length,
     * method name, method descriptor.
     */
    private static Object decodeCallSite(Object lookup, Object key, Object type, Object encoded) {
        // Receives the lookup, the key, the call type expected at the site and the encoded
        // description. It returns a ConstantCallSite, so a linked site's target never changes
        // afterwards.
        MethodHandle handle;
        try {
            // All four state words start at zero and are stirred only by the key, so the same key
            // always yields the same keystream.
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            int[] keyWords = new int[4];
            // Only the first eight key characters are read, two per int with the lower index in
            // the low half. For example, chars 0x0041 and 0x0042 give keyWords[0] = 0x00420041. A
            // shorter key throws an index exception, which the catch below reports.
            char[] keyChars = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            keyWords[0] = keyChars[1] << 16 | keyChars[0];
            keyWords[1] = keyChars[3] << 16 | keyChars[2];
            keyWords[2] = keyChars[5] << 16 | keyChars[4];
            keyWords[3] = keyChars[7] << 16 | keyChars[6];
            // A char[] argument is decoded in place, so the caller's array is overwritten. A
            // String is first copied by toCharArray.
            char[] chars = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // the keystream is refreshed every eight characters
                if (index % 8 == 0) {
                    // There are 48 rounds, so each key word is used twelve times, offset by the
                    // round number. The int arithmetic wraps silently, and >> is a sign-extending
                    // shift. The state is not reset between refreshes, so every later block
                    // depends on all earlier rounds.
                    for (int round = 0; round <= 47; round++) {
                        stateB += stateA + (stateA << 6 ^ stateA >> 8) + (keyWords[round % 4] + round);
                        stateA += stateB + (stateB << 6 ^ stateB >> 8) + (keyWords[round % 4] + round);
                        stateD += stateC + (stateC << 6 ^ stateC >> 8) + (keyWords[round % 4] + round);
                        stateC += stateD + (stateD << 6 ^ stateD >> 8) + (keyWords[round % 4] + round);
                    }
                }
                // Positions cycle through the four state words. A and C supply their high 16 bits,
                // and B and D supply their low 16 bits through the char cast. For example, index 5
                // gives 5 % 4 = 1, so it uses stateB.
                switch (index % 4) {
                    case 0:
                        chars[index] = (char) (stateA >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (stateB ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (stateC >> 16 ^ chars[index]);
                        break;
                    default:
                        chars[index] = (char) (stateD ^ chars[index]);
                        break;
                }
            }
            // chars[1] is the class-name length, and the name starts at index 2. For example, if
            // chars[1] = 3, the class name is chars[2..4], chars[5] holds the method-name length
            // and the method name starts at 6.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            String methodName = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
            // The descriptor starts after the opcode char, the two length chars and both names,
            // which is why 3 is added to the two lengths.
            int descriptorStart = chars[1] + chars[chars[1] + 2] + 3;
            // The descriptor runs to the end of the array and is resolved with this class's
            // loader.
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart),
                    AcquireLicenseCommand.class.getClassLoader());
            MethodHandle resolved;
            // 0xB8 is the invokestatic opcode; everything else is resolved as a virtual method
            if (chars[0] == '\u00b8') {
                resolved = ((MethodHandles.Lookup) lookup).findStatic(owner, methodName, methodType);
            } else {
                resolved = ((MethodHandles.Lookup) lookup).findVirtual(owner, methodName, methodType);
            }
            // asType adapts the found handle to the site's declared type, for example Object
            // parameters. An impossible adaptation throws and ends in the catch below.
            handle = resolved.asType((MethodType) type);
        } catch (Exception e) {
            // Every failure (parsing, class loading, lookup or adaptation) is reported as the same
            // BootstrapMethodError, without a cause.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(handle);
    }

    /**
     * Uses cell 0. The first call links the site through bootstrapHandle and stores it with keep;
     * a thread that loses the race receives the winner's entry. A LinkageError raised while
     * linking is stored, so every later call rethrows it without retrying. Throwables from the
     * target itself pass through pass unchanged.
     */
    private static String readRequestFromSystemIn(Object lifecycle, Object message) {
        Linkage linked = Linkage.cache.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here (String result, two Object arguments) to
            // equal the target type exactly. Linkage.site has already checked this against
            // stringCallType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(lifecycle, message);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to this class's static bootstrap, found with bootstrapMethodType. A
     * ReflectiveOperationException is turned into a LinkageError by failure, so it is stored and
     * rethrown like the other cells, and every site that needs the bootstrap then fails too.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cache.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AcquireLicenseCommand.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The four Object parameters match decodeCallSite: lookup, key, call type and encoded
     * description.
     */
    private static MethodType bootstrapMethodType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    /**
     * This shape, two Objects returning String, is shared by cells 0, 3 and 4.
     */
    private static MethodType stringCallType() {
        return MethodType.methodType(String.class, Object.class, Object.class);
    }

    /**
     * Uses cell 2, and supplies the list holding the waiting message for standard-input reads.
     */
    private static LicenseDefaultProps.IMessagesList systemInMessages() {
        Linkage linked = Linkage.cache.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // A zero-argument invokeExact with an IMessagesList cast, matching messagesCallType
            // exactly.
            return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * The message-list shape used by cells 2, 6, 7, 9, 10, 14, 15 and 16.
     */
    private static MethodType messagesCallType() {
        return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, new Class[0]);
    }

    /**
     * Uses cell 3, and is invoked with the lifecycle and the request file.
     */
    private static String readRequestFile(Object lifecycle, Object file) {
        Linkage linked = Linkage.cache.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(lifecycle, file);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses cell 4, and turns the request text into the response text.
     */
    private static String processRequest(Object lifecycle, Object request) {
        Linkage linked = Linkage.cache.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(lifecycle, request);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses cell 5. The invokeExact call below is a plain statement with no cast because the target
     * returns void.
     */
    private static void writeResponseFile(Object lifecycle, Object file, Object response) {
        Linkage linked = Linkage.cache.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(lifecycle, file, response);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Void.TYPE stands for a void return in a MethodType.
     */
    private static MethodType voidCallType() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class, Object.class);
    }

    /**
     * Uses cell 6, and supplies the response_ok message after a file is written.
     */
    private static LicenseDefaultProps.IMessagesList successMessages() {
        Linkage linked = Linkage.cache.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses cell 7, and supplies the failure message for CommandFailedException.
     */
    private static LicenseDefaultProps.IMessagesList exceptionMessages() {
        Linkage linked = Linkage.cache.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses cell 8. Its raw Optional cast must match optionalCallType for invokeExact.
     */
    private static Optional wrapResult(Object value) {
        Linkage linked = Linkage.cache.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", optionalCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (Optional) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType optionalCallType() {
        return MethodType.methodType(Optional.class, Object.class);
    }

    /**
     * Uses cell 9, and supplies the acquire description for getDescription.
     */
    private static LicenseDefaultProps.IMessagesList acquireMessages() {
        Linkage linked = Linkage.cache.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses cell 10, and supplies the message that wraps the description.
     */
    private static LicenseDefaultProps.IMessagesList useSystemInMessages() {
        Linkage linked = Linkage.cache.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses cell 11, and returns the int that getParameterDescription switches on.
     */
    private static int parameterKeyHash(Object key) {
        Linkage linked = Linkage.cache.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            // The (int) cast makes invokeExact see a primitive int return, which intCallType
            // requires.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType intCallType() {
        return MethodType.methodType(Integer.TYPE, Object.class);
    }

    /**
     * Uses cell 12, and confirms the response parameter name.
     */
    private static boolean matchesResponseName(Object name, Object expected) {
        Linkage linked = Linkage.cache.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(name, expected);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType booleanCallType() {
        return MethodType.methodType(Boolean.TYPE, Object.class, Object.class);
    }

    /**
     * Uses cell 13, and confirms the request parameter name.
     */
    private static boolean matchesRequestName(Object name, Object expected) {
        Linkage linked = Linkage.cache.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(name, expected);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses cell 14, and supplies the file_request text.
     */
    private static LicenseDefaultProps.IMessagesList fileRequestMessages() {
        Linkage linked = Linkage.cache.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses cell 15, and supplies the message that wraps the request description.
     */
    private static LicenseDefaultProps.IMessagesList systemInRequestMessages() {
        Linkage linked = Linkage.cache.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses cell 16, the last cell of the array.
     */
    private static LicenseDefaultProps.IMessagesList fileResponseMessages() {
        Linkage linked = Linkage.cache.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesCallType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily linked call sites, one cell per site; a failed link is remembered and rethrown on every use.
    private static final class Linkage {
        /**
         * There are 17 cells, indices 0 to 16, one per helper above. A new cached site needs this
         * size raised.
         */
        static final AtomicReferenceArray<Linkage> cache = new AtomicReferenceArray<>(17);
        /**
         * When non-null, this marks the entry as a failed link and value is ignored.
         */
        final LinkageError error;
        final Object value;

        Linkage(Object value2, LinkageError error2) {
            this.value = value2;
            this.error = error2;
        }

        /**
         * compareAndSet installs the entry only while the cell is still null, so the first writer
         * wins. The value read back may be another thread's entry, success or failure.
         */
        static Linkage keep(int i, Object value2, LinkageError error2) {
            cache.compareAndSet(i, null, new Linkage(value2, error2));
            return cache.get(i);
        }

        // Rethrows any throwable unchanged without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so even checked throwables leave unchanged. The
            // RuntimeException return type only lets callers write throw pass(t); the method never
            // returns.
            throw (T) t;
        }

        /**
         * On success this returns the stored call site or handle. On failure it rethrows the same
         * stored error object each time.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * args[2] is the expected MethodType, as every caller passes it third. The equality check
         * makes sure the later invokeExact matches. Errors from the bootstrap pass through as they
         * are, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (callSite instanceof CallSite) {
                    CallSite cast = (CallSite) callSite;
                    if (cast.getTarget().type().equals(args[2])) {
                        return callSite;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * for example, NoSuchMethodException becomes NoSuchMethodError with the same message, and
         * any other type falls back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when one exists, otherwise the exception
            // itself.
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }
    }
}
