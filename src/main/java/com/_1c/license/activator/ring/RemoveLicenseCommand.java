/*
 * Removes one or all stored licenses under a given name and reports the outcome as localized text.
 * execute resolves the storage location (the path argument, or a default from LicensePath), asks
 * LicenseStorage to remove matching entries, and turns an exception or an empty result into
 * CommandFailedException. Message lookups, string building, hashing and key comparison all go
 * through private static helpers that each link one call site on first use and cache it in a slot
 * of the shared Linkage.cells array. The bootstrap method Ny resolves each site's target from an
 * encoded descriptor, so every helper depends on bootstrapHandle having linked Ny first.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.storage.LicenseStorage;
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

public final class RemoveLicenseCommand implements ICommand<String> {

  /**
   * Required license name; it is passed to LicenseStorage.removeLicense and also shown in the
   * success message.
   */
  @NamedParam(name = "name", required = true)
  private String name;
  /**
   * Optional storage location; when absent, execute fills it from LicensePath, so later calls on
   * the same instance reuse that value.
   */
  @NamedParam(name = "path")
  private File path;
  /**
   * Flag passed unchanged to removeLicense next to the name; it is false when the parameter is
   * omitted.
   */
  @NamedParam(name = "all")
  private boolean all;

  @Override
  @Nonnull
  public Optional<String> execute() throws CommandFailedException {

    // Raw list of whatever removeLicense reports as removed; only its emptiness is inspected.
    List removedLicences;
    try {
      // Resolving the default inside the try means a failure in LicensePath is reported the same
      // way as a storage failure.
      if (path == null) {
        path = new LicensePath().getPath();
      }
      // Both constructing LicenseStorage and removing run inside the try, so any exception from
      // either becomes one CommandFailedException with the cause kept.
      removedLicences = new LicenseStorage(path).removeLicense(name, all);
    } catch (Exception e) {
      throw new CommandFailedException(removeExceptionMessage().remove_exception(), e);
    }

    // An empty result, meaning nothing matched the name, is a failure rather than a silent
    // success.
    if (removedLicences.isEmpty()) {
      // The nested calls run innermost first: appendThird gets the new builder and the
      // remove-exception text, appendSecond gets its result and the q value, appendFirst gets that
      // result and the not-found text, and toText converts the final builder into the exception
      // message.
      throw new CommandFailedException(toText(appendFirst(appendSecond(appendThird(new StringBuilder(),
              removeExceptionText().remove_exception()), ListLicenseCommand$ListLicenseCommand.q("")),
              licenseNotFoundMessage().license_not_found())));
    }
    // Success wraps the license_removed text for the given name through the helper linked in cell
    // 8.
    return toOptional(licenseRemovedMessage().license_removed(name));
  }

  @Override
  public final String getDescription() {
    // Description text comes from the messages object linked in cell 10.
    return descriptionMessage().description_remove();
  }

  @Override
  public final String getParameterDescription(String parameterName) {

    // -1 marks an unrecognized parameter name and falls through to the null return below.
    int index = -1;
    // The int from hashOf only narrows the candidates; each case confirms with a full comparison,
    // because two different names can yield the same int.
    switch (hashOf(parameterName)) {
      case 96673:
        // A name with a matching int but failing this check leaves index at -1.
        if (matchesAllKey(parameterName, ActivateLifecycle$ListLicenseCommand.q(""))) {
          index = 2;
        }
        break;
      case 3373707:
        if (matchesNameKey(parameterName, ActivateLifecycle$ListLicenseCommand.q(""))) {
          index = 0;
        }
        break;
      case 3433509:
        if (matchesPathKey(parameterName, ActivateLifecycle$ListLicenseCommand.q(""))) {
          index = 1;
        }
        break;
      default:
        break;
    }
    // Mapping: 0 is the name parameter, 1 the path parameter, 2 the all flag, matching the order
    // of the fields.
    switch (index) {
      case 0:
        return licenseNameMessage().license_name();
      case 1:
        return pathMessage().path();
      case 2:
        return removeAllMessage().remove_all();
      // Unknown parameter names get null instead of an exception.
      default:
        return null;
    }
  }

  // Bootstrap method: decodes the packed owner class, method name and descriptor and links the call site.
  private static Object Ny(Object lookup, Object keyText, Object type, Object encoded) {
    MethodHandle handle;
    try {
      // Four 32-bit key words are built from the first eight chars of keyText, so a shorter key
      // fails with an index error and ends in BootstrapMethodError.
      int[] key = new int[4];
      char[] keyChars;
      try {
        // Accepts either a char array or a String; a wrong cast throws and falls back to the
        // String branch.
        keyChars = (char[]) keyText;
      } catch (Exception e) {
        keyChars = ((String) keyText).toCharArray();
      }
      // Each word packs two chars, the odd-indexed one in the high half: chars 0x0001 and 0x0002
      // at indexes 0 and 1 give 0x00020001.
      key[0] = keyChars[1] << 16 | keyChars[0];
      key[1] = keyChars[3] << 16 | keyChars[2];
      key[2] = keyChars[5] << 16 | keyChars[4];
      key[3] = keyChars[7] << 16 | keyChars[6];

      char[] data;
      try {
        // When encoded is a char array it is transformed in place; a String is copied by
        // toCharArray first.
        data = (char[]) encoded;
      } catch (Exception e) {
        data = ((String) encoded).toCharArray();
      }

      // Four running state words, reset on each call, so the same inputs always produce the same
      // output.
      int stateA = 0;
      int stateB = 0;
      int stateC = 0;
      int stateD = 0;
      int length = data.length;
      for (int i = 0; i < length; i++) {
        // The state is remixed once per block of eight chars, before the first char of each block.
        if (i % 8 == 0) {
          // 48 mixing rounds; round % 4 cycles through the key words, and adding round makes each
          // round's addend different.
          for (int round = 0; round <= 47; round++) {
            stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
            stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
            stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
            stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
          }
        }
        // Even positions XOR with the high 16 bits of a state word and odd positions with its low
        // 16 bits through the char cast, using A, B, C, D twice per block of eight.
        switch (i % 8) {
          case 0:
            data[i] = (char) (stateA >> 16 ^ data[i]);
            break;
          case 1:
            data[i] = (char) (stateB ^ data[i]);
            break;
          case 2:
            data[i] = (char) (stateC >> 16 ^ data[i]);
            break;
          case 3:
            data[i] = (char) (stateD ^ data[i]);
            break;
          case 4:
            data[i] = (char) (stateA >> 16 ^ data[i]);
            break;
          case 5:
            data[i] = (char) (stateB ^ data[i]);
            break;
          case 6:
            data[i] = (char) (stateC >> 16 ^ data[i]);
            break;
          case 7:
            data[i] = (char) (stateD ^ data[i]);
            break;
          default:
            break;
        }
      }

      // Decoded layout: data[0] is a tag, data[1] the owner class name length, and the name starts
      // at index 2.
      Class owner = Class.forName(new String(data, 2, data[1]));
      // The method name length sits right after the owner name, and the name itself follows it.
      String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
      // Example: owner length 3 occupies indexes 2 to 4, the name length is at 5 and the name
      // starts at 6; with name length 4 the descriptor starts at 3 + 4 + 3 = 10 and runs to the
      // end.
      int descriptorStart = data[1] + data[data[1] + 2] + 3;
      // Descriptor types are resolved through this class's loader.
      MethodType methodType = MethodType.fromMethodDescriptorString(
          new String(data, descriptorStart, data.length - descriptorStart),
          RemoveLicenseCommand.class.getClassLoader());
      MethodHandle target;
      // One tag value selects a static lookup; any other value is treated as a virtual method on
      // the owner.
      switch (data[0]) {
        case '\u00b8':
          target = ((MethodHandles.Lookup) lookup).findStatic(owner, methodName, methodType);
          break;
        default:
          target = ((MethodHandles.Lookup) lookup).findVirtual(owner, methodName, methodType);
          break;
      }
      // The target is adapted to the call-site type so that the caller's invokeExact matches.
      handle = target.asType((MethodType) type);
    } catch (Exception e) {
      // Every failure in decoding, lookup or adaptation becomes a BootstrapMethodError with no
      // cause attached.
      throw new BootstrapMethodError();
    }
    // A constant site fixes the target, so each helper resolves it at most once.
    return new ConstantCallSite(handle);
  }

  private static LicenseDefaultProps.IMessagesList removeExceptionMessage() {
    // Cell 0: an empty cell means not yet linked; linking runs the bootstrap and caches either the
    // call site or the LinkageError.
    Linkage linkObject = Linkage.cells.get(0);
    if (linkObject == null) {
      try {
        // The bootstrap receives the lookup, two fixed values and the expected MethodType;
        // Linkage.site reads the type at argument index 2 to check the result.
        linkObject = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(),
                ""), null);
      } catch (LinkageError e) {
        // A failed link is stored, so every later call rethrows the same error instead of linking
        // again.
        linkObject = Linkage.keep(0, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      // get throws a stored error; pass rethrows it unchanged.
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      // invokeExact needs the target's type to equal noArgMessagesType exactly, which Linkage.site
      // checked when linking.
      return (LicenseDefaultProps.IMessagesList) targetObject.invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap MethodHandle itself rather than a call site, and every other
    // helper calls this first.
    Linkage linkObject = Linkage.cells.get(1);
    if (linkObject == null) {
      try {
        // Looked up as a static method of this class with the four-Object signature from
        // bootstrapType.
        linkObject = Linkage.keep(1, MethodHandles.lookup().findStatic(RemoveLicenseCommand
            .class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // A reflective failure is converted into a matching LinkageError before caching, so cells
        // only ever hold LinkageErrors.
        linkObject = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkObject = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkObject.get();
  }

  private static MethodType bootstrapType() {
    // Four Object parameters returning Object, matching Ny's declaration.
    Class<?>[] argClasses = {Object.class, Object.class, Object.class, Object.class};
    return MethodType.methodType(Object.class, argClasses);
  }

  private static MethodType noArgMessagesType() {
    // Zero-argument call returning the messages interface, shared by every message helper.
    Class<?>[] argClasses = {};
    return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, argClasses);
  }

  private static String toText(Object arg0) {
    // Cell 2 links a one-argument call returning String.
    Linkage linkObject = Linkage.cells.get(2);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(2, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (String) targetObject.invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType toTextType() {

    Class<?>[] argClasses = {Object.class};
    return MethodType.methodType(String.class, argClasses);
  }

  private static StringBuilder appendFirst(Object arg0, Object arg1) {
    // Cell 3; this and the next two helpers share appendType but use separate cells, so each gets
    // its own call site and target.
    Linkage linkObject = Linkage.cells.get(3);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(3, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (StringBuilder) targetObject.invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType appendType() {
    // Two Object arguments returning StringBuilder, as the nested calls in execute need.
    Class<?>[] argClasses = {Object.class, Object.class};
    return MethodType.methodType(StringBuilder.class, argClasses);
  }

  private static StringBuilder appendSecond(Object arg0, Object arg1) {
    // Cell 4, linked independently of cells 3 and 5.
    Linkage linkObject = Linkage.cells.get(4);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(4, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (StringBuilder) targetObject.invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static StringBuilder appendThird(Object arg0, Object arg1) {
    // Cell 5; called first in execute's nested expression, with the fresh builder.
    Linkage linkObject = Linkage.cells.get(5);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(5, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (StringBuilder) targetObject.invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static LicenseDefaultProps.IMessagesList removeExceptionText() {
    // Cell 6 has the same type as cell 0 but is a separate site, so its target is resolved
    // independently.
    Linkage linkObject = Linkage.cells.get(6);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(6, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (LicenseDefaultProps.IMessagesList) targetObject.invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static LicenseDefaultProps.IMessagesList licenseNotFoundMessage() {
    // Cell 7 supplies the license_not_found text for the empty-result failure.
    Linkage linkObject = Linkage.cells.get(7);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(7, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (LicenseDefaultProps.IMessagesList) targetObject.invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static Optional toOptional(Object arg0) {
    // Cell 8 returns the Optional given back by execute on success.
    Linkage linkObject = Linkage.cells.get(8);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", optionalType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(8, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (Optional) targetObject.invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType optionalType() {
    // One Object argument returning Optional.
    Class<?>[] argClasses = {Object.class};
    return MethodType.methodType(Optional.class, argClasses);
  }

  private static LicenseDefaultProps.IMessagesList licenseRemovedMessage() {
    // Cell 9 supplies the license_removed text.
    Linkage linkObject = Linkage.cells.get(9);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(9, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (LicenseDefaultProps.IMessagesList) targetObject.invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static LicenseDefaultProps.IMessagesList descriptionMessage() {
    // Cell 10, used only by getDescription.
    Linkage linkObject = Linkage.cells.get(10);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(10, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (LicenseDefaultProps.IMessagesList) targetObject.invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static int hashOf(Object arg0) {
    // Cell 11; the primitive int result must match intFromObjectType exactly for invokeExact to
    // succeed.
    Linkage linkObject = Linkage.cells.get(11);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(11, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (int) targetObject.invokeExact(arg0);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType intFromObjectType() {
    // One Object argument returning a primitive int.
    Class<?>[] argClasses = {Object.class};
    return MethodType.methodType(int.class, argClasses);
  }

  private static boolean matchesAllKey(Object arg0, Object arg1) {
    // Cells 12 to 14 share booleanType but are separate sites, one per parameter key checked in
    // getParameterDescription.
    Linkage linkObject = Linkage.cells.get(12);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(12, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (boolean) targetObject.invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType booleanType() {
    // Two Object arguments returning a primitive boolean.
    Class<?>[] argClasses = {Object.class, Object.class};
    return MethodType.methodType(boolean.class, argClasses);
  }

  private static boolean matchesNameKey(Object arg0, Object arg1) {
    // Cell 13, the check behind index 0.
    Linkage linkObject = Linkage.cells.get(13);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(13, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (boolean) targetObject.invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static boolean matchesPathKey(Object arg0, Object arg1) {
    // Cell 14, the check behind index 1.
    Linkage linkObject = Linkage.cells.get(14);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(14, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (boolean) targetObject.invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static LicenseDefaultProps.IMessagesList licenseNameMessage() {
    // Cells 15 to 17 supply the per-parameter descriptions for indexes 0, 1 and 2.
    Linkage linkObject = Linkage.cells.get(15);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(15, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (LicenseDefaultProps.IMessagesList) targetObject.invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static LicenseDefaultProps.IMessagesList pathMessage() {
    // Cell 16, description text for index 1.
    Linkage linkObject = Linkage.cells.get(16);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(16, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (LicenseDefaultProps.IMessagesList) targetObject.invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static LicenseDefaultProps.IMessagesList removeAllMessage() {
    // Cell 17, description text for index 2.
    Linkage linkObject = Linkage.cells.get(17);
    if (linkObject == null) {
      try {
        linkObject = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(),
                ""), null);
      } catch (LinkageError e) {
        linkObject = Linkage.keep(17, null, e);
      }
    }
    MethodHandle targetObject;
    try {
      targetObject = ((CallSite) linkObject.get()).getTarget();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
    try {
      return (LicenseDefaultProps.IMessagesList) targetObject.invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  // Lazily linked call sites, one cell per site; a failed link is remembered and rethrown on every use.
  private static final class Linkage {
    /**
     * 18 slots, indexes 0 to 17, one per helper above; an atomic array lets threads link
     * concurrently without locking.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);

    /**
     * A stored entry carries either a linked value or the error from linking it; get checks the
     * error first.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // Only the first stored entry sticks; a thread that loses the race drops its own result and
      // returns the winner's, so every caller sees the same value.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // invokeWithArguments spreads the array onto the bootstrap's four parameters.
        Object callSite = bootstrap.invokeWithArguments(arguments);
        // A bootstrap result that is not a CallSite is rejected before use.
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected MethodType; a mismatch would otherwise surface later as a
        // failed invokeExact.
        if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        // Checked and other runtime failures are wrapped as BootstrapMethodError so that they too
        // are LinkageErrors.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception type picks the error
     * subclass.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      // IncompatibleClassChangeError is the default, replaced when the exception is one of the
      // three specific reflective kinds.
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
      // The cause is the original exception's cause when it has one, else the exception itself.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast to T lets any Throwable, checked ones included, leave without being
      // declared; it never returns, and callers write throw pass(t) only to satisfy the compiler.
      throw (T) t;
    }
  }
}
