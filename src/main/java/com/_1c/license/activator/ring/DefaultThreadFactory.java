/*
 * Creates daemon threads named from a fixed prefix, a dash and a per-factory counter, with the
 * priority, uncaught exception handler and optional context class loader given to the constructor.
 * newThread and generateThreadName do the thread setup and name building through small static
 * helpers. Each helper links a call site once, through bootstrapHandle and the bootstrap method
 * aS, and caches it in its own cell of Linkage.cells. If linking fails, the helper caches the
 * LinkageError instead. Later calls reuse the cached site or rethrow the cached error.
 */
package com._1c.license.activator.ring;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread factory whose threads get a {@link LoggingUncaughtExceptionHandler} unless another
 * handler is given.
 */
public final class DefaultThreadFactory implements ThreadFactory {

    /**
     * Backs the default handler built by the one- and two-argument constructors.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultThreadFactory.class);

    /**
     * Per-factory counter, so two factories number their threads independently; generateThreadName
     * passes it to nextNumber.
     */
    private final AtomicInteger count = new AtomicInteger();
    private final String namePrefix;
    private final ClassLoader contextClassLoader;
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private final int priority;

    public DefaultThreadFactory(String namePrefix) {
        // With a null loader, newThread skips the context class loader step, so the thread keeps
        // the loader it inherits from its creating thread.
        this(namePrefix, null);
    }

    public DefaultThreadFactory(String namePrefix, ClassLoader contextClassLoader) {
        // The default handler logs through this class's logger, and threads get NORM_PRIORITY.
        this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LOGGER), Thread.NORM_PRIORITY);
    }

    public DefaultThreadFactory(
        String namePrefix, ClassLoader contextClassLoader, String loggerName, int priority) {
        // The handler logs through the logger named loggerName rather than this class's logger.
        this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(loggerName)),
            priority);
    }

    public DefaultThreadFactory(String namePrefix, ClassLoader contextClassLoader,
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler, int priority) {
        // No argument is checked; a null handler or prefix is passed on to the helpers as given.
        this.namePrefix = namePrefix;
        this.contextClassLoader = contextClassLoader;
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The name is built before the thread exists, so each call draws exactly one number from
        // count.
        Thread thread = new Thread(runnable, generateThreadName());
        // Every thread gets true here; there is no constructor option to change it.
        setDaemon(thread, true);
        if (contextClassLoader != null) {
            setContextClassLoader(thread, contextClassLoader);
        }
        setUncaughtExceptionHandler(thread, uncaughtExceptionHandler);
        setPriority(thread, priority);
        return thread;
    }

    private String generateThreadName() {
        // Order matters: the prefix goes into a fresh builder, then '-', then the number read from
        // count, and only then is the builder turned into text.
        return toText(
            appendNumber(
                appendChar(
                    appendPrefix(new StringBuilder(), namePrefix),
                    '-'),
                nextNumber(count)));
    }

