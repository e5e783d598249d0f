/*
 * Lists every license held in a license storage directory and returns them joined into one string,
 * and supplies the command's description texts. The message bundles, the separator, the Optional
 * wrapping and the parameter-name hashing and matching are reached through private static helpers.
 * Each helper lazily builds a constant call site through the bootstrap method QJ and caches it in
 * its own cell of Linkage.cells. Cells are filled on first use, and later calls reuse them. A link
 * failure is cached in the same cell, so the same error is rethrown on every later call.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.storage.LicenseStorage;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;
import com.google.common.base.Joiner;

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

/**
 * Команда выводит все сохранённые в хранилище лицензии.
 *
 */
public final class ListLicenseCommand implements ICommand<String> {

	/**
	 * Bound by the command framework from the named parameter; when it is left null, execute fills
	 * it with the default license path and keeps that value for later runs.
	 */
	@NamedParam(name = "path")
	private File path;

	/**
	 * Выполнить команду и вернуть все лицензии из хранилища, объединённые в одну строку.
	 * @throws CommandFailedException 
	 */
	@Nonnull
	@Override
	public Optional<String> execute() throws CommandFailedException {
		// путь по умолчанию, если параметр не задан
		try {
			// The default is written back into the field, so a second execute on the same instance
			// skips the lookup.
			if (path == null) {
				path = new LicensePath().getPath();
			}
			// Storage is opened per call, so each run reads the licenses present at that moment.
			List<String> licensesList = new LicenseStorage(path).getLicensesList();
			// Null entries are dropped before joining, so a list of [a, null, b] gives a,
			// separator, b; an empty list yields an empty string, which is still wrapped.
			return toOptional(Joiner.on(separator()).skipNulls().join(licensesList));
		} catch (Exception e) {
			// Every failure, including link errors surfacing as exceptions from the helpers, is
			// reported as one CommandFailedException with the list-failure message and the
			// original cause.
			throw new CommandFailedException(errorMessages().list_exception(), e);
		}
	}

	@Override
	public final String getDescription() {
		return descriptionMessages().description_list();
	}

	/**
	 * Returns null for any name that does not pass both the hash check and the full comparison.
	 */
	@Override
	public final String getParameterDescription(String paramName) {
		// сначала сравнивается хеш имени, затем сама строка
		switch (hashOf(paramName)) {
		case 3433509:
			// The full comparison guards against a different name that happens to share the same
			// hash.
			if (matches(paramName, ListLicenseCommand$ListLicenseCommand.q(""))) {
				return parameterMessages().path();
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Bootstrap-метод: расшифровывает описание метода ключом и возвращает
	 * постоянную точку вызова на найденный метод.
	 */
	private static Object QJ(Object lookup, Object key, Object type, Object encoded) {
		// Bootstrap: the second argument is the key and the fourth the encoded member reference;
		// either may arrive as a char array or a String.
		MethodHandle handle;
		try {
			char[] keyChars;
			try {
				keyChars = (char[]) key;
			} catch (ClassCastException e) {
				keyChars = ((String) key).toCharArray();
			}
			// The first eight key characters are packed in pairs into four ints, the odd-indexed
			// character in the high half, for example keys[0] = key[1] << 16 | key[0].
			int[] keys = new int[4];
			keys[0] = keyChars[1] << 16 | keyChars[0];
			keys[1] = keyChars[3] << 16 | keyChars[2];
			keys[2] = keyChars[5] << 16 | keyChars[4];
			keys[3] = keyChars[7] << 16 | keyChars[6];

			char[] chars;
			try {
				chars = (char[]) encoded;
			} catch (ClassCastException e) {
				chars = ((String) encoded).toCharArray();
			}

			// The four state words start at zero and are not reset between blocks, so each block's
			// keystream depends on all earlier blocks.
			int state0 = 0;
			int state1 = 0;
			int state2 = 0;
			int state3 = 0;

			for (int index = 0; index < chars.length; index++) {
				if (index % 8 == 0) {
					// перемешиваем состояние ключом перед каждым блоком из 8 символов
					for (int round = 0; round <= 47; round++) {
						state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keys[round % 4] + round);
						state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keys[round % 4] + round);
						state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keys[round % 4] + round);
						state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keys[round % 4] + round);
					}
				}
				// Within a block, positions 0 and 4 use the high 16 bits of state0, 1 and 5 the
				// low 16 bits of state1, 2 and 6 the high bits of state2, 3 and 7 the low bits of
				// state3; the char cast keeps only 16 bits.
				switch (index % 8) {
				case 0: chars[index] = (char) (state0 >> 16 ^ chars[index]); break;
				case 1: chars[index] = (char) (state1 ^ chars[index]); break;
				case 2: chars[index] = (char) (state2 >> 16 ^ chars[index]); break;
				case 3: chars[index] = (char) (state3 ^ chars[index]); break;
				case 4: chars[index] = (char) (state0 >> 16 ^ chars[index]); break;
				case 5: chars[index] = (char) (state1 ^ chars[index]); break;
				case 6: chars[index] = (char) (state2 >> 16 ^ chars[index]); break;
				case 7: chars[index] = (char) (state3 ^ chars[index]); break;
				default: break;
				}
			}

			// Decoded layout: chars[0] is a kind tag, chars[1] the class-name length n, then the
			// name; chars[n+2] is the method-name length m, then the name, then the method
			// descriptor. With n = 16 and m = 5, the class name spans 2..17, the method name spans
			// 19..23, and the descriptor starts at 24.
			Class clazz = Class.forName(new String(chars, 2, chars[1]));
			MethodHandle found;

			// Only the tag shown below selects a static lookup; any other tag is resolved as a
			// virtual method.
			switch (chars[0]) {
			// 0xB8 — код инструкции invokestatic
			case '\u00b8':
				found = ((MethodHandles.Lookup) lookup).findStatic(clazz,
						new String(chars, chars[1] + 3, chars[chars[1] + 2]),
						MethodType.fromMethodDescriptorString(
								new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
								ListLicenseCommand.class.getClassLoader()));
				break;
			default:
				found = ((MethodHandles.Lookup) lookup).findVirtual(clazz,
						new String(chars, chars[1] + 3, chars[chars[1] + 2]),
						MethodType.fromMethodDescriptorString(
								new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
								ListLicenseCommand.class.getClassLoader()));
				break;
			}
			// The found handle is adapted to the type the call site was requested with, so
			// Linkage.site's type check passes.
			handle = found.asType((MethodType) type);
		} catch (Exception e) {
			// Any failure during decoding or lookup becomes a BootstrapMethodError with no cause
			// attached.
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}

