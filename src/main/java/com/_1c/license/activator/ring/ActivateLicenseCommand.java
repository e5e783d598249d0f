/*
 * Activates a license from command parameters: it builds customer details from the named
 * parameters, gets a PIN (asking on standard input when none was given), creates a license
 * request, turns it into request text, fetches a response and stores the request with the response
 * in a license folder. Most helper calls go through call sites held in the nested Linkage cells.
 * Each cell is filled once, on first use, by running the bootstrap method Yy, which decodes a
 * target description with a key and binds a static or virtual method handle. Parameter
 * descriptions are chosen in two steps: a switch on an int computed from the argument, then a
 * confirming two-argument check per branch.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicenseRequest;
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
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Активация лицензии.
 */
public final class ActivateLicenseCommand
	implements
        ICommand<String>
{

	/**
	 * Имя клиента.
	 */
	@NamedParam(name = "first-name")
	private String firstName;

	/**
	 * Отчество клиента.
	 */
	@NamedParam(name = "middle-name")
	private String middleName;

	/**
	 * Фамилия клиента.
	 */
	@NamedParam(name = "last-name")
	private String lastName;

	/**
	 * Адрес E-mail.
	 */
	@NamedParam(name = "email")
	private String email;

	/**
	 * Название компании.
	 */
	@NamedParam(name = "company")
	private String company;

	/**
	 * Страна.
	 */
	@NamedParam(name = "country", required = true)
	private String country;

	/**
	 * Почтовый индекс.
	 */
	@NamedParam(name = "zip-code", required = true)
	private String zipCode;

	/**
	 * Регион (область или штат).
	 */
	@NamedParam(name = "region")
	private String state;

	/**
	 * Район.
	 */
	@NamedParam(name = "district")
	private String area;

	/**
	 * Город.
	 */
	@NamedParam(name = "town", required = true)
	private String town;

	/**
	 * Улица.
	 */
	@NamedParam(name = "street", required = true)
	private String street;

	/**
	 * Номер дома.
	 */
	@NamedParam(name = "house")
	private String house;

	/**
	 * Номер строения (корпус).
	 */
	@NamedParam(name = "building")
	private String building;

	/**
	 * Номер квартиры (офиса).
	 */
	@NamedParam(name = "apartment")
	private String room;

	/**
	 * Серийный номер заказа.
	 */
	@NamedParam(name = "serial", required = true)
	private String serial;

	/**
	 * PIN код для активации лицензии.
	 */
	@NamedParam(name = "pin")
	private String pin;

	/**
	 * PIN код, использовавший ранее для активации запрашиваемого заказа.
	 */
	@NamedParam(name = "previous-pin")
	private String previousPin;

	/**
	 * Путь к папке с лицензиями.
	 * Если не указан, используется папка, определяемая через {@link LicensePath}.
	 */
	@NamedParam(name = "path")
	private File path;

	/**
	 * Флаг проверки, передается в запрос лицензии.
	 */
	@NamedParam(name = "validate")
	private boolean validate;

	/**
	 * Логгер активатора
	 */
	@Inject
	private IFrameworkLogger logger;

	/**
	 * The steps run in a fixed order, each feeding the next: PIN, request, request text, response,
	 * storage. Every checked or unchecked exception from them is wrapped in one
	 * CommandFailedException, so a caller sees a single failure type.
	 */
	@Override
	@Nonnull
	public Optional<String> execute()
		throws
            CommandFailedException
	{
		// Fields not given on the command line stay null and are passed to the builder as null.
		final CustomerInfo info = new CustomerInfo.Builder().area(area).building(building).country(country).email(email)
				.enterprise(company).house(house).firstName(firstName).middleName(middleName).lastName(lastName)
				.room(room).state(state).street(street).town(town).zipCode(zipCode).build();

		try
		{
			// The lifecycle is tied to the process's standard input and output, so PIN prompting
			// is interactive.
			final ActivateLifecycle lifecycle = new ActivateLifecycle(logger, System.in, System.out);
			// The prompt is shown only when no "pin" parameter was given. An empty but non-null
			// pin is used as is.
			final String confirmationPin = pin == null ? askPin(lifecycle, promptMessages().in_wait_pin()) : pin;

			final LicenseRequest request =
					createRequest(lifecycle, info, serial, confirmationPin, previousPin, validate);
			// The text is built from the same request object that is later handed to storage,
			// keeping the stored request and the sent text consistent.
			final String body = buildRequestText(lifecycle, request);
			final String response = fetchLicense(lifecycle, body);

			/*
			 * Если путь к папке с лицензиями не задан
			 * используем по умолчанию
			 */
			if (path == null)
			{
				// The field itself is overwritten, so a later execute on the same instance reuses
				// this default instead of resolving it again.
				path = new LicensePath().getPath();
			}

			final LicenseStorage storage = new LicenseStorage(path);
			// Storing happens only after a response was obtained. If fetching throws, nothing is
			// written.
			storage.addLicense(request, response);
		}
		catch (final Exception e)
		{
			throw new CommandFailedException(errorMessages().activate_exception(), e);
		}

		// Reached only when every step above succeeded. The Optional comes from the call site in
		// cell 7.
		return successResult(resultMessages().license_received());
	}

	@Override
	public final String getDescription()
	{
		// The framework message for commands that use standard input is filled with this command's
		// description and a second argument produced by another class.
		return commandMessages().use_system_in(activateMessages().description_activate(),
				ActivateLifecycle$ListLicenseCommand.q(""));
	}

	@Override
	public final String getParameterDescription(final String arg)
	{
		// -1 is the "unknown parameter" marker. It stays -1 unless both the hash case and its
		// confirming check match, and then it falls through to the default branch below.
		int index = -1;
		// A matching int alone is not trusted: each case also runs its own comparison cell (12 to
		// 30), so two arguments sharing an int cannot select the wrong description.
		switch (hashOf(arg))
		{
		case -1430646092:
			if (isBuilding(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 13;
			}
			break;

		case -1421272810:
			if (isValidate(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 18;
			}
			break;

		case -1118466625:
			if (isPreviousPin(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 17;
			}
			break;

		case -934795532:
			if (isRegion(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 8;
			}
			break;

		case -905839116:
			if (isSerial(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 15;
			}
			break;

		case -891990013:
			if (isStreet(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 11;
			}
			break;

		case -207161464:
			if (isFirstName(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 1;
			}
			break;

		case -175815399:
			if (isZipCode(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 7;
			}
			break;

		case 110997:
			if (isPin(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 16;
			}
			break;

		case 3433509:
			if (isPath(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 0;
			}
			break;

		case 3566226:
			if (isTown(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 10;
			}
			break;

		case 96619420:
			if (isEmail(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 4;
			}
			break;

		case 99469088:
			if (isHouse(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 12;
			}
			break;

		case 288961422:
			if (isDistrict(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 9;
			}
			break;

		case 374896579:
			if (isMiddleName(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 2;
			}
			break;

		case 950484093:
			if (isCompany(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 5;
			}
			break;

		case 957831062:
			if (isCountry(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 6;
			}
			break;

		case 1959548722:
			if (isApartment(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 14;
			}
			break;

		case 1966946146:
			if (isLastName(arg, ListLicenseCommand$ListLicenseCommand.q("")))
			{
				index = 3;
			}
			break;

		default:
			break;
		}

		// Index values follow the same order as the message cells 31 to 49. For example, an
		// argument hitting case 110997 that passes the cell 20 check gets index 16 and returns the
		// PIN message.
		switch (index)
		{
		case 0:
			return pathMessages().path();

		case 1:
			return firstNameMessages().firstname();

		case 2:
			return middleNameMessages().middlename();

		case 3:
			return lastNameMessages().lastname();

		case 4:
			return emailMessages().email();

		case 5:
			return companyMessages().enterprise();

		case 6:
			return countryMessages().country();

		case 7:
			return zipCodeMessages().zipCode();

		case 8:
			return stateMessages().state();

		case 9:
			return areaMessages().area();

		case 10:
			return townMessages().town();

		case 11:
			return streetMessages().street();

		case 12:
			return houseMessages().house();

		case 13:
			return buildingMessages().building();

		case 14:
			return apartmentMessages().apartment();

		case 15:
			return serialMessages().serial();

		case 16:
			return pinMessages().maybe_system_in_pin();

		case 17:
			return previousPinMessages().previousPin();

		case 18:
			return validateMessages().validate();

		default:
			// Unrecognised arguments, or arguments whose confirming check fails, get no
			// description.
			return null;
		}
	}

	/**
	 * Bootstrap-метод для динамически связываемых вызовов: расшифровывает ключом
	 * описание целевого метода и связывает его как статический или виртуальный.
	 */
	private static Object Yy(Object lookup, Object key, Object type, Object encoded)
	{
		// The loop body runs at most once: attempt is set to 2 before any work. After a caught
		// exception, continue re-tests the condition, finds it false and falls through to
		// BootstrapMethodError. Any decoding or lookup failure therefore surfaces only as that
		// error.
		int attempt = 0;
		while (attempt == 0)
		{
			MethodHandle handle;
			try
			{
				attempt = 2;
				int state0 = 0;
				int state1 = 0;
				int state2 = 0;
				int state3 = 0;
				int[] keyWords = new int[4];
				int keyTries = 0;
				char[] keyChars;
				// The key may arrive as char[] or String. The char[] cast is tried first. If it
				// fails, keyTries is already 2, so the retry converts the String instead. Any
				// other type fails both ways.
				while (true)
				{
					if (keyTries != 0)
					{
						keyChars = ((String) key).toCharArray();
						break;
					}
					try
					{
						keyTries = 2;
						keyChars = (char[]) key;
					}
					catch (Exception castError)
					{
						continue;
					}
					break;
				}
				// Each of the four key words packs two characters, the odd one in the high half.
				// For example, characters 'A' (0x41) at index 0 and 'B' (0x42) at index 1 give
				// 0x00420041. The key must hold at least eight characters.
				keyWords[0] = keyChars[1] << 16 | keyChars[0];
				keyWords[1] = keyChars[3] << 16 | keyChars[2];
				keyWords[2] = keyChars[5] << 16 | keyChars[4];
				keyWords[3] = keyChars[7] << 16 | keyChars[6];
				int textTries = 0;
				char[] text;
				// The same char[]-then-String fallback as for the key. When a char[] is passed, it
				// is decoded in place, so the caller's array is changed.
				while (true)
				{
					if (textTries != 0)
					{
						text = ((String) encoded).toCharArray();
						break;
					}
					try
					{
						textTries += 2;
						text = (char[]) encoded;
					}
					catch (Exception castError)
					{
						continue;
					}
					break;
				}
				int length = text.length;
				for (int position = 0; position < length; position++)
				{
					if (position % 8 == 0)
					{
						// Every eight characters, the four states are advanced by 48 mixing rounds
						// that cycle through the key words. The states carry over between blocks,
						// so each block depends on all the blocks before it.
						for (int round = 0; round <= 47; round++)
						{
							state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
							state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
							state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
							state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
						}
					}
					// Within a block, positions 0 and 4 use state0, 1 and 5 use state1, and so on.
					// Even positions take the upper 16 bits (shift by 16). Odd positions take the
					// lower 16 bits through the char cast.
					switch (position % 8)
					{
					case 0:
						text[position] = (char) (state0 >> 16 ^ text[position]);
						break;
					case 1:
						text[position] = (char) (state1 ^ text[position]);
						break;
					case 2:
						text[position] = (char) (state2 >> 16 ^ text[position]);
						break;
					case 3:
						text[position] = (char) (state3 ^ text[position]);
						break;
					case 4:
						text[position] = (char) (state0 >> 16 ^ text[position]);
						break;
					case 5:
						text[position] = (char) (state1 ^ text[position]);
						break;
					case 6:
						text[position] = (char) (state2 >> 16 ^ text[position]);
						break;
					case 7:
						text[position] = (char) (state3 ^ text[position]);
						break;
					default:
						break;
					}
				}
				// The decoded text is laid out as: selector char, class-name length, class name,
				// method-name length, method name, then the method descriptor to the end. For
				// example, if text[1] is 5, the class name is indices 2 to 6, index 7 holds the
				// name length n, the name spans 8 to 7+n, and the descriptor starts at 8+n.
				Class<?> owner = Class.forName(new String(text, 2, text[1]));
				MethodHandle found;
				// первый символ - код операции вызова (invokestatic или иной)
				switch (text[0])
				{
				case '\u00b8':
					found = ((MethodHandles.Lookup) lookup)
							.findStatic(owner, new String(text, text[1] + 3, text[text[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(text, text[1] + text[text[1] + 2] + 3,
							text.length - (text[1] + text[text[1] + 2] + 3)),
							ActivateLicenseCommand.class.getClassLoader()));
					break;
				default:
					found = ((MethodHandles.Lookup) lookup)
							.findVirtual(owner, new String(text, text[1] + 3, text[text[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(text, text[1] + text[text[1] + 2] + 3,
							text.length - (text[1] + text[text[1] + 2] + 3)),
							ActivateLicenseCommand.class.getClassLoader()));
					break;
				}
				// The found handle is adapted to the call site type that was requested. If the
				// types cannot be converted, asType throws and the catch turns this into
				// BootstrapMethodError.
				handle = found.asType((MethodType) type);
			}
			catch (Exception error)
			{
				continue;
			}
			// The call site is constant, so the target is bound once and never relinked.
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	private static String askPin(Object lifecycle, Object prompt)
	{
		// Cells are read without locking. When two threads race, keep lets only the first stored
		// result win, and both threads use it.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfTwoType(), ""),
						null);
			}
			catch (LinkageError error)
			{
				// A linkage failure is stored in the cell, so every later call rethrows the same
				// error instead of retrying the link.
				linked = Linkage.keep(0, null, error);
			}
		}
		try
		{
			// invokeExact needs the call-site type to match exactly: (Object, Object) returning
			// String, the type stringOfTwoType builds and Linkage.site checks.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(lifecycle, prompt);
		}
		catch (Throwable thrown)
		{
			// pass rethrows the original throwable unwrapped. The execute catch block then wraps
			// it.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle()
	{
		// Cell 1 holds the bootstrap handle itself, not a call site. Every other helper reads it
		// before linking its own cell.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(ActivateLicenseCommand.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException error)
			{
				// Reflective lookup exceptions are converted to the matching LinkageError before
				// being stored, so get() can throw them unchecked.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType()
	{
		// The four Object parameters match Yy's signature: lookup, key, requested type and encoded
		// text.
		Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType stringOfTwoType()
	{
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static LicenseDefaultProps.IMessagesList promptMessages()
	{
		return messages(2);
	}

	private static MethodType messagesType()
	{
		Class<?>[] parameters = {};
		return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, parameters);
	}

	private static LicenseRequest createRequest(Object lifecycle, Object info, Object serial, Object pin,
			Object previousPin, boolean validate)
	{
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", requestType(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(3, null, error);
			}
		}
		try
		{
			return (LicenseRequest) ((CallSite) linked.get()).getTarget()
					.invokeExact(lifecycle, info, serial, pin, previousPin, validate);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType requestType()
	{
		// The final parameter is primitive boolean, so the validate flag passes through
		// invokeExact without boxing.
		Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class, Object.class, boolean.class};
		return MethodType.methodType(LicenseRequest.class, parameters);
	}

	private static String fetchLicense(Object lifecycle, Object body)
	{
		Linkage linked = Linkage.cells.get(4);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfTwoType(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(4, null, error);
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(lifecycle, body);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static String buildRequestText(Object lifecycle, Object request)
	{
		Linkage linked = Linkage.cells.get(5);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfTwoType(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(5, null, error);
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(lifecycle, request);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static LicenseDefaultProps.IMessagesList errorMessages()
	{
		return messages(6);
	}

	private static Optional successResult(Object message)
	{
		Linkage linked = Linkage.cells.get(7);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(7,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", optionalType(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(7, null, error);
			}
		}
		try
		{
			return (Optional) ((CallSite) linked.get()).getTarget().invokeExact(message);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType optionalType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Optional.class, parameters);
	}

	private static LicenseDefaultProps.IMessagesList resultMessages()
	{
		return messages(8);
	}

	private static LicenseDefaultProps.IMessagesList activateMessages()
	{
		return messages(9);
	}

	private static LicenseDefaultProps.IMessagesList commandMessages()
	{
		return messages(10);
	}

	/**
	 * Used only to pick a case in getParameterDescription. Its result is never used as a
	 * description.
	 */
	private static int hashOf(Object value)
	{
		Linkage linked = Linkage.cells.get(11);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(11,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfOneType(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(11, null, error);
			}
		}
		try
		{
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType intOfOneType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(int.class, parameters);
	}

	private static MethodType booleanOfTwoType()
	{
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	/**
	 * Вызов через ячейку {@code cell}, возвращающий boolean для двух аргументов.
	 */
	private static boolean compare(int cell, Object value, Object expected)
	{
		// Nineteen cells (12 to 30) share this body and the same (Object, Object) to boolean type.
		// Each resolves to its own target.
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(cell,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoType(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(cell, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value, expected);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static boolean isBuilding(Object value, Object expected)
	{
		return compare(12, value, expected);
	}

	private static boolean isValidate(Object value, Object expected)
	{
		return compare(13, value, expected);
	}

	private static boolean isPreviousPin(Object value, Object expected)
	{
		return compare(14, value, expected);
	}

	private static boolean isRegion(Object value, Object expected)
	{
		return compare(15, value, expected);
	}

	private static boolean isSerial(Object value, Object expected)
	{
		return compare(16, value, expected);
	}

	private static boolean isStreet(Object value, Object expected)
	{
		return compare(17, value, expected);
	}

	private static boolean isFirstName(Object value, Object expected)
	{
		return compare(18, value, expected);
	}

	private static boolean isZipCode(Object value, Object expected)
	{
		return compare(19, value, expected);
	}

	private static boolean isPin(Object value, Object expected)
	{
		return compare(20, value, expected);
	}

	private static boolean isPath(Object value, Object expected)
	{
		return compare(21, value, expected);
	}

	private static boolean isTown(Object value, Object expected)
	{
		return compare(22, value, expected);
	}

	private static boolean isEmail(Object value, Object expected)
	{
		return compare(23, value, expected);
	}

	private static boolean isHouse(Object value, Object expected)
	{
		return compare(24, value, expected);
	}

	private static boolean isDistrict(Object value, Object expected)
	{
		return compare(25, value, expected);
	}

	private static boolean isMiddleName(Object value, Object expected)
	{
		return compare(26, value, expected);
	}

	private static boolean isCompany(Object value, Object expected)
	{
		return compare(27, value, expected);
	}

	private static boolean isCountry(Object value, Object expected)
	{
		return compare(28, value, expected);
	}

	private static boolean isApartment(Object value, Object expected)
	{
		return compare(29, value, expected);
	}

	private static boolean isLastName(Object value, Object expected)
	{
		return compare(30, value, expected);
	}

	/**
	 * Вызов без аргументов через ячейку {@code cell}, возвращающий список сообщений.
	 */
	private static LicenseDefaultProps.IMessagesList messages(int cell)
	{
		// Cells 2, 6, 8, 9, 10 and 31 to 49 go through here. Together with the other helpers,
		// every index from 0 to 49 is used, matching the array size.
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(cell,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(cell, null, error);
			}
		}
		try
		{
			return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static LicenseDefaultProps.IMessagesList pathMessages()
	{
		return messages(31);
	}

	private static LicenseDefaultProps.IMessagesList firstNameMessages()
	{
		return messages(32);
	}

	private static LicenseDefaultProps.IMessagesList middleNameMessages()
	{
		return messages(33);
	}

	private static LicenseDefaultProps.IMessagesList lastNameMessages()
	{
		return messages(34);
	}

	private static LicenseDefaultProps.IMessagesList emailMessages()
	{
		return messages(35);
	}

	private static LicenseDefaultProps.IMessagesList companyMessages()
	{
		return messages(36);
	}

	private static LicenseDefaultProps.IMessagesList countryMessages()
	{
		return messages(37);
	}

	private static LicenseDefaultProps.IMessagesList zipCodeMessages()
	{
		return messages(38);
	}

	private static LicenseDefaultProps.IMessagesList stateMessages()
	{
		return messages(39);
	}

	private static LicenseDefaultProps.IMessagesList areaMessages()
	{
		return messages(40);
	}

	private static LicenseDefaultProps.IMessagesList townMessages()
	{
		return messages(41);
	}

	private static LicenseDefaultProps.IMessagesList streetMessages()
	{
		return messages(42);
	}

	private static LicenseDefaultProps.IMessagesList houseMessages()
	{
		return messages(43);
	}

	private static LicenseDefaultProps.IMessagesList buildingMessages()
	{
		return messages(44);
	}

	private static LicenseDefaultProps.IMessagesList apartmentMessages()
	{
		return messages(45);
	}

	private static LicenseDefaultProps.IMessagesList serialMessages()
	{
		return messages(46);
	}

	private static LicenseDefaultProps.IMessagesList pinMessages()
	{
		return messages(47);
	}

	private static LicenseDefaultProps.IMessagesList previousPinMessages()
	{
		return messages(48);
	}

	private static LicenseDefaultProps.IMessagesList validateMessages()
	{
		return messages(49);
	}

	/**
	 * Ячейки связанных точек вызова: каждая связывается один раз при первом обращении,
	 * ошибка связывания запоминается и выбрасывается при каждом следующем обращении.
	 */
	private static final class Linkage
	{
		/**
		 * One slot per linked call. Index 1 is reserved for the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(50);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error)
		{
			// compareAndSet only writes into an empty slot. Reading the slot back returns
			// whichever Linkage was stored first, possibly another thread's.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A Linkage holds either a value or an error. When the error is set, it is thrown on every
		 * access.
		 */
		Object get()
		{
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		/**
		 * The arguments are passed to the bootstrap in order: lookup, name, type, extra argument.
		 * arguments[2] is therefore the expected type checked below.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
				// A call site whose target type differs from the requested one is rejected here,
				// before it can cause an invokeExact failure later.
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error)
			{
				// Errors, including BootstrapMethodError from Yy, pass through unchanged. Only
				// checked or runtime throwables are wrapped.
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				// The bootstrap must take at least two parameters, the first being a Lookup.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				// The bootstrap result is passed through an identity handle of the class given as
				// arguments[2], which converts it to that class.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown)
		{
			// A LinkageError cause is returned directly rather than wrapped.
			if (thrown.getCause() instanceof LinkageError)
			{
				return (LinkageError) thrown.getCause();
			}
			// The checks run in sequence, so the last matching exception type decides the error:
			// IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
			// NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError. Anything else stays
			// IncompatibleClassChangeError.
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the underlying cause when there is one, otherwise the reflective
			// exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Throws any throwable without declaring it, because T is inferred as unchecked at the
		 * call site. The RuntimeException return type only lets callers write throw pass(...). The
		 * method itself never returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}

}
