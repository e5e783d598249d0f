/*
 * Implements a framework command that finds a license permit and turns its customer and box
 * details into one text, with empty fields left out. execute picks a default license path when
 * none was given, gets the permit through findPermit, and either returns the getInfo text through
 * wrapOptional or fails with a composed message. Almost every outside call goes through a private
 * static wrapper that links a ConstantCallSite on first use, via a bootstrap handle of type
 * (Object, Object, Object, Object)Object found on this class; qn has that shape. Each site, or the
 * LinkageError from linking it, is cached once in its own cell of the shared 43-cell Linkage
 * array, so later calls never relink.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.data.BoxInfo;
import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.hard.LicensePath;
import com._1c.ring.framework.context.IFrameworkLogger;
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
import java.text.SimpleDateFormat;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Returns its result as a String through the framework's Optional contract; the class keeps no
 * state between calls except the path field that execute may fill in.
 */
public class InfoLicenseCommand implements ICommand<String> {

    /**
     * Set once at class initialization from the decoder's return value.
     */
    private static final String DATE_FORMAT = LoggingUncaughtExceptionHandler$PutLicenseCommand.C("");

    /**
     * Filled by the framework from the named command parameter; passed unchanged to findPermit as
     * the license name.
     */
    @NamedParam(name = "name")
    private String name;

    /**
     * Optional parameter; when the framework leaves it null, execute replaces it with the
     * LicensePath default before the lookup.
     */
    @NamedParam(name = "path")
    private File path;

    /**
     * Injected by the framework and handed to ActivateLifecycle, so it must be set before execute
     * runs.
     */
    @Inject
    private IFrameworkLogger logger;

    /**
     * Returns the rendered permit text or throws CommandFailedException; lookup failures and a
     * missing permit both end in that exception, but with different messages.
     */
    @Nonnull
    @Override
    public Optional<String> execute() throws CommandFailedException {
        // Built outside the try block, so an exception from this constructor is not turned into
        // CommandFailedException and reaches the caller as thrown.
        ActivateLifecycle activation = new ActivateLifecycle(logger, System.in, System.out);
        LicensePermit permit;
        try {
            if(path == null) {
                // The default path is stored in the field, not a local variable, so a second
                // execute on the same instance reuses it without asking LicensePath again.
                path = new LicensePath().getPath();
            }

            permit = findPermit(activation, path, name);
        } catch(Exception e) {
            // Catches only Exception, so checked and runtime failures from the path lookup and
            // from findPermit are wrapped, but an Error such as a cached LinkageError from the
            // call-site wrapper passes through unwrapped.
            throw new CommandFailedException(exceptionMessages().info_exception(), e);
        }

        if(permit != null) {
            // The rendered text is passed to the wrapOptional site; what its linked target builds
            // from it is decided by the decoded reference, not by this code.
            return wrapOptional(getInfo(permit));
        } else {
            // The nested calls run innermost first: appendMessage writes the info-exception text
            // into a fresh StringBuilder, appendText then adds a decoded string, appendDetail adds
            // the not-found text, and buildMessage turns the builder into the message.
            throw new CommandFailedException(buildMessage(appendDetail(
                    appendText(appendMessage(new StringBuilder(),
                            infoMessages().info_exception()), ActivateLifecycle$ListLicenseCommand.q("")),
                    notFoundMessages().license_not_found())));
        }
    }

    @Override
    public final String getDescription() {
        // Passes the description text and a decoded value into use_system_in, so the final wording
        // comes from the messages list, not from this class.
        return systemInMessages()
                .use_system_in(descriptionMessages().description_info(), ListLicenseCommand$ListLicenseCommand.q(""));
    }

    @Override
    public final String getParameterDescription(String parameter) {
        // Stays -1 unless both a code case and its confirming comparison match, and -1 falls
        // through to the null return.
        int index = -1;
        switch(parameterHash(parameter)) {
            // A matching code alone does not select the entry; matchesName must also accept the
            // parameter, otherwise index stays -1.
            case 3373707:
                if(matchesName(parameter, ActivateLifecycle$ListLicenseCommand.q(""))) {
                    index = 0;
                }
                break;

            // Same two-step check as the case above, confirmed by matchesPath before index 1 is
            // chosen.
            case 3433509:
                if(matchesPath(parameter, ActivateLifecycle$ListLicenseCommand.q(""))) {
                    index = 1;
                }
                break;

            default:
                break;
        }
        // The second switch maps the confirmed index to text: 0 gives the license-name
        // description, 1 gives the path description.
        switch(index) {
            case 0:
                return maybeSystemInMessages().maybe_system_in_license(licenseMessages().license_name());
            case 1:
                return pathMessages().path();
            default:
                // Any parameter not confirmed above gets null, which callers must handle as "no
                // description".
                return null;
        }
    }