// Bootstrap method for the dynamic call sites; bootstrapHandle() finds it by name.
static private Object aS(Object lookup, Object encodedKey, Object callType, Object encodedTarget) {
	// state becomes 2 at the top of the try, so a caught exception ends the loop after one attempt
	// and control falls through to BootstrapMethodError.
	int state = 0;
	while (state == 0) {
		try {
			state = 2;

			int mixA = 0;
			int mixB = 0;
			int mixC = 0;
			int mixD = 0;
			int[] key = new int[4];
			int keyAttempt = 0;
			char[] keyChars;
			// The key may arrive as char[] or String. The first pass tries the cast, and a
			// ClassCastException sends the loop round again with keyAttempt set, which takes the
			// String branch.
			while (true) {
				if (keyAttempt != 0) {
					keyChars = ((String) encodedKey).toCharArray();
					break;
				}
				try {
					keyAttempt = 2;
					keyChars = (char[]) encodedKey;
				} catch (Exception castError) {
					continue;
				}

				break;
			}

			// Packs eight chars into four 32-bit words with the odd char high; chars 0x0001 and
			// 0x0002 give 0x00020001. Fewer than eight chars throws and ends in
			// BootstrapMethodError.
			key[0] = keyChars[1] << 16 | keyChars[0];
			key[1] = keyChars[3] << 16 | keyChars[2];
			key[2] = keyChars[5] << 16 | keyChars[4];
			key[3] = keyChars[7] << 16 | keyChars[6];
			int dataAttempt = 0;
			char[] data;
			// Same char[]-or-String fallback as for the key, but the encoded data is converted
			// from encodedTarget.
			while (true) {
				if (dataAttempt != 0) {
					data = ((String) encodedTarget).toCharArray();
					break;
				}
				try {
					dataAttempt += 2;
					data = (char[]) encodedTarget;
				} catch (Exception castError) {
					continue;
				}

				break;
			}

			// Decode the target descriptor in place, refreshing the key stream every 8 chars
			int length = data.length;
			// mixA to mixD persist across blocks, so each 8-char block uses a key stream that
			// depends on every earlier refresh.
			for (int index = 0; index < length; ++index) {
				if (index % 8 == 0) {
					// Runs 48 rounds per refresh; round r mixes in key word r % 4 plus r.
					for (int round = 0; round <= 47; ++round) {
						mixB += (mixA << 6 ^ mixA >> 8) + mixA + (key[round % 4] + round);
						mixA += (mixB << 6 ^ mixB >> 8) + mixB + (key[round % 4] + round);
						mixD += (mixC << 6 ^ mixC >> 8) + mixC + (key[round % 4] + round);
						mixC += (mixD << 6 ^ mixD >> 8) + mixD + (key[round % 4] + round);
					}

				}

				// Positions 0 and 4 use the high half of mixA, 1 and 5 mixB, 2 and 6 the high half
				// of mixC, 3 and 7 mixD. The char cast keeps the low 16 bits of each XOR.
				switch (index % 8) {
				case 0:
					data[index] = (char) (mixA >> 16 ^ data[index]);
					break;
				case 1:
					data[index] = (char) (mixB ^ data[index]);
					break;
				case 2:
					data[index] = (char) (mixC >> 16 ^ data[index]);
					break;
				case 3:
					data[index] = (char) (mixD ^ data[index]);
					break;
				case 4:
					data[index] = (char) (mixA >> 16 ^ data[index]);
					break;
				case 5:
					data[index] = (char) (mixB ^ data[index]);
					break;
				case 6:
					data[index] = (char) (mixC >> 16 ^ data[index]);
					break;
				case 7:
					data[index] = (char) (mixD ^ data[index]);
				}
			}

			// data: kind, owner length, owner, name length, name, descriptor
			Class owner = Class.forName(new String(data, 2, data[1]));
			// Kind 184 selects findStatic; any other kind selects findVirtual with the same
			// layout.
			switch (data[0]) {
			case 184:
				// asType adapts the handle to the helper's call type, which Linkage.site then
				// checks exactly.
				return new ConstantCallSite(
						((MethodHandles.Lookup) lookup).findStatic(owner,
								new String(data, data[1] + 3, data[data[1] + 2]),
								MethodType.fromMethodDescriptorString(
										new String(data, data[1] + data[data[1] + 2] + 3,
												data.length - (data[1] + data[data[1] + 2] + 3)),
										DefaultThreadFactory.class.getClassLoader()))
								.asType((MethodType) callType));
			default:
				return new ConstantCallSite(
						((MethodHandles.Lookup) lookup).findVirtual(owner,
								new String(data, data[1] + 3, data[data[1] + 2]),
								MethodType.fromMethodDescriptorString(
										new String(data, data[1] + data[data[1] + 2] + 3,
												data.length - (data[1] + data[data[1] + 2] + 3)),
										DefaultThreadFactory.class.getClassLoader()))
								.asType((MethodType) callType));
			}
		} catch (Exception exception) {
			// Because state is already 2, this continue exits the loop instead of retrying.
			continue;
		}
	}

	throw new BootstrapMethodError();
}

/**
 * Holds one linking outcome: a value, or the LinkageError to rethrow on every use.
 */
