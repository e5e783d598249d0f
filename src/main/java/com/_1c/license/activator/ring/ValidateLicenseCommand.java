/*
 * Validates a license permit as a framework command. execute finds the permit by an optional name
 * and path, compares the computer data in the permit's request with the ComputerInfo obtained
 * through the lifecycle object, then verifies the permit's signature. A hardware difference fails
 * with code 1 and a bad signature with code 2. Nearly every library call and message lookup goes
 * through a private static helper that links a call site on first use. uH turns a coded string
 * into a target class, method name and descriptor and returns a ConstantCallSite, while Linkage
 * caches each site, or its failure, in a fixed slot.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.crypt.CryptException;
import com._1c.license.activator.crypt.DigestValidator;
import com._1c.license.activator.crypt.StreamException;
import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.CompareProps;
import com._1c.license.activator.hard.ComparedComputerInfo;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.hard.ComputerInfoException;
import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.hard.OsFamily;
import com._1c.license.activator.hard.OsFamilyInfo;
import com._1c.ring.framework.context.IFrameworkLogger;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;
import com.google.common.base.Strings;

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

public final class ValidateLicenseCommand implements ICommand<String> {

  /**
   * Set once, when the class is initialized, from the value C returns.
   */
  private static final String TABS = LoggingUncaughtExceptionHandler$PutLicenseCommand.C("");

  /**
   * Assigned from q both here and again in the constructor, so each instance holds what q returns
   * at construction time.
   */
  private String rsaKey = ListLicenseCommand$ListLicenseCommand.q("");

  /**
   * Optional license name; null or empty makes execute choose the message without a name,
   * otherwise the name goes into the message and into findPermit.
   */
  @NamedParam(name = "name")
  private String name;

  /**
   * License location; when it is null, execute fills it from LicensePath and the value then stays
   * on this instance.
   */
  @NamedParam(name = "path")
  private File path;

  /**
   * Must be injected before execute runs, because it is handed straight to ActivateLifecycle.
   */
  @Inject
  private IFrameworkLogger logger;

  public ValidateLicenseCommand() {
    rsaKey = ListLicenseCommand$ListLicenseCommand.q("");
  }

  /**
   * Runs the checks in a fixed order: locate the permit, compare hardware, then verify the
   * signature. Each failure ends in a CommandFailedException, and the success text prepared at the
   * start is returned only when all three pass.
   */
  @Override
  @Nonnull
  public Optional<String> execute() throws CommandFailedException {
    // Wraps the logger and the process's standard input and output; the same object is given to
    // findPermit and later to checkHard for the current computer data.
    ActivateLifecycle stats = new ActivateLifecycle(logger, System.in, System.out);

    // The result text is built before any check runs, but it is only returned if every later step
    // succeeds.
    String result = Strings.isNullOrEmpty(name)
        ? messagesForUnknownCorrect().license_unknow_correct()
        : messagesForCorrect().license_correct(name);

    LicensePermit perm;
    // Any exception from resolving the default path or from findPermit is rethrown with the
    // validate_exception message and the original exception as cause.
    try {
      if (path == null) {
        path = new LicensePath().getPath();
      }
      perm = findPermit(stats, path, name);
    } catch (Exception e) {
      throw new CommandFailedException(messagesForFailure().validate_exception(), e);
    }

    // A null permit means nothing matched. The message is assembled by feeding a new StringBuilder
    // through the linked helpers, innermost call first: header text, then C's value, then the
    // not-found text, and finally converting it to a String.
    if (perm == null) {
      throw new CommandFailedException(builderToString(append(appendPrefix(appendValidateException(
          new StringBuilder(),
          messagesForNotFoundHeader().validate_exception()),
          LoggingUncaughtExceptionHandler$PutLicenseCommand.C("")),
          messagesForNotFound().license_not_found())));
    }

    // Hardware is compared before the signature, so a machine difference is reported with code 1
    // even when the signature would also fail.
    checkHard(perm, stats);
    checkSign(perm);

    return wrapOptional(result);
  }

  /**
   * Fills the use_system_in template with the validate description and the value q returns.
   */
  @Override
  public final String getDescription() {
    return messagesForSystemIn().use_system_in(messagesForDescription().description_validate(),
        ListLicenseCommand$ListLicenseCommand.q(""));
  }

  /**
   * Maps a parameter name to its help text in two steps: the first switch turns the name into a
   * label, and the second picks the text by label. An unknown name leaves the label at "-1" and
   * the method returns null.
   */
  @Override
  public final String getParameterDescription(String paramName) {
    String target = "-1";
    // dispatch on the hash code of the parameter name
    switch (parameterKey(paramName)) {
    // Landing in this case is not enough on its own: isName must also confirm the name, otherwise
    // target stays "-1" and null is returned.
    case 3373707:
      if (isName(paramName, ListLicenseCommand$ListLicenseCommand.q(""))) {
        target = "0";
      }
      break;
    // Same two-step test as the case above, confirmed through isPath.
    case 3433509:
      if (isPath(paramName, ListLicenseCommand$ListLicenseCommand.q(""))) {
        target = "1";
      }
      break;
    default:
      break;
    }

    switch (target) {
    case "0":
      // Wraps the license_name text in the maybe_system_in_license template.
      return messagesForMaybeSystemIn().maybe_system_in_license(messagesForLicenseName().license_name());

    case "1":
      return messagesForPath().path();
    }
    return null;
  }

  /**
   * Builds comparable property sets from the permit's recorded computer and from the lifecycle's
   * ComputerInfo under the same OS family. It lists every added and removed resource and throws
   * with code 1 if either list is non-empty.
   */
  private void checkHard(final LicensePermit perm, final ActivateLifecycle stats)
      throws ComputerInfoException {
    OsFamily systemOs = new OsFamilyInfo().getOsFamily();
    // The permit's side is the receiver of getDiff and the lifecycle's side is its argument; both
    // are built with the single OS family read once above.
    ComparedComputerInfo comp = new CompareProps.Builder()
        .computerInfo(perm.getRequest().getComputer(), systemOs).build()
        .getDiff(new CompareProps.Builder().computerInfo(lifecycleComputer(stats), systemOs)
            .build());

    // fails collects the lines for added resources and removes the lines for removed ones;
    // removedBuilder is just an alias for whichever buffer the current loop is filling.
    StringBuilder fails = new StringBuilder();
    StringBuilder removedBuilder;
    if (!comp.getAdded().isEmpty()) {
      removedBuilder = fails;

      // The raw cast lets each element be read as a CompResource; an element of any other class
      // fails here with ClassCastException. Each line is formatted from a pattern returned by C,
      // another C value, the resource's name and value, and addedSuffix.
      for (CompResource compared : (List<CompResource>) (List) comp.getAdded()) {
        appendAddedLine(removedBuilder,
            formatAdded(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), new Object[] {
                LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), compared.getName(),
                compared.getValue(), addedSuffix() }));
      }
    }

    StringBuilder removes = new StringBuilder();
    if (!comp.getRemoved().isEmpty()) {
      removedBuilder = removes;

      // Mirrors the added loop, writing into removes with the removed-side pattern and suffix.
      for (CompResource compared : (List<CompResource>) (List) comp.getRemoved()) {
        appendRemovedLine(removedBuilder,
            formatRemoved(LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), new Object[] {
                LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""), compared.getName(),
                compared.getValue(), removedSuffix() }));
      }
    }

    // Sections are only added for non-empty buffers. Example: two added resources and none removed
    // give sb just the added section, which is its header plus both lines. With both buffers
    // empty, sb stays empty and the method returns normally.
    StringBuilder sb = new StringBuilder();
    if (addedLength(fails) > 0) {
      appendAddedSection(sb, messagesForAdded().added(toText(appendBuilder(
          appendHeader(new StringBuilder(), addedHeader()),
          addedText(fails)))));
    }
    if (removedLength(removes) > 0) {
      appendRemovedSection(sb, messagesForRemoved().removed(removedText(appendRemovedBody(
          appendRemovedStart(new StringBuilder(), removedHeader()),
          removedBuilderText(removes)))));
    }
    // Code 1 marks a hardware difference, separate from code 2 thrown by checkSign.
    if (checkLength(sb) > 0) {
      throw new CommandFailedException(1, errorText(sb));
    }
  }

  /**
   * Checks the permit's signature over its request with a DigestValidator built from q's value. A
   * false result throws with code 2, while crypt and stream failures propagate as their own
   * exception types.
   */
  private void checkSign(@Nonnull final LicensePermit perm)
      throws CryptException, StreamException {
    final DigestValidator val = new DigestValidator(ListLicenseCommand$ListLicenseCommand.q(""));
    if (!val.validate(perm.getRequest(), perm.getSign())) {
      throw new CommandFailedException(2, messagesForDigestError().digest_error());
    }
  }

  // Decodes the target class, method name and descriptor from the encoded info and links a constant call site.
  @SuppressWarnings("all")
  private static Object uH(Object caller, Object name, Object type, Object info) {
    Exception e = null;
    // once is set at the top of the first pass, so the body runs a single time. After a caught
    // exception, continue re-tests the condition, leaves the loop and reaches the
    // BootstrapMethodError below.
    boolean once = false;
    while (!once) {
      MethodHandle handle;
      try {
        once = true;
        int m0 = 0;
        int m1 = 0;
        int m2 = 0;
        int m3 = 0;
        // The key comes from the first eight characters of the call-site name, packed two per int
        // with the odd-index character in the high 16 bits. A name shorter than eight characters
        // fails with an index exception, and therefore with BootstrapMethodError.
        int[] key = new int[4];

        char[] varName;
        // name may arrive as a char[] or a String; for a String the cast throws
        // ClassCastException, which is caught and replaced by the String's characters.
        try {
          varName = (char[]) name;
        } catch (Exception e1) {
          varName = ((String) name).toCharArray();
        }
        key[0] = varName[1] << 16 | varName[0];
        key[1] = varName[3] << 16 | varName[2];
        key[2] = varName[5] << 16 | varName[4];
        key[3] = varName[7] << 16 | varName[6];

        char[] value;
        // Same fallback for info; when info is already a char[], that very array is rewritten in
        // place by the loop below.
        try {
          value = (char[]) info;
        } catch (Exception e1) {
          value = ((String) info).toCharArray();
        }

        // Each character is XORed with 16 bits taken from one of four accumulators. Before
        // characters 0, 8, 16 and so on, the accumulators advance through 48 mixing rounds, so
        // each block of eight characters shares one accumulator state.
        int length = value.length;
        for (int i = 0; i < length; i++) {
          if ((i % 8) == 0) {
            for (int j = 0; j <= 47; j++) {
              m1 += m0 + (m0 << 6 ^ m0 >> 8) + (key[j % 4] + j);
              m0 += m1 + (m1 << 6 ^ m1 >> 8) + (key[j % 4] + j);
              m3 += m2 + (m2 << 6 ^ m2 >> 8) + (key[j % 4] + j);
              m2 += m3 + (m3 << 6 ^ m3 >> 8) + (key[j % 4] + j);
            }
          }
          // Positions 0 and 4 use bits 16 to 31 of m0, 1 and 5 the low half of m1, 2 and 6 bits 16
          // to 31 of m2, and 3 and 7 the low half of m3; the char cast keeps the low 16 bits of
          // each XOR.
          switch (i % 8) {
          case 0:
            value[i] = (char) (m0 >> 16 ^ value[i]);
            break;
          case 1:
            value[i] = (char) (m1 ^ value[i]);
            break;
          case 2:
            value[i] = (char) (m2 >> 16 ^ value[i]);
            break;
          case 3:
            value[i] = (char) (m3 ^ value[i]);
            break;
          case 4:
            value[i] = (char) (m0 >> 16 ^ value[i]);
            break;
          case 5:
            value[i] = (char) (m1 ^ value[i]);
            break;
          case 6:
            value[i] = (char) (m2 >> 16 ^ value[i]);
            break;
          case 7:
            value[i] = (char) (m3 ^ value[i]);
            break;
          default:
            break;
          }
        }

        // Decoded layout: value[0] is a selector, value[1] is the class-name length, and the class
        // name starts at index 2; the next char holds the method-name length, and the descriptor
        // is everything after the method name. Example: value[1]=5 and value[7]=3 give a class
        // name at 2..6, a method name at 8..10 and a descriptor from 11 to the end.
        Class<?> dynamicClass = Class.forName(new String(value, 2, value[1]));
        Object[] av = new Object[] { new String(value, value[1] + 3, value[value[1] + 2]),
            MethodType.fromMethodDescriptorString(new String(value,
                value[1] + value[value[1] + 2] + 3,
                value.length - (value[1] + value[value[1] + 2] + 3)),
                ValidateLicenseCommand.class.getClassLoader()) };

        // One selector value picks findStatic; every other value uses findVirtual, whose handle
        // takes the receiver as its first parameter.
        switch (value[0]) {
        case '\u00b8':
          av[0] = ((MethodHandles.Lookup) caller).findStatic(dynamicClass, (String) av[0],
              (MethodType) av[1]);
          break;

        default:
          av[0] = ((MethodHandles.Lookup) caller).findVirtual(dynamicClass, (String) av[0],
              (MethodType) av[1]);
          break;
        }
        // asType adapts the handle to the type the call site asks for; an impossible conversion
        // throws WrongMethodTypeException, which is caught like any other failure.
        handle = ((MethodHandle) av[0]).asType((MethodType) type);
      } catch (Exception e1) {
        e = e1;
        continue;
      }
      // A ConstantCallSite fixes its target, so each slot's site resolves once and never changes
      // afterwards.
      return new ConstantCallSite(handle);
    }

    throw new BootstrapMethodError();
  }

  /**
   * Slot 0. Each helper of this shape reads its own slot in Linkage.cells, links a call site on
   * first use through bootstrap and Linkage.site, and then invokes that site's target. Slot
   * numbers must be unique and below 46.
   */
  private static LicenseDefaultProps.IMessagesList messagesForUnknownCorrect() {
    Linkage linked = Linkage.cells.get(0);
    // If threads race on first use, several may link, but keep stores only the first result, so
    // every caller ends up with the same call site or the same error.
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact requires the symbolic type of this call, fixed by the cast and the argument
      // list, to equal messagesType(); site has already checked the target against that same type.
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      // pass rethrows any Throwable unchanged, including checked ones, without wrapping it.
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves and caches in slot 1 a static method of this class that takes four Objects and
   * returns Object, which is the shape of uH. Every other helper links its site through this
   * handle.
   */
  private static MethodHandle bootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(ValidateLicenseCommand.class, "", bootstrapType()),
            null);
      } catch (ReflectiveOperationException e) {
        // A reflective lookup failure is converted to the matching LinkageError so it can be
        // cached and rethrown like any other.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    // If the lookup failed, this throws the cached error; each helper catches it as a LinkageError
    // and caches it in its own slot too.
    return (MethodHandle) linked.value();
  }

  /**
   * Must match uH's parameter and return types exactly, since findStatic resolves by exact type.
   */
  private static MethodType bootstrapType() {
    Class<?>[] args = new Class<?>[] { Object.class, Object.class, Object.class,
        Object.class };
    return MethodType.methodType(Object.class, args);
  }

  /**
   * Type for helpers that take no arguments and return IMessagesList.
   */
  private static MethodType messagesType() {
    Class<?>[] args = new Class<?>[] {};
    return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, args);
  }

  /**
   * Slot 2; same pattern as slot 0, with the result used for the message that includes the name.
   */
  private static LicenseDefaultProps.IMessagesList messagesForCorrect() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 3; passes the lifecycle, the path and the name as Objects, and execute treats a null
   * result as no match.
   */
  private static LicensePermit findPermit(Object arg0, Object arg1, Object arg2) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", permitType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      return (LicensePermit) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1, arg2);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * The parameters are plain Object so the helper's declared signature and this type agree for
   * invokeExact.
   */
  private static MethodType permitType() {
    Class<?>[] args = new Class<?>[] { Object.class, Object.class, Object.class };
    return MethodType.methodType(LicensePermit.class, args);
  }

  private static LicenseDefaultProps.IMessagesList messagesForFailure() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 5, type (Object)String; execute passes it the outermost builder of the not-found chain.
   */
  private static String builderToString(Object arg0) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by every helper that takes one Object and returns a String: slots 5, 29, 33, 37, 41 and
   * 44.
   */
  private static MethodType objectToStringType() {
    Class<?>[] args = new Class<?>[] { Object.class };
    return MethodType.methodType(String.class, args);
  }

  /**
   * Slot 6; the outermost step of execute's chain, adding the not-found text.
   */
  private static StringBuilder append(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by every two-argument helper that returns StringBuilder; in each use in this class the
   * first argument is the builder being extended.
   */
  private static MethodType appendType() {
    Class<?>[] args = new Class<?>[] { Object.class, Object.class };
    return MethodType.methodType(StringBuilder.class, args);
  }

  /**
   * Slot 7; the middle step of execute's chain, adding C's value.
   */
  private static StringBuilder appendPrefix(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 8; the first step of execute's chain, given the fresh builder and the header text.
   */
  private static StringBuilder appendValidateException(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 9; supplies the messages used for the not-found header.
   */
  private static LicenseDefaultProps.IMessagesList messagesForNotFoundHeader() {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(9, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 10; supplies the license_not_found text.
   */
  private static LicenseDefaultProps.IMessagesList messagesForNotFound() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(10, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 11; execute's only normal return value comes from here, given the success text.
   */
  private static Optional wrapOptional(Object arg0) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", optionalType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(11, null, e);
      }
    }
    try {
      return (Optional) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Type (Object)Optional, matching the raw Optional cast in wrapOptional.
   */
  private static MethodType optionalType() {
    Class<?>[] args = new Class<?>[] { Object.class };
    return MethodType.methodType(Optional.class, args);
  }

  /**
   * Slot 12; supplies description_validate for getDescription.
   */
  private static LicenseDefaultProps.IMessagesList messagesForDescription() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(12, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 13; supplies the use_system_in template.
   */
  private static LicenseDefaultProps.IMessagesList messagesForSystemIn() {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(13, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 14; its int result selects the case in getParameterDescription's first switch.
   */
  private static int parameterKey(Object arg0) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", intType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(14, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by slots 14, 27, 35 and 43, each taking one Object and returning an int.
   */
  private static MethodType intType() {
    Class<?>[] args = new Class<?>[] { Object.class };
    return MethodType.methodType(int.class, args);
  }

  /**
   * Slot 15; its boolean result confirms the first case.
   */
  private static boolean isName(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", equalsType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(15, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by slots 15 and 16.
   */
  private static MethodType equalsType() {
    Class<?>[] args = new Class<?>[] { Object.class, Object.class };
    return MethodType.methodType(boolean.class, args);
  }

  /**
   * Slot 16; its boolean result confirms the second case.
   */
  private static boolean isPath(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", equalsType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(16, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 17; supplies license_name.
   */
  private static LicenseDefaultProps.IMessagesList messagesForLicenseName() {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(17, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 18; supplies the maybe_system_in_license template.
   */
  private static LicenseDefaultProps.IMessagesList messagesForMaybeSystemIn() {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(18, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 19; supplies the path description.
   */
  private static LicenseDefaultProps.IMessagesList messagesForPath() {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(19, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 20; given the lifecycle object, returns the ComputerInfo that checkHard compares with the
   * one in the permit's request.
   */
  private static ComputerInfo lifecycleComputer(Object arg) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", computerInfoType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(20, null, e);
      }
    }
    try {
      return (ComputerInfo) ((CallSite) linked.value()).getTarget().invokeExact(arg);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Type (Object)ComputerInfo for slot 20.
   */
  private static MethodType computerInfoType() {
    Class<?>[] args = new Class<?>[] { Object.class };
    return MethodType.methodType(ComputerInfo.class, args);
  }

  /**
   * Slot 21; adds one formatted added-resource line to fails.
   */
  private static StringBuilder appendAddedLine(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(21, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 22; takes a pattern and an argument array and returns the formatted line.
   */
  private static String formatAdded(Object arg0, Object[] arg1) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", formatType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(22, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * The second parameter is Object[], not Object, to match the declared parameter of both format
   * helpers; invokeExact rejects any mismatch.
   */
  private static MethodType formatType() {
    Class<?>[] args = new Class<?>[] { Object.class, Object[].class };
    return MethodType.methodType(String.class, args);
  }

  /**
   * Slot 23; supplies the last format argument for each added line.
   */
  private static String addedSuffix() {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(23, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by slots 23, 26, 32 and 40, which take no arguments and return a String.
   */
  private static MethodType stringType() {
    Class<?>[] args = new Class<?>[] {};
    return MethodType.methodType(String.class, args);
  }

  /**
   * Slot 24; adds one formatted removed-resource line to removes.
   */
  private static StringBuilder appendRemovedLine(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(24, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 25; formats a removed-resource line.
   */
  private static String formatRemoved(Object arg0, Object[] arg1) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", formatType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(25, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 26; supplies the last format argument for each removed line.
   */
  private static String removedSuffix() {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(26, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 27; its result on fails decides whether the added section is written.
   */
  private static int addedLength(Object arg0) {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", intType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(27, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 28; appends the finished added section to sb.
   */
  private static StringBuilder appendAddedSection(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(28, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 29; turns the added header and body builder into the text passed to messagesForAdded.
   */
  private static String toText(Object arg0) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(29, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 30; appends the added lines after the header.
   */
  private static StringBuilder appendBuilder(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(30, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 31; starts the added section builder with its header.
   */
  private static StringBuilder appendHeader(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(31, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 32; supplies the header for the added section.
   */
  private static String addedHeader() {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(32, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 33; turns fails into the text of the added lines.
   */
  private static String addedText(Object arg0) {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(33, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 34; supplies the added template.
   */
  private static LicenseDefaultProps.IMessagesList messagesForAdded() {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(34, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 35; its result on removes decides whether the removed section is written.
   */
  private static int removedLength(Object arg0) {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", intType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(35, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 36; appends the finished removed section to sb.
   */
  private static StringBuilder appendRemovedSection(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(36, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 37; turns the removed header and body builder into text.
   */
  private static String removedText(Object arg0) {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.keep(37,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(37, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 38; appends the removed lines after the header.
   */
  private static StringBuilder appendRemovedBody(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.keep(38,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(38, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 39; starts the removed section builder with its header.
   */
  private static StringBuilder appendRemovedStart(Object arg0, Object arg1) {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(39, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.value()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 40; supplies the header for the removed section.
   */
  private static String removedHeader() {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(40, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 41; turns removes into the text of the removed lines.
   */
  private static String removedBuilderText(Object arg0) {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.keep(41,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(41, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 42; supplies the removed template.
   */
  private static LicenseDefaultProps.IMessagesList messagesForRemoved() {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage.keep(42,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(42, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 43; a positive result on sb is what makes checkHard throw.
   */
  private static int checkLength(Object arg0) {
    Linkage linked = Linkage.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage.keep(43,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", intType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(43, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 44; turns sb into the code-1 exception message.
   */
  private static String errorText(Object arg0) {
    Linkage linked = Linkage.cells.get(44);
    if (linked == null) {
      try {
        linked = Linkage.keep(44,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(44, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.value()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 45, the last index of the 46-slot array; supplies digest_error.
   */
  private static LicenseDefaultProps.IMessagesList messagesForDigestError() {
    Linkage linked = Linkage.cells.get(45);
    if (linked == null) {
      try {
        linked = Linkage.keep(45,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(45, null, e);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.value()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  // Caches each resolved call site (or its linkage failure) in its own slot.
  private static final class Linkage {

    /**
     * One cell per helper, indexed 0 to 45; slot 1 holds the bootstrap handle rather than a call
     * site. Once a cell is set it is never replaced.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(46);
    /**
     * In every call of keep in this class exactly one of value and error is non-null: success
     * passes a null error, and failure passes a null value.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only writes an empty cell, and the re-read returns whatever won, so a losing
     * thread's result is discarded in favour of the stored one.
     */
    static Linkage keep(int idx, Object value, LinkageError error) {
      cells.compareAndSet(idx, null, new Linkage(value, error));
      return cells.get(idx);
    }

    /**
     * Rethrows the same cached error on every call, so a failed link fails identically each time.
     */
    Object value() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type, info) and accepts only a CallSite whose target
     * type equals arguments[2], the MethodType the helper passed. Any other result is rejected
     * here rather than failing later in invokeExact.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object callSite = bootstrap.invokeWithArguments(arguments);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup and which has at least two
     * parameters, and returns its result converted to the class in arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        MethodType type = bootstrap.type();
        if (type.parameterCount() < 2
            || type.parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle returns its input; invoke casts the bootstrap's result to that
        // class, so a result of another class fails with ClassCastException and becomes
        // BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective failure to its LinkageError counterpart: an existing LinkageError cause is
     * returned as it is. Otherwise illegal access, missing method and missing field each get their
     * own error, and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        result = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(error.getMessage());
      }
      // The new error's cause is the original cause when there is one, else the exception itself.
      result.initCause(error.getCause() == null ? error : error.getCause());
      return result;
    }

    /**
     * T is inferred as RuntimeException at each call, so checked throwables escape without being
     * declared. The RuntimeException return type lets callers write throw Linkage.pass(t), so the
     * compiler sees the path end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable exception)
        throws T {
      throw (T) exception;
    }
  }
}