    /**
     * Builds at most two sections, customer then box, into one builder with one Joiner, so their
     * lines share a single separator style.
     */
    private String getInfo(LicensePermit permit) {
        // skipNulls lets getLine drop a line by returning null; for example, a customer with only
        // a first name and an email gives heading, first-name line and email line joined by
        // exactly two separators.
        Joiner joiner = Joiner.on(separator()).skipNulls();
        StringBuilder builder = new StringBuilder();

        // Both the request and its customer are checked, since either may be null; if either is
        // missing, the whole customer section, heading included, is left out.
        if(permit.getRequest() != null && permit.getRequest().getCustomer() != null) {
            CustomerInfo customerInfo = permit.getRequest().getCustomer();

            String heading = getHead(customerInfoMessages().customer_info());
            String firstName = getLine(firstnameMessages().firstname_short(), customerInfo.getFirstName());
            String middleName = getLine(middlenameMessages().middlename_short(), customerInfo.getMiddleName());
            String lastName = getLine(lastnameMessages().lastname_short(), customerInfo.getLastName());
            String email = getLine(emailMessages().email_short(), customerInfo.getEmail());
            String enterprise = getLine(enterpriseMessages().enterprise_short(), customerInfo.getEnterprise());
            String country = getLine(countryMessages().country_short(), customerInfo.getCountry());
            String zipCode = getLine(zipCodeMessages().zipCode_short(), customerInfo.getZipCode());
            String state = getLine(stateMessages().state_short(), customerInfo.getState());
            String area = getLine(areaMessages().area_short(), customerInfo.getArea());
            String town = getLine(townMessages().town_short(), customerInfo.getTown());
            String street = getLine(streetMessages().street_short(), customerInfo.getStreet());
            String house = getLine(houseMessages().house_short(), customerInfo.getHouse());
            String building = getLine(buildingMessages().building_short(), customerInfo.getBuilding());
            String room = getLine(apartmentMessages().apartment_short(), customerInfo.getRoom());

            // The fifteen parts are written in this fixed order, and null ones vanish without
            // leaving doubled separators.
            joiner.appendTo(builder, heading, firstName, middleName, lastName, email,
                    enterprise, country, zipCode, state, area, town, street, house,
                    building, room);
        }
        // A null box skips the box section entirely, so a permit with neither customer nor box
        // data yields an empty string.
        if(permit.getBox() != null) {
            BoxInfo box = permit.getBox();

            // Stays null when there is no release date, so the joiner drops the date line.
            String date = null;

            if(box.getReleaseDate() != null) {
                // A new SimpleDateFormat is made for each call; that class keeps mutable parsing
                // state, so a local instance is never shared between threads.
                SimpleDateFormat format = new SimpleDateFormat(ListLicenseCommand$ListLicenseCommand.q(""));
                if(box.getReleaseDate() != null) {
                    date = formatReleaseDate(format, box.getReleaseDate());
                    // The same variable is reused to hold the finished labelled line in place of
                    // the bare formatted date.
                    date = getLine(releaseDateMessages().release_date(), date);
                }
            }

            String heading = getHead(boxInfoMessages().box_info());
            String description = getLine(descrMessages().descr(), box.getDescr());
            String serial = getLine(serialMessages().serial_short(), box.getSerial());
            String code = getLine(codeMessages().code(), box.getCode());

            // The leading empty element is non-null, so skipNulls keeps it; appendTo puts no
            // separator before its first part, so the separator ends up between the text already
            // in the builder and the box heading.
            joiner.appendTo(builder, "", heading, description, date, serial, code);
        }

        // Converts the builder through the builderToString site instead of calling toString
        // directly.
        return builderToString(builder);
    }

    /**
     * Returns the title unchanged; a null title is dropped by the joiner like any other null part.
     */
    private String getHead(String title) {
        return title;
    }