static private final class Linkage {
	/**
	 * Ten cells, one per helper: 0 setDaemon, 1 bootstrapHandle, 2 setContextClassLoader, 3
	 * setUncaughtExceptionHandler, 4 setPriority, 5 toText, 6 appendNumber, 7 appendChar, 8
	 * appendPrefix, 9 nextNumber.
	 */
	static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);

	final Object value;
	final LinkageError error;

	Linkage(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	static Linkage keep(int cell, Object value, LinkageError error) {
		// Only the first stored outcome sticks. A thread that loses the race returns the winner's
		// entry, so all callers share one site or one error.
		cells.compareAndSet(cell, null, new Linkage(value, error));
		return cells.get(cell);
	}

	Object get() {
		// A failed link is never retried; each later call rethrows the same error.
		if (error != null) {
			throw error;
		}
		return value;
	}

	static Object site(MethodHandle bootstrap, Object... args) {
		try {
			// args are lookup, name, call type, encoded target; args[2] is the type the result
			// must match.
			Object result = bootstrap.invokeWithArguments(args);
			if (!(result instanceof CallSite)) {
				throw new ClassCastException();
			}
			// The target type must equal the call type exactly, since callers use invokeExact.
			if (!((CallSite) result).getTarget().type().equals(args[2])) {
				throw new WrongMethodTypeException();
			}
			return result;
		} catch (Error ex) {
			// Errors pass through unchanged; any other throwable is wrapped in
			// BootstrapMethodError.
			throw ex;
		} catch (Throwable ex) {
			throw new BootstrapMethodError(ex);
		}
	}

	static Object constant(MethodHandle bootstrap, Object... args) {
		try {
			// Requires a bootstrap whose first parameter is Lookup and which takes at least two
			// parameters. The result is then passed through an identity handle of the class in
			// args[2].
			if (bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			}
			return MethodHandles.identity((Class<?>) args[2])
					.invoke(bootstrap.invokeWithArguments(args));
		} catch (Error ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new BootstrapMethodError(ex);
		}
	}

	static LinkageError failure(ReflectiveOperationException cause) {
		// A LinkageError cause is returned as is. Otherwise the last matching check below picks
		// the subtype, defaulting to IncompatibleClassChangeError.
		if (cause.getCause() instanceof LinkageError) {
			return (LinkageError) cause.getCause();
		}
		LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
		if (cause instanceof IllegalAccessException) {
			error = new IllegalAccessError(cause.getMessage());
		}
		if (cause instanceof NoSuchMethodException) {
			error = new NoSuchMethodError(cause.getMessage());
		}
		if (cause instanceof NoSuchFieldException) {
			error = new NoSuchFieldError(cause.getMessage());
		}
		// The cause is the inner cause when present, else the reflective exception itself.
		error.initCause(cause.getCause() == null ? cause : cause.getCause());
		return error;
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
		// The unchecked cast lets any throwable, checked or not, leave a method that declares
		// none. The return type lets callers write throw pass(...).
		throw (T) error;
	}
}

private static void setDaemon(Object target, boolean argument) {
	// Lazy link: the first call fills cell 0, and later calls read it without relinking.
	Linkage linked = Linkage.cells.get(0);
	if (linked == null) {
		try {
			linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanToVoid(), ""),
					null);
		} catch (LinkageError error) {
			linked = Linkage.keep(0, null, error);
		}
	}
	try {
		((CallSite) linked.get()).getTarget().invokeExact(target, argument);
	} catch (Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static MethodHandle bootstrapHandle() {
	Linkage linked = Linkage.cells.get(1);
	if (linked == null) {
		try {
			// Looked up with the four-Object signature from bootstrapType and cached in cell 1.
			// Lookup failures are turned into LinkageErrors by Linkage.failure.
			linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DefaultThreadFactory.class, "", DefaultThreadFactory.bootstrapType()), null);
		} catch (ReflectiveOperationException error) {
			linked = Linkage.keep(1, null, Linkage.failure(error));
		} catch (LinkageError error) {
			linked = Linkage.keep(1, null, error);
		}
	}
	return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
	// Mirrors aS: four Object parameters and an Object result.
	Class<?>[] args = new Class[]{Object.class, Object.class, Object.class, Object.class};
	return MethodType.methodType(Object.class, args);
}

private static MethodType objectBooleanToVoid() {
	// Call type for setDaemon: (Object, boolean) returning void.
	Class<?>[] args = new Class[]{Object.class, Boolean.TYPE};
	return MethodType.methodType(Void.TYPE, args);
}

