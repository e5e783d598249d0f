/*
 * Implements a command that reads license text from a named file or from standard input, parses it
 * into a permit and, if the permit carries a request, adds the raw text to a license storage keyed
 * by the request time, then returns a confirmation message. Most calls for messages, reading,
 * parsing, string building and name matching go through private static helpers. On first use each
 * helper links a call site by running bootstrap through Linkage.site and caches the call site, or
 * the LinkageError raised, in its own slot of Linkage.cells. Later calls reuse that slot, so no
 * call order is needed between execute and the description methods.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.hard.ComputerInfoException;
import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.storage.LicenseStorage;
import com._1c.license.activator.storage.StorageException;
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
 * Command with an optional String result. The two File fields are annotated as named parameters
 * and the logger for injection, so the framework is expected to fill them before any method here
 * uses them.
 */
public final class PutLicenseCommand
   implements ICommand<String>
{

   /**
    * Location handed to LicenseStorage. When null, execute replaces it with LicensePath's default
    * and keeps that value in the field, so later executions on the same instance skip the lookup.
    */
   @NamedParam(name = "path")
   private File path;
   /**
    * File holding the license text. Null selects standard input instead.
    */
   @NamedParam(name = "license")
   private File input;
   @Inject
   private IFrameworkLogger logger;

   /**
    * Works in two stages. The first reads and parses, and wraps any Exception into
    * CommandFailedException. The second stores the text, and runs only after the first stage ends
    * without an exception.
    */
   @Nonnull
   public Optional<String> execute()
      throws CommandFailedException
   {
      // The lifecycle is bound to standard input and output and goes as the first argument to each
      // read and parse helper.
      ActivateLifecycle lifecycle = new ActivateLifecycle(logger, System.in, System.out);

      String text;
      LicensePermit permit;

      try
      {
         // With no license file, the waiting_system_in message goes to the reader as its second
         // argument, next to the lifecycle.
         if (input == null)
         {
            text = readFromSystemIn(lifecycle, systemInMessages().waiting_system_in());
         }
         else
         {
            text = readFromFile(lifecycle, input);
         }
         // The raw text stays in scope after parsing because the text, not the permit object, is
         // what storage receives.
         permit = parsePermit(lifecycle, text);
      }
      catch (Exception e)
      {
         // Only Exception is caught, and that includes unchecked exceptions rethrown by the
         // helpers through Linkage.pass. A LinkageError from failed linking is an Error, so it
         // passes through this catch unchanged.
         throw new CommandFailedException(putExceptionMessages().put_exception(), e);
      }

      // The permit and its request must both be non-null. A permit whose request is null skips
      // storage and reaches the final throw.
      if (permit != null && permit.getRequest() != null)
      {
         LicenseRequest request = permit.getRequest();

         try
         {
            if (path == null)
            {
               // The default location is resolved only here, so a ComputerInfoException from it is
               // reported by the catch below as a storage failure.
               path = new LicensePath().getPath();
            }
            LicenseStorage storage = new LicenseStorage(path);
            // The request time is the key and the unparsed text is the value stored under it.
            storage.addLicense(request.getTime(), text);

            return wrapOptional(licenseAddedMessages().license_added());
         }
         catch (ComputerInfoException | StorageException e)
         {
            // Only these two checked types are converted. Any other runtime exception from storage
            // propagates as it is.
            throw new CommandFailedException(putExceptionMessagesRetry().put_exception(), e);
         }
      }

      // The nesting sets the message order. appendSecond puts put_exception into the new builder,
      // appendFirst adds the middle piece, append adds license_incorrect, and toText turns the
      // builder into the exception text.
      throw new CommandFailedException(toText(append(appendFirst(appendSecond(new StringBuilder(), putExceptionMessagesFinal().put_exception()),
         ListLicenseCommand$ListLicenseCommand.q("")), licenseIncorrectMessages().license_incorrect())));
   }

   /**
    * The description comes from one linked message call that takes description_put and a second
    * value as its arguments.
    */
   public final String getDescription()
   {
      return useSystemInMessages().use_system_in(descriptionMessages().description_put(),
         LoggingUncaughtExceptionHandler$PutLicenseCommand.C(""));
   }

   /**
    * Picks a candidate by a hash of s computed through a linked call, then confirms it with a
    * linked equality check. Two different names can share a hash, so a case match alone is not
    * enough. A name that is not recognised, or that only collides on the hash, falls through to
    * null.
    */
   public final String getParameterDescription(String s)
   {
      switch (hashOf(s))
      {
         case 166757441:
            if (matchesLicense(s, ActivateLifecycle$ListLicenseCommand.q("")))
            {
               // The file_license text is passed through maybe_system_in_license, which builds the
               // returned description around it.
               return maybeSystemInLicenseMessages().maybe_system_in_license(fileLicenseMessages().file_license());
            }
            break;
         case 3433509:
            if (matchesPath(s, ActivateLifecycle$ListLicenseCommand.q("")))
            {
               return pathMessages().path();
            }
            break;
         default:
            break;
      }

      return null;
   }

   /**
    * Arguments come in the order Linkage.site supplies them: lookup, key text, requested call-site
    * type, encoded data. Any failure in decoding, class loading, descriptor parsing or method
    * lookup becomes a BootstrapMethodError that carries no cause.
    */
   private static Object bootstrap(Object lookup, Object keyText, Object type, Object data)
   {
      MethodHandle handle;
      try
      {
         char[] key;
         try
         {
            // Accepts either a char array or a String. A failed cast falls back to the String
            // form.
            key = (char[]) keyText;
         }
         catch (Exception e)
         {
            key = ((String) keyText).toCharArray();
         }
         // Each int packs two key characters, with the odd-indexed one in the high 16 bits.
         // Example: key[0] = 0x0041 and key[1] = 0x0042 give seed[0] = 0x00420041. A key shorter
         // than eight characters throws an index exception here, which the outer catch turns into
         // BootstrapMethodError.
         int[] seed = new int[4];
         seed[0] = key[1] << 16 | key[0];
         seed[1] = key[3] << 16 | key[2];
         seed[2] = key[5] << 16 | key[4];
         seed[3] = key[7] << 16 | key[6];

         char[] chars;
         try
         {
            // When data is already a char array, it is changed in place by the loop below. The
            // String branch works on a fresh copy.
            chars = (char[]) data;
         }
         catch (Exception e)
         {
            chars = ((String) data).toCharArray();
         }

         // The four accumulators start at zero and are never reset, so each eight-character block
         // depends on all the mixing done for earlier blocks.
         int a = 0, b = 0, c = 0, d = 0;
         int length = chars.length;
         for (int pos = 0; pos < length; pos++)
         {
            // the key stream is refreshed every eight characters
            if (pos % 8 == 0)
            {
               // Each refresh runs 48 rounds. The seed word cycles through round % 4, and the
               // added round number makes each round differ.
               for (int round = 0; round <= 47; round++)
               {
                  b += a + (a << 6 ^ a >> 8) + (seed[round % 4] + round);
                  a += b + (b << 6 ^ b >> 8) + (seed[round % 4] + round);
                  d += c + (c << 6 ^ c >> 8) + (seed[round % 4] + round);
                  c += d + (d << 6 ^ d >> 8) + (seed[round % 4] + round);
               }
            }
            // The slot within the block picks the accumulator. For example, pos 9 gives 9 % 8 = 1
            // and uses b. Slots 0, 4, 2 and 6 use the upper half of a or c after the shift. Slots
            // 1, 5, 3 and 7 use b or d, whose upper bits the char cast discards.
            switch (pos % 8)
            {
               case 0:
               case 4:
                  chars[pos] = (char) (a >> 16 ^ chars[pos]);
                  break;
               case 1:
               case 5:
                  chars[pos] = (char) (b ^ chars[pos]);
                  break;
               case 2:
               case 6:
                  chars[pos] = (char) (c >> 16 ^ chars[pos]);
                  break;
               case 3:
               case 7:
                  chars[pos] = (char) (d ^ chars[pos]);
                  break;
               default:
                  break;
            }
         }

         // layout: kind, owner length, owner, name length, name, descriptor
         Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
         // The name length sits just after the owner, so the name begins one position later.
         // Example: an owner length of 5 places the owner at 2 through 6, the name length at 7 and
         // the name from 8.
         String name = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
         // The descriptor is everything after the name. Continuing the example with a name length
         // of 4, it starts at 5 + 4 + 3 = 12 and runs to the end. It is resolved with this class's
         // loader.
         MethodType methodType = MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), PutLicenseCommand.class.getClassLoader());

         // Any other first character binds a virtual method, whose handle then takes the receiver
         // as its first parameter.
         MethodHandle target;
         // 0xB8 is the invokestatic opcode
         if (chars[0] == '\u00b8')
            target = ((MethodHandles.Lookup) lookup).findStatic(owner, name, methodType);
         else
            target = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, methodType);
         // asType adapts the handle to the type the call site was requested with. If the types
         // cannot be converted, it throws, and that ends in BootstrapMethodError.
         handle = target.asType((MethodType) type);
      }
      catch (Exception e)
      {
         throw new BootstrapMethodError();
      }
      // A constant call site fixes its target, so a linked helper always invokes the same method
      // afterwards.
      return new ConstantCallSite(handle);
   }

   /**
    * Slot 0. If two threads link at once, both end up using whichever entry Linkage.keep stored
    * first.
    */
   private static String readFromSystemIn(Object p0, Object p1)
   {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(0, null, oops); }
      }
      // invokeExact needs the call-site type to match exactly. Two Object parameters returning
      // String matches stringType, which Linkage.site checked when linking.
      try
      { return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   /**
    * Slot 1 holds the bootstrap handle that every other helper uses to link. Reflective lookup
    * exceptions are converted with Linkage.failure so they can be cached as a LinkageError.
    */
   private static MethodHandle bootstrapHandle()
   {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PutLicenseCommand.class, "", bootstrapType()), null); }
         catch (ReflectiveOperationException oops)
         { linked = Linkage.keep(1, null, Linkage.failure(oops)); }
         catch (LinkageError oops)
         { linked = Linkage.keep(1, null, oops); }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Four Object parameters returning Object, matching the declared signature of bootstrap.
    */
   private static MethodType bootstrapType()
   {
      Class[] t = { Object.class, Object.class, Object.class, Object.class };
      return MethodType.methodType(Object.class, t);
   }

   private static MethodType stringType()
   {
      Class[] t = { Object.class, Object.class };
      return MethodType.methodType(String.class, t);
   }

   /**
    * Slot 2, a call with no arguments returning a messages list. The same pattern backs every
    * messages helper below, each with its own slot.
    */
   private static LicenseDefaultProps.IMessagesList systemInMessages()
   {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(2, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static MethodType messagesType()
   {
      Class[] t = {  };
      return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, t);
   }

   /**
    * Slot 3. Same type as readFromSystemIn but a separate slot, so each links its own target.
    */
   private static String readFromFile(Object p0, Object p1)
   {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(3, null, oops); }
      }
      try
      { return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   /**
    * Slot 4. The result may be null, which execute treats as an incorrect license.
    */
   private static LicensePermit parsePermit(Object p0, Object p1)
   {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", permitType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(4, null, oops); }
      }
      try
      { return (LicensePermit) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static MethodType permitType()
   {
      Class[] t = { Object.class, Object.class };
      return MethodType.methodType(LicensePermit.class, t);
   }

   private static LicenseDefaultProps.IMessagesList putExceptionMessages()
   {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(5, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   /**
    * Slot 6. Wraps the confirmation message into the Optional that execute returns.
    */
   private static Optional wrapOptional(Object p0)
   {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", optionalType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(6, null, oops); }
      }
      try
      { return (Optional) ((CallSite) linked.get()).getTarget().invokeExact(p0); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static MethodType optionalType()
   {
      Class[] t = { Object.class };
      return MethodType.methodType(Optional.class, t);
   }

   private static LicenseDefaultProps.IMessagesList licenseAddedMessages()
   {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(7, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static LicenseDefaultProps.IMessagesList putExceptionMessagesRetry()
   {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(8, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   /**
    * Slot 9. Turns the StringBuilder assembled in execute into the exception text.
    */
   private static String toText(Object p0)
   {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(9, null, oops); }
      }
      try
      { return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static MethodType toStringType()
   {
      Class[] t = { Object.class };
      return MethodType.methodType(String.class, t);
   }

   /**
    * Slots 10, 11 and 12 all share appendType, but each links separately because each has its own
    * slot.
    */
   private static StringBuilder append(Object p0, Object p1)
   {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(10, null, oops); }
      }
      try
      { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static MethodType appendType()
   {
      Class[] t = { Object.class, Object.class };
      return MethodType.methodType(StringBuilder.class, t);
   }

   private static StringBuilder appendFirst(Object p0, Object p1)
   {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(11, null, oops); }
      }
      try
      { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static StringBuilder appendSecond(Object p0, Object p1)
   {
      Linkage linked = Linkage.cells.get(12);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(12, null, oops); }
      }
      try
      { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   /**
    * Slot 13, used only on the path where the permit or its request is missing.
    */
   private static LicenseDefaultProps.IMessagesList putExceptionMessagesFinal()
   {
      Linkage linked = Linkage.cells.get(13);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(13, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static LicenseDefaultProps.IMessagesList licenseIncorrectMessages()
   {
      Linkage linked = Linkage.cells.get(14);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(14, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static LicenseDefaultProps.IMessagesList descriptionMessages()
   {
      Linkage linked = Linkage.cells.get(15);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(15, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static LicenseDefaultProps.IMessagesList useSystemInMessages()
   {
      Linkage linked = Linkage.cells.get(16);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(16, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   /**
    * Slot 17. Returns a primitive int, so the exact invocation is cast to int, not to Integer.
    */
   private static int hashOf(Object p0)
   {
      Linkage linked = Linkage.cells.get(17);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(17, null, oops); }
      }
      try
      { return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static MethodType hashType()
   {
      Class[] t = { Object.class };
      return MethodType.methodType(Integer.TYPE, t);
   }

   /**
    * Slots 18 and 19 share matchType. Their result confirms a hash match in
    * getParameterDescription.
    */
   private static boolean matchesPath(Object p0, Object p1)
   {
      Linkage linked = Linkage.cells.get(18);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(18, null, oops); }
      }
      try
      { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static MethodType matchType()
   {
      Class[] t = { Object.class, Object.class };
      return MethodType.methodType(Boolean.TYPE, t);
   }

   private static boolean matchesLicense(Object p0, Object p1)
   {
      Linkage linked = Linkage.cells.get(19);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(19, null, oops); }
      }
      try
      { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static LicenseDefaultProps.IMessagesList fileLicenseMessages()
   {
      Linkage linked = Linkage.cells.get(20);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(20, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   private static LicenseDefaultProps.IMessagesList maybeSystemInLicenseMessages()
   {
      Linkage linked = Linkage.cells.get(21);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(21, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   /**
    * Slot 22, the last one. It fits because cells has 23 entries.
    */
   private static LicenseDefaultProps.IMessagesList pathMessages()
   {
      Linkage linked = Linkage.cells.get(22);
      if (linked == null)
      {
         try
         { linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null); }
         catch (LinkageError oops)
         { linked = Linkage.keep(22, null, oops); }
      }
      try
      { return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact(); }
      catch (Throwable oops)
      { throw Linkage.<RuntimeException>pass(oops); }
   }

   /**
    * One cache entry per linked call. An entry holds either the linked value or the LinkageError
    * raised while linking, never both.
    */
   private static final class Linkage
   {
      /**
       * Slots 0 to 22. Each slot belongs to exactly one helper method above.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error)
      {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet fills the slot only while it is still empty, so the first stored entry wins
       * and callers get back whatever is in the slot.
       */
      static Linkage keep(int pos, Object value, LinkageError error)
      {
         cells.compareAndSet(pos, null, new Linkage(value, error));
         return cells.get(pos);
      }

      /**
       * A cached error is thrown again on every call, so a failed link is never retried.
       */
      Object get()
      {
         if (error != null)
            throw error;
         return value;
      }

      /**
       * Runs the bootstrap handle, then requires a CallSite whose target type equals args[2], the
       * requested type. Errors pass through unchanged, and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle method, Object... args)
      {
         try
         {
            Object value = method.invokeWithArguments(args);
            if (!(value instanceof CallSite))
               throw new ClassCastException();
            if (!((CallSite) value).getTarget().type().equals(args[2]))
               throw new WrongMethodTypeException();
            return value;
         }
         catch (Error e)
         {
            throw e;
         }
         catch (Throwable e)
         {
            throw new BootstrapMethodError(e);
         }
      }

      static Object constant(MethodHandle method, Object... args)
      {
         try
         {
            if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class)
               throw new BootstrapMethodError();
            return MethodHandles.identity((Class) args[2]).invoke(method.invokeWithArguments(args));
         }
         catch (Error e)
         {
            throw e;
         }
         catch (Throwable e)
         {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError. Example: a NoSuchMethodException
       * with no cause becomes a NoSuchMethodError whose cause is that exception. A cause that is
       * already a LinkageError is returned as it is.
       */
      static LinkageError failure(ReflectiveOperationException error)
      {
         if (error.getCause() instanceof LinkageError)
            return (LinkageError) error.getCause();
         LinkageError out = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException)
            out = new IllegalAccessError(error.getMessage());
         if (error instanceof NoSuchMethodException)
            out = new NoSuchMethodError(error.getMessage());
         if (error instanceof NoSuchFieldException)
            out = new NoSuchFieldError(error.getMessage());
         out.initCause(error.getCause() != null ? error.getCause() : error);
         return out;
      }

      /**
       * The unchecked cast is erased at run time, so the original throwable propagates, checked or
       * not. The declared return type lets callers write throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T
      {
         throw (T) error;
      }
   }
}