	private static Optional toOptional(Object value) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				MethodHandle bootstrapMethod = bootstrap();
				Object lookup = MethodHandles.lookup();
				MethodType type = optionalType();
				Object bootParams = "";
				linked = Linkage.keep(0, Linkage.site(bootstrapMethod, lookup, "", type, bootParams), null);
			} catch (LinkageError ex) {
				linked = Linkage.keep(0, null, ex);
			}
		}
		try {
			// invokeExact requires the static argument and return types here to match optionalType
			// exactly, which is why the value is passed as Object and the result cast to Optional.
			return (Optional) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Resolves the bootstrap as a static method of this class with four Object parameters
	 * returning Object, which matches QJ's shape; it is cached in cell 1 and shared by every other
	 * helper.
	 */
	private static MethodHandle bootstrap() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String bootstrapName = "";
				MethodType type = bootstrapType();
				linked = Linkage.keep(1, lookup.findStatic(ListLicenseCommand.class, bootstrapName, type), null);
			} catch (ReflectiveOperationException ex) {
				// Reflective lookup failures are turned into the matching LinkageError, so they
				// can be cached and rethrown like other link errors.
				linked = Linkage.keep(1, null, Linkage.failure(ex));
			} catch (LinkageError ex) {
				linked = Linkage.keep(1, null, ex);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] classArgs = {Object.class, Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, classArgs);
	}

	private static MethodType optionalType() {
		Class<?>[] classArgs = {Object.class};
		return MethodType.methodType(Optional.class, classArgs);
	}

	private static String separator() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				MethodHandle bootstrapMethod = bootstrap();
				Object lookup = MethodHandles.lookup();
				MethodType type = stringType();
				Object bootParams = "";
				linked = Linkage.keep(2, Linkage.site(bootstrapMethod, lookup, "", type, bootParams), null);
			} catch (LinkageError ex) {
				linked = Linkage.keep(2, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType stringType() {
		Class<?>[] classArgs = {};
		return MethodType.methodType(String.class, classArgs);
	}

	private static LicenseDefaultProps.IMessagesList errorMessages() {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				MethodHandle bootstrapMethod = bootstrap();
				Object lookup = MethodHandles.lookup();
				MethodType type = messagesType();
				Object bootParams = "";
				linked = Linkage.keep(3, Linkage.site(bootstrapMethod, lookup, "", type, bootParams), null);
			} catch (LinkageError ex) {
				linked = Linkage.keep(3, null, ex);
			}
		}
		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType messagesType() {
		Class<?>[] classArgs = {};
		return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, classArgs);
	}

	private static LicenseDefaultProps.IMessagesList descriptionMessages() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				MethodHandle bootstrapMethod = bootstrap();
				Object lookup = MethodHandles.lookup();
				MethodType type = messagesType();
				Object bootParams = "";
				linked = Linkage.keep(4, Linkage.site(bootstrapMethod, lookup, "", type, bootParams), null);
			} catch (LinkageError ex) {
				linked = Linkage.keep(4, null, ex);
			}
		}
		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static int hashOf(Object name) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				MethodHandle bootstrapMethod = bootstrap();
				Object lookup = MethodHandles.lookup();
				MethodType type = hashOfType();
				Object bootParams = "";
				linked = Linkage.keep(5, Linkage.site(bootstrapMethod, lookup, "", type, bootParams), null);
			} catch (LinkageError ex) {
				linked = Linkage.keep(5, null, ex);
			}
		}
		try {
			// The int cast and Object argument keep the call's type equal to hashOfType, as
			// invokeExact requires.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(name);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType hashOfType() {
		Class<?>[] classArgs = {Object.class};
		return MethodType.methodType(int.class, classArgs);
	}

	private static boolean matches(Object name, Object constant) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				MethodHandle bootstrapMethod = bootstrap();
				Object lookup = MethodHandles.lookup();
				MethodType type = matchesType();
				Object bootParams = "";
				linked = Linkage.keep(6, Linkage.site(bootstrapMethod, lookup, "", type, bootParams), null);
			} catch (LinkageError ex) {
				linked = Linkage.keep(6, null, ex);
			}
		}
		try {
			// Both arguments are passed as Object and the result is cast to boolean, matching
			// matchesType exactly.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(name, constant);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType matchesType() {
		Class<?>[] classArgs = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, classArgs);
	}

	private static LicenseDefaultProps.IMessagesList parameterMessages() {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				MethodHandle bootstrapMethod = bootstrap();
				Object lookup = MethodHandles.lookup();
				MethodType type = messagesType();
				Object bootParams = "";
				linked = Linkage.keep(7, Linkage.site(bootstrapMethod, lookup, "", type, bootParams), null);
			} catch (LinkageError ex) {
				linked = Linkage.keep(7, null, ex);
			}
		}
		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Лениво связанные точки вызова: значение или ошибка связывания по номеру ячейки.
	 */
	private static final class Linkage {

		/**
		 * One cell per helper: 0 Optional wrapping, 1 bootstrap handle, 2 separator, 3 error
		 * messages, 4 description messages, 5 hashing, 6 matching, 7 parameter messages.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);

		/**
		 * Exactly one of value and error is meaningful; get checks error first.
		 */
		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet lets only the first thread to link a cell store its result; a thread
			// that loses the race discards its own and returns the stored one, so all callers
			// share one call site or error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrapMethod, Object... args) {
			Object callSite;
			try {
				// The argument array is lookup, name, type, extra; args[2] is therefore the
				// requested type checked below.
				callSite = bootstrapMethod.invokeWithArguments(args);
				if (!(callSite instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) callSite).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return callSite;
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException ex) {
			LinkageError cause;
			// A LinkageError cause is reused as is; otherwise the exception kind picks the error:
			// access to IllegalAccessError, missing method to NoSuchMethodError, missing field to
			// NoSuchFieldError, anything else to IncompatibleClassChangeError.
			if (ex.getCause() instanceof LinkageError)
				cause = (LinkageError) ex.getCause();
			else {
				cause = new IncompatibleClassChangeError(ex.getMessage());
				if (ex instanceof IllegalAccessException)
					cause = new IllegalAccessError(ex.getMessage());
				if (ex instanceof NoSuchMethodException)
					cause = new NoSuchMethodError(ex.getMessage());
				if (ex instanceof NoSuchFieldException)
					cause = new NoSuchFieldError(ex.getMessage());
				cause.initCause(ex.getCause() == null ? ex : ex.getCause());
			}
			return cause;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Rethrows any throwable without wrapping by way of an unchecked generic cast; the
			// RuntimeException return type only lets callers write throw pass(t), since the method
			// never returns.
			throw (T) thrown;
		}
	}
}