private static void setContextClassLoader(Object target, Object argument) {
	// Cell 2. The call type is shared with setUncaughtExceptionHandler, but the site is linked
	// separately.
	Linkage linked = Linkage.cells.get(2);
	if (linked == null) {
		try {
			linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(), ""),
					null);
		} catch (LinkageError error) {
			linked = Linkage.keep(2, null, error);
		}
	}
	try {
		((CallSite) linked.get()).getTarget().invokeExact(target, argument);
	} catch (Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static MethodType objectObjectToVoid() {
	// Call type for the two void setters taking an object argument.
	Class<?>[] args = new Class[]{Object.class, Object.class};
	return MethodType.methodType(Void.TYPE, args);
}

private static void setUncaughtExceptionHandler(Object target, Object argument) {
	// Cell 3; linked and used like setContextClassLoader.
	Linkage linked = Linkage.cells.get(3);
	if (linked == null) {
		try {
			linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToVoid(), ""),
					null);
		} catch (LinkageError error) {
			linked = Linkage.keep(3, null, error);
		}
	}
	try {
		((CallSite) linked.get()).getTarget().invokeExact(target, argument);
	} catch (Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static void setPriority(Object target, int argument) {
	// Cell 4; the priority int is passed unboxed, matching objectIntToVoid.
	Linkage linked = Linkage.cells.get(4);
	if (linked == null) {
		try {
			linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""),
					null);
		} catch (LinkageError error) {
			linked = Linkage.keep(4, null, error);
		}
	}
	try {
		((CallSite) linked.get()).getTarget().invokeExact(target, argument);
	} catch (Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static MethodType objectIntToVoid() {
	Class<?>[] args = new Class[]{Object.class, Integer.TYPE};
	return MethodType.methodType(Void.TYPE, args);
}

private static String toText(Object target) {
	// Cell 5; the result is cast from the exact String return of objectToString.
	Linkage linked = Linkage.cells.get(5);
	if (linked == null) {
		try {
			linked = Linkage.keep(5,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(5, null, error);
		}
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
	} catch (Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static MethodType objectToString() {
	Class<?>[] args = new Class[]{Object.class};
	return MethodType.methodType(String.class, args);
}

private static StringBuilder appendNumber(Object target, int argument) {
	// Cell 6; returns the builder so generateThreadName can chain the calls.
	Linkage linked = Linkage.cells.get(6);
	if (linked == null) {
		try {
			linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToStringBuilder(), ""),
					null);
		} catch (LinkageError error) {
			linked = Linkage.keep(6, null, error);
		}
	}
	try {
		return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
	} catch (Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static MethodType objectIntToStringBuilder() {
	Class<?>[] args = new Class[]{Object.class, Integer.TYPE};
	return MethodType.methodType(StringBuilder.class, args);
}

private static StringBuilder appendChar(Object target, char argument) {
	// Cell 7; the char parameter keeps the '-' unboxed.
	Linkage linked = Linkage.cells.get(7);
	if (linked == null) {
		try {
			linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCharToStringBuilder(), ""),
					null);
		} catch (LinkageError error) {
			linked = Linkage.keep(7, null, error);
		}
	}
	try {
		return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
	} catch (Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static MethodType objectCharToStringBuilder() {
	Class<?>[] args = new Class[]{Object.class, Character.TYPE};
	return MethodType.methodType(StringBuilder.class, args);
}

private static StringBuilder appendPrefix(Object target, Object argument) {
	// Cell 8; the prefix is typed Object, so a null prefix reaches the linked target as is.
	Linkage linked = Linkage.cells.get(8);
	if (linked == null) {
		try {
			linked = Linkage.keep(8,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToStringBuilder(), ""), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(8, null, error);
		}
	}
	try {
		return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
	} catch (Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static MethodType objectObjectToStringBuilder() {
	Class<?>[] args = new Class[]{Object.class, Object.class};
	return MethodType.methodType(StringBuilder.class, args);
}

private static int nextNumber(Object target) {
	// Cell 9; the (int) cast matches the int return of objectToInt, as invokeExact requires.
	Linkage linked = Linkage.cells.get(9);
	if (linked == null) {
		try {
			linked = Linkage.keep(9,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
		} catch (LinkageError error) {
			linked = Linkage.keep(9, null, error);
		}
	}
	try {
		return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
	} catch (Throwable throwable) {
		throw Linkage.pass(throwable);
	}
}

private static MethodType objectToInt() {
	Class<?>[] args = new Class[]{Object.class};
	return MethodType.methodType(Integer.TYPE, args);
}
}