    /**
     * Returns a labelled line, or null when the value is missing or empty so the Joiner in getInfo
     * leaves that line out.
     */
    private String getLine(String name, String value) {
        // The null test runs first, so the isEmpty target is never handed a null value.
        if(value == null || isEmpty(value)) {
            return null;
        }

        // The decoded pattern gets its arguments in the order label, value; a different order in
        // the pattern would swap them in the output.
        return formatLine(ActivateLifecycle$ListLicenseCommand.q(""), new Object[]{name, value});
    }

    // Call site bootstrap: decodes the target class, method name and descriptor
    // from the encoded argument, keyed by the site name.
    private static Object qn(Object lookup, Object siteName, Object siteType, Object encoded) {
        // attempted is set at the top of the body, so the loop runs once; any exception goes to
        // continue, which then exits the loop and reaches the BootstrapMethodError at the end,
        // without the original exception as its cause.
        boolean attempted = false;
        while(!attempted) {
            MethodHandle methodHandle;
            try {
                attempted = true;
                int t0 = 0;
                int t1 = 0;
                int t2 = 0;
                int t3 = 0;
                // Holds four 32-bit key words taken from the first eight characters of the site
                // name.
                int[] key = new int[4];

                char[] nameChars;
                boolean castTried = false;
                // The first pass tries a char[] cast; if that throws, continue returns here with
                // castTried set, and the second pass reads the name as a String; any other type
                // fails there and ends as BootstrapMethodError.
                while(true) {
                    if(castTried) {
                        nameChars = ((String)siteName).toCharArray();
                        break;
                    }
                    try {
                        castTried = true;
                        nameChars = (char[])siteName;
                    } catch(Exception castFailure) {
                        continue;
                    }
                    break;
                }

                // Each word packs two characters, the odd-indexed one in the high 16 bits; for
                // example, 0x0041 at index 0 and 0x0042 at index 1 give key[0] = 0x00420041. A
                // name shorter than eight characters throws an index exception and ends as
                // BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];

                char[] chars;
                boolean encodedCastTried = false;
                // Same two-pass cast as for the name; when a char[] is supplied, the loop below
                // writes the decoded characters back into that caller's array, while a String
                // gives a fresh copy from toCharArray.
                while(true) {
                    if(encodedCastTried) {
                        chars = ((String)encoded).toCharArray();
                        break;
                    }
                    try {
                        encodedCastTried = true;
                        chars = (char[])encoded;
                    } catch(Exception castFailure) {
                        continue;
                    }
                    break;
                }

                // The state words t0 to t3 start at zero and are never reset, so the characters of
                // each block of eight depend on every block before it.
                for(int position = 0; position < chars.length; ++position) {
                    if(position % 8 == 0) {
                        // Each block runs 48 rounds that cycle through the key words with i % 4
                        // and add the round number; int overflow wraps in Java, so the arithmetic
                        // is defined for any key.
                        for(int i = 0; i <= 47; i++) {
                            t1 += t0 + (t0 << 6 ^ t0 >> 8) + (key[i % 4] + i);
                            t0 += t1 + (t1 << 6 ^ t1 >> 8) + (key[i % 4] + i);
                            t3 += t2 + (t2 << 6 ^ t2 >> 8) + (key[i % 4] + i);
                            t2 += t3 + (t3 << 6 ^ t3 >> 8) + (key[i % 4] + i);
                        }
                    }
                    // Positions 0 and 4 use bits 16 to 31 of t0, 1 and 5 the low 16 bits of t1
                    // (the char cast drops the rest), 2 and 6 bits 16 to 31 of t2, and 3 and 7 the
                    // low 16 bits of t3.
                    switch(position % 8) {
                        case 0:
                            chars[position] = ((char)(chars[position] ^ (t0 >> 16)));
                            break;
                        case 1:
                            chars[position] = ((char)(chars[position] ^ t1));
                            break;
                        case 2:
                            chars[position] = ((char)(chars[position] ^ (t2 >> 16)));
                            break;
                        case 3:
                            chars[position] = ((char)(chars[position] ^ t3));
                            break;
                        case 4:
                            chars[position] = ((char)(chars[position] ^ (t0 >> 16)));
                            break;
                        case 5:
                            chars[position] = ((char)(chars[position] ^ t1));
                            break;
                        case 6:
                            chars[position] = ((char)(chars[position] ^ (t2 >> 16)));
                            break;
                        case 7:
                            chars[position] = ((char)(chars[position] ^ t3));
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[0] picks the lookup kind, chars[1] is the class-name
                // length, and the class name starts at index 2; for example, a length of 5 puts
                // the name at indices 2 to 6.
                Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // The value 184 selects findStatic; any other value selects findVirtual, whose
                // handle takes the receiver as its first parameter.
                switch(chars[0]) {
                    case 184:
                        // The method-name length sits at chars[1] + 2 and the name follows; with
                        // chars[1] = 5 and a name length of 3, the length is at 7, the name at 8
                        // to 10, and the descriptor runs from 11 to the end. The descriptor is
                        // resolved with this class's loader.
                        found = ((MethodHandles.Lookup)lookup).findStatic(clazz,
                                new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                                (chars.length -
                                                        (chars[1] + chars[chars[1] + 2] + 3))),
                                        InfoLicenseCommand.class.getClassLoader()));
                        break;
                    default:
                        found = ((MethodHandles.Lookup)lookup).findVirtual(clazz,
                                new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                                (chars.length -
                                                        (chars[1] + chars[chars[1] + 2] + 3))),
                                        InfoLicenseCommand.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the site type, which uses Object parameters,
                // inserting casts that run at call time; an impossible adaptation throws and ends
                // as BootstrapMethodError.
                methodHandle = found.asType((MethodType)siteType);
            } catch(Exception failure) {
                continue;
            }
            // A ConstantCallSite never changes its target, so each decoded reference is resolved
            // once per site.
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }

    private static LicensePermit findPermit(Object lifecycle, Object licensePath, Object licenseName) {
        // Cell 0 holds this site, linked with permitType so that the invokeExact below matches
        // (Object, Object, Object)LicensePermit exactly; a LinkageError from linking is stored in
        // the cell instead and rethrown by get on this and every later call.
        Linkage link = Linkage.cells.get(0);
        if(link == null) {
            try {
                link = Linkage.keep(0,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", permitType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(0, null, error);
            }
        }

        try {
            // get either returns the site or throws the cached error; pass rethrows anything from
            // the target unchanged, checked exceptions included, and execute then wraps non-Error
            // failures.
            CallSite site = (CallSite)link.get();
            return (LicensePermit)site.getTarget().invokeExact(lifecycle, licensePath, licenseName);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that every other wrapper passes to Linkage.link, so
        // the reflective lookup happens only once per class.
        Linkage link = Linkage.cells.get(1);
        if(link == null) {
            try {
                link = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InfoLicenseCommand.class, "", bootstrapType()),
                        null);
            } catch(ReflectiveOperationException error) {
                // A failed reflective lookup is turned into a LinkageError by failure so that it
                // fits the cell and is rethrown on every later call.
                link = Linkage.keep(1, null, Linkage.failure(error));
            } catch(LinkageError error) {
                link = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        // Parameter order matches what Linkage.link passes: lookup, site name, site type, encoded
        // argument.
        Class<?>[] paramTypes = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType permitType() {
        // Three Object parameters carry the lifecycle, path and name; the LicensePermit return
        // type must match the cast in findPermit, or invokeExact throws WrongMethodTypeException.
        Class<?>[] paramTypes = {Object.class, Object.class, Object.class};
        return MethodType.methodType(LicensePermit.class, paramTypes);
    }

    private static LicenseDefaultProps.IMessagesList exceptionMessages() {
        // Cell 2; a no-argument site whose target returns the messages list used for the
        // lookup-failure text in execute.
        Linkage link = Linkage.cells.get(2);
        if(link == null) {
            try {
                link = Linkage.keep(2,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(2, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType messagesType() {
        // Shared by all no-argument message wrappers; each of them still links its own site in its
        // own cell.
        Class<?>[] paramTypes = {};
        return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, paramTypes);
    }

    private static String buildMessage(Object builder) {
        // Cell 3 turns the composed builder into the not-found message; it shares its site type
        // with builderToString but has its own cell and decoded target.
        Linkage link = Linkage.cells.get(3);
        if(link == null) {
            try {
                link = Linkage.keep(3,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (String)site.getTarget().invokeExact(builder);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringFromObjectType() {
        // One Object parameter and a String result, used by both builder-to-text sites.
        Class<?>[] paramTypes = {Object.class};
        return MethodType.methodType(String.class, paramTypes);
    }

    private static StringBuilder appendDetail(Object builder, Object value) {
        // Cell 4; the outermost append in the not-found message, called last in the nesting.
        Linkage link = Linkage.cells.get(4);
        if(link == null) {
            try {
                link = Linkage.keep(4,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(4, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (StringBuilder)site.getTarget().invokeExact(builder, value);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType appendType() {
        // Two Object parameters and a StringBuilder result, so the three append wrappers can be
        // nested, each taking the previous builder.
        Class<?>[] paramTypes = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, paramTypes);
    }

    private static StringBuilder appendText(Object builder, Object value) {
        // Cell 5; the middle append, receiving the builder that appendMessage returns.
        Linkage link = Linkage.cells.get(5);
        if(link == null) {
            try {
                link = Linkage.keep(5,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(5, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (StringBuilder)site.getTarget().invokeExact(builder, value);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder appendMessage(Object builder, Object value) {
        // Cell 6; the innermost append, the first to run, writing into the fresh builder created
        // in execute.
        Linkage link = Linkage.cells.get(6);
        if(link == null) {
            try {
                link = Linkage.keep(6,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(6, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (StringBuilder)site.getTarget().invokeExact(builder, value);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList infoMessages() {
        // Cell 7; supplies the info-exception text that opens the not-found message.
        Linkage link = Linkage.cells.get(7);
        if(link == null) {
            try {
                link = Linkage.keep(7,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(7, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList notFoundMessages() {
        // Cell 8; supplies the license-not-found text that closes the not-found message.
        Linkage link = Linkage.cells.get(8);
        if(link == null) {
            try {
                link = Linkage.keep(8,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(8, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Optional wrapOptional(Object value) {
        // Cell 9; the raw Optional return type is checked as-is against optionalType, and execute
        // relies on the target's result for its return value.
        Linkage link = Linkage.cells.get(9);
        if(link == null) {
            try {
                link = Linkage.keep(9,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", optionalType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(9, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (Optional)site.getTarget().invokeExact(value);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType optionalType() {
        Class<?>[] paramTypes = {Object.class};
        return MethodType.methodType(Optional.class, paramTypes);
    }

    private static LicenseDefaultProps.IMessagesList descriptionMessages() {
        // Cell 10; feeds description_info into getDescription.
        Linkage link = Linkage.cells.get(10);
        if(link == null) {
            try {
                link = Linkage.keep(10,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(10, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList systemInMessages() {
        // Cell 11; its use_system_in combines the description with a decoded value.
        Linkage link = Linkage.cells.get(11);
        if(link == null) {
            try {
                link = Linkage.keep(11,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(11, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int parameterHash(Object parameter) {
        // Cell 12; its int result chooses the case in getParameterDescription before the
        // confirming comparison.
        Linkage link = Linkage.cells.get(12);
        if(link == null) {
            try {
                link = Linkage.keep(12,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(12, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            // The int cast must match hashType's primitive return exactly, since invokeExact does
            // no boxing or conversion.
            return (int)site.getTarget().invokeExact(parameter);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hashType() {
        Class<?>[] paramTypes = {Object.class};
        return MethodType.methodType(int.class, paramTypes);
    }

    private static boolean matchesName(Object parameter, Object expected) {
        // Cell 13; confirms the first case in getParameterDescription.
        Linkage link = Linkage.cells.get(13);
        if(link == null) {
            try {
                link = Linkage.keep(13,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(13, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (boolean)site.getTarget().invokeExact(parameter, expected);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType booleanPairType() {
        // Two Object parameters and a primitive boolean result, shared by both confirming
        // comparisons.
        Class<?>[] paramTypes = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, paramTypes);
    }

    private static boolean matchesPath(Object parameter, Object expected) {
        // Cell 14; confirms the second case, with the same site type as matchesName but a separate
        // cell.
        Linkage link = Linkage.cells.get(14);
        if(link == null) {
            try {
                link = Linkage.keep(14,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(14, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (boolean)site.getTarget().invokeExact(parameter, expected);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList licenseMessages() {
        // Cell 15; supplies license_name, which maybeSystemInMessages then wraps for parameter
        // index 0.
        Linkage link = Linkage.cells.get(15);
        if(link == null) {
            try {
                link = Linkage.keep(15,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(15, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList maybeSystemInMessages() {
        // Cell 16; wraps the license-name text for the name parameter's description.
        Linkage link = Linkage.cells.get(16);
        if(link == null) {
            try {
                link = Linkage.keep(16,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(16, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList pathMessages() {
        // Cell 17; supplies the path parameter's description.
        Linkage link = Linkage.cells.get(17);
        if(link == null) {
            try {
                link = Linkage.keep(17,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(17, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String separator() {
        // Cell 18; the joiner separator, read once per getInfo call.
        Linkage link = Linkage.cells.get(18);
        if(link == null) {
            try {
                link = Linkage.keep(18,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(18, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (String)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringType() {
        Class<?>[] paramTypes = {};
        return MethodType.methodType(String.class, paramTypes);
    }

    private static LicenseDefaultProps.IMessagesList customerInfoMessages() {
        // Cell 19; the heading of the customer section.
        Linkage link = Linkage.cells.get(19);
        if(link == null) {
            try {
                link = Linkage.keep(19,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(19, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList firstnameMessages() {
        // Cells 20 to 33 hold the label lists for the customer fields in the order getInfo reads
        // them; this one is the first-name label.
        Linkage link = Linkage.cells.get(20);
        if(link == null) {
            try {
                link = Linkage.keep(20,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(20, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList middlenameMessages() {
        // Cell 21; middle-name label.
        Linkage link = Linkage.cells.get(21);
        if(link == null) {
            try {
                link = Linkage.keep(21,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(21, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList lastnameMessages() {
        // Cell 22; last-name label.
        Linkage link = Linkage.cells.get(22);
        if(link == null) {
            try {
                link = Linkage.keep(22,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(22, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList emailMessages() {
        // Cell 23; email label.
        Linkage link = Linkage.cells.get(23);
        if(link == null) {
            try {
                link = Linkage.keep(23,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(23, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList enterpriseMessages() {
        // Cell 24; enterprise label.
        Linkage link = Linkage.cells.get(24);
        if(link == null) {
            try {
                link = Linkage.keep(24,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(24, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList countryMessages() {
        // Cell 25; country label.
        Linkage link = Linkage.cells.get(25);
        if(link == null) {
            try {
                link = Linkage.keep(25,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(25, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList zipCodeMessages() {
        // Cell 26; zip-code label.
        Linkage link = Linkage.cells.get(26);
        if(link == null) {
            try {
                link = Linkage.keep(26,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(26, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList stateMessages() {
        // Cell 27; state label.
        Linkage link = Linkage.cells.get(27);
        if(link == null) {
            try {
                link = Linkage.keep(27,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(27, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList areaMessages() {
        // Cell 28; area label.
        Linkage link = Linkage.cells.get(28);
        if(link == null) {
            try {
                link = Linkage.keep(28,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(28, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList townMessages() {
        // Cell 29; town label.
        Linkage link = Linkage.cells.get(29);
        if(link == null) {
            try {
                link = Linkage.keep(29,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(29, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList streetMessages() {
        // Cell 30; street label.
        Linkage link = Linkage.cells.get(30);
        if(link == null) {
            try {
                link = Linkage.keep(30,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(30, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList houseMessages() {
        // Cell 31; house label.
        Linkage link = Linkage.cells.get(31);
        if(link == null) {
            try {
                link = Linkage.keep(31,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(31, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList buildingMessages() {
        // Cell 32; building label.
        Linkage link = Linkage.cells.get(32);
        if(link == null) {
            try {
                link = Linkage.keep(32,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(32, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList apartmentMessages() {
        // Cell 33; the label used for the customer's room value.
        Linkage link = Linkage.cells.get(33);
        if(link == null) {
            try {
                link = Linkage.keep(33,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(33, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String formatReleaseDate(Object format, Object date) {
        // Cell 34; takes the local SimpleDateFormat and the release date, and is only reached when
        // the date is non-null.
        Linkage link = Linkage.cells.get(34);
        if(link == null) {
            try {
                link = Linkage.keep(34,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", formatDateType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(34, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (String)site.getTarget().invokeExact(format, date);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType formatDateType() {
        Class<?>[] paramTypes = {Object.class, Object.class};
        return MethodType.methodType(String.class, paramTypes);
    }

    private static LicenseDefaultProps.IMessagesList releaseDateMessages() {
        // Cell 35; label for the release-date line.
        Linkage link = Linkage.cells.get(35);
        if(link == null) {
            try {
                link = Linkage.keep(35,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(35, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList boxInfoMessages() {
        // Cell 36; heading of the box section.
        Linkage link = Linkage.cells.get(36);
        if(link == null) {
            try {
                link = Linkage.keep(36,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(36, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList descrMessages() {
        // Cell 37; label for the box description.
        Linkage link = Linkage.cells.get(37);
        if(link == null) {
            try {
                link = Linkage.keep(37,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(37, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList serialMessages() {
        // Cell 38; label for the serial.
        Linkage link = Linkage.cells.get(38);
        if(link == null) {
            try {
                link = Linkage.keep(38,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(38, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static LicenseDefaultProps.IMessagesList codeMessages() {
        // Cell 39; label for the box code.
        Linkage link = Linkage.cells.get(39);
        if(link == null) {
            try {
                link = Linkage.keep(39,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(39, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (LicenseDefaultProps.IMessagesList)site.getTarget().invokeExact();
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String builderToString(Object builder) {
        // Cell 40; produces getInfo's final text from the builder.
        Linkage link = Linkage.cells.get(40);
        if(link == null) {
            try {
                link = Linkage.keep(40,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(40, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (String)site.getTarget().invokeExact(builder);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean isEmpty(Object value) {
        // Cell 41; getLine calls it only after ruling out null.
        Linkage link = Linkage.cells.get(41);
        if(link == null) {
            try {
                link = Linkage.keep(41,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(41, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (boolean)site.getTarget().invokeExact(value);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType booleanType() {
        Class<?>[] paramTypes = {Object.class};
        return MethodType.methodType(boolean.class, paramTypes);
    }

    private static String formatLine(Object format, Object[] arguments) {
        // Cell 42, the highest index, so the cells array must keep at least 43 entries.
        Linkage link = Linkage.cells.get(42);
        if(link == null) {
            try {
                link = Linkage.keep(42,
                        Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", formatLineType(), ""),
                        null);
            } catch(LinkageError error) {
                link = Linkage.keep(42, null, error);
            }
        }

        try {
            CallSite site = (CallSite)link.get();
            return (String)site.getTarget().invokeExact(format, arguments);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType formatLineType() {
        // The Object[] parameter type must match exactly: getLine passes a real array, not
        // separate arguments.
        Class<?>[] paramTypes = {Object.class, Object[].class};
        return MethodType.methodType(String.class, paramTypes);
    }


    // Lazily linked call sites, one cell per site; a linkage failure is cached and rethrown.
    private static final class Linkage {
        /**
         * Indices 0 to 42 are each used by exactly one wrapper; a new site needs an unused index
         * and a larger array, or two wrappers would share one cached site.
         */
        static final AtomicReferenceArray<InfoLicenseCommand.Linkage> cells =
                new AtomicReferenceArray(43);
        /**
         * Callers set either value or error and leave the other null; get checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new entry only if the cell is still empty, and the stored entry
         * is then re-read; if two threads link cell 3 at once, both build sites, but both return
         * whichever was stored first.
         */
        static InfoLicenseCommand.Linkage keep(
                int index, Object value, LinkageError error) {
            InfoLicenseCommand.Linkage.cells.compareAndSet(
                    index, null, new InfoLicenseCommand.Linkage(value, error));
            return InfoLicenseCommand.Linkage.cells.get(index);
        }

        /**
         * The cached error is thrown on every call, so a site that failed to link is never retried
         * while the class is loaded.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args arrive as lookup, site name, site type, encoded argument, so args[2] is the
         * MethodType the caller will use with invokeExact.
         */
        static Object link(MethodHandle bootstrapper, Object... args) {
            try {
                Object made = bootstrapper.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that has at least two
         * parameters; the result is passed through an identity handle for the class in args[2],
         * which checks its type at run time.
         */
        static Object constant(MethodHandle bootstrapper, Object... args) {
            try {
                if (bootstrapper.type().parameterCount() < 2
                        || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Object made = bootstrapper.invokeWithArguments(args);
                    return MethodHandles.identity((Class)args[2]).invoke(made);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError; an existing LinkageError cause
         * is reused as is, so no new wrapper is created for it.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) {
                error = (LinkageError)e.getCause();
            } else {
                // The default is replaced by at most one of the three more specific errors, since
                // the exception types tested below are disjoint.
                error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
                // Keeps the deepest cause available: the original exception's cause if it has one,
                // otherwise the exception itself.
                error.initCause(e.getCause() == null ? (Throwable) e : e.getCause());
            }
            return (LinkageError)error;
        }

        /**
         * The cast to T is erased, so any throwable, checked or not, is rethrown unchanged; the
         * method never returns, and its RuntimeException return type lets callers write throw so
         * the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

}
