/*
 * Runs a closure once per number over a range: upward inclusive, from zero up to a count, or
 * downward inclusive. Comparisons, steps and closure calls all go through dynamically linked call
 * sites, not Java arithmetic. Each public loop first turns the closure into an index-taking handle
 * through a function call site, then repeats compare, invoke, step. Every call site and bootstrap
 * handle is linked on first use and stored in one slot of the shared Linkage cell array, so later
 * calls reuse it. A link failure is stored too and rethrown each time.
 */
package brarenor;

import fr.insalyon.citi.golo.runtime.ClosureCallSupport;
import fr.insalyon.citi.golo.runtime.FunctionCallSupport;
import fr.insalyon.citi.golo.runtime.OperatorSupport;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StandardAugmentations$java$lang$Number {

  /**
   * Calls the closure with lower, lower+1, and so on up to and including upper. For lower 1 and
   * upper 3 it passes 1, 2, 3. When lower exceeds upper it passes nothing and still returns null.
   */
  public static Object upTo(Object lower, Object upper, Object closure) {
    Object closureWithIndex = closureWithIndexUpTo(closure);
    {
      Object index = lower;
      // The comparison result arrives as Object and is unboxed as Boolean. A non-Boolean result
      // throws ClassCastException, and null throws NullPointerException.
      while ((boolean) lessOrEqualsUpTo(index, upper)) {
        // The MethodHandle cast runs on each pass, so an adapter that is not a MethodHandle only
        // fails once the loop body runs at least once.
        targetUpTo((MethodHandle) closureWithIndex, index);
        index = plusUpTo(index, 1);
      }
    }
    return null;
  }

  /**
   * Calls the closure with 0, 1, and so on up to self-1, so a self of 3 passes 0, 1, 2. A self of
   * zero or below passes nothing. The counter always starts as the Integer 0, whatever type self
   * has.
   */
  public static Object times(Object self, Object closure) {
    Object closureWithIndex = closureWithIndexTimes(closure);
    {
      Object i = 0;
      while ((boolean) lessTimes(i, self)) {
        targetTimes((MethodHandle) closureWithIndex, i);
        i = plusTimes(i, 1);
      }
    }
    return null;
  }

  /**
   * Works like upTo but counts down: with upper 3 and lower 1 it passes 3, 2, 1. It passes nothing
   * when upper is below lower.
   */
  public static Object downTo(Object upper, Object lower, Object closure) {
    Object closureWithIndex = closureWithIndexDownTo(closure);
    {
      Object index = upper;
      while ((boolean) moreOrEqualsDownTo(index, lower)) {
        targetDownTo((MethodHandle) closureWithIndex, index);
        index = minusDownTo(index, 1);
      }
    }
    return null;
  }

  /**
   * Lists, in order, the package and classes this class names as its imports; nothing in this
   * class reads the list.
   */
  public static String[] $imports() {
    return new String[] { "brarenor", "brarenor.Predefined", "brarenor.StandardAugmentations" };
  }

  /**
   * Adapts the closure through the function named _closureWithIndexArgument, linked via the
   * function bootstrap with type (Object)Object and kept in cell 0. Every site method below
   * repeats these steps and differs only in cell, bootstrap, name and type.
   */
  private static Object closureWithIndexUpTo(Object p0) {
    // A null cell means the site is not linked yet; every later call goes straight to the stored
    // site or error.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // keep may return another thread's result if that thread stored first, so linked is always
        // reassigned from keep's return value.
        linked = Linkage.keep(0, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "_closureWithIndexArgument", oneObjectType()), null);
      } catch (LinkageError error) {
        // Only a LinkageError is cached here. Any other Error escapes, and linking is tried again
        // on the next call.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call site's type to match the static argument and return types here
      // exactly, which site checks at link time.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      // pass rethrows the original throwable unwrapped, checked or not. The throw keyword only
      // satisfies the compiler, since pass never returns.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Looks up FunctionCallSupport.bootstrap once and shares it through cell 1 with all three
   * closure-adapting sites.
   */
  private static MethodHandle functionBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FunctionCallSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures such as a missing method or denied access become the matching
        // LinkageError, so they are cached like any other link failure.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Gives the three-argument bootstrap shape, (Lookup, String, MethodType) returning CallSite,
   * used for the function and closure bootstraps.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType oneObjectType() {
    Class<?>[] parameters = { Object.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Serves as the upTo loop test; the int 2 is passed through to the operator bootstrap as its
   * trailing argument.
   */
  private static Object lessOrEqualsUpTo(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(operatorBootstrap(), MethodHandles.lookup(), "lessorequals", twoObjectsType(), 2), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Shared through cell 3 by all six operator sites: lessorequals, plus twice, less, moreorequals
   * and minus.
   */
  private static MethodHandle operatorBootstrap() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, MethodHandles.lookup().findStatic(OperatorSupport.class, "bootstrap", operatorBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(3, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches bootstrapType plus a trailing int parameter, which every operator site in this class
   * supplies as 2.
   */
  private static MethodType operatorBootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType twoObjectsType() {
    Class<?>[] parameters = { Object.class, Object.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * plusUpTo and plusTimes link the same operator into separate cells 4 and 9, so each loop gets
   * its own call site.
   */
  private static Object plusUpTo(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(operatorBootstrap(), MethodHandles.lookup(), "plus", twoObjectsType(), 2), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Invokes the adapted closure handle with the index via a ClosureCallSupport site typed
   * (MethodHandle, Object)Object. The loops discard the value it returns.
   */
  private static Object targetUpTo(MethodHandle p0, Object p1) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(closureBootstrap(), MethodHandles.lookup(), "target", targetType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Shared through cell 6 by the three target sites, one per loop.
   */
  private static MethodHandle closureBootstrap() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(ClosureCallSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType targetType() {
    Class<?>[] parameters = { MethodHandle.class, Object.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static Object closureWithIndexTimes(Object p0) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "_closureWithIndexArgument", oneObjectType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * The comparison is strict, so times stops before the counter reaches self.
   */
  private static Object lessTimes(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(operatorBootstrap(), MethodHandles.lookup(), "less", twoObjectsType(), 2), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static Object plusTimes(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(operatorBootstrap(), MethodHandles.lookup(), "plus", twoObjectsType(), 2), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static Object targetTimes(MethodHandle p0, Object p1) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(closureBootstrap(), MethodHandles.lookup(), "target", targetType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static Object closureWithIndexDownTo(Object p0) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "_closureWithIndexArgument", oneObjectType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static Object moreOrEqualsDownTo(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(operatorBootstrap(), MethodHandles.lookup(), "moreorequals", twoObjectsType(), 2), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Subtracts the Integer 1 on each step of downTo.
   */
  private static Object minusDownTo(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(operatorBootstrap(), MethodHandles.lookup(), "minus", twoObjectsType(), 2), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static Object targetDownTo(MethodHandle p0, Object p1) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(closureBootstrap(), MethodHandles.lookup(), "target", targetType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  // Lazily linked call sites and bootstrap handles, one cell each; a failed link is remembered and rethrown.
  private static final class Linkage {

    /**
     * Holds fifteen slots: 0, 2, 4, 5 and 7 to 14 hold call sites, while 1, 3 and 6 hold bootstrap
     * handles. A new site needs a new index and a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(15);

    /**
     * Holds the linked CallSite or MethodHandle; it is null whenever error is set.
     */
    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, so the first stored result wins for good. A thread
     * that linked at the same time gets the winner's cell back instead of its own. A site may thus
     * be bootstrapped twice, but only one is ever used.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    /**
     * Throws the same stored error instance on every call, so a failed link is never retried.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * The arguments are lookup, name, type and any extra bootstrap values, so arguments[2] is the
     * requested MethodType. A result that is not a CallSite, or whose target type differs, is
     * rejected before it can be cached. Errors pass through unchanged; any other throwable,
     * including these two exceptions, is wrapped in BootstrapMethodError so callers can cache it.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object linked = bootstrap.invokeWithArguments(arguments);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return linked;
      }
      catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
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
      }
      catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * A LinkageError cause already present is returned as is. Otherwise the error type follows the
     * exception: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
     * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
     * IncompatibleClassChangeError, each keeping the message.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        failure = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(error.getMessage());
      }
      // The new error's cause is the exception's own cause when present, otherwise the exception
      // itself. So a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by it.
      failure.initCause(error.getCause() == null ? error : error.getCause());
      return failure;
    }

    /**
     * The unchecked cast to T is erased at runtime, so t is thrown with its own type and no
     * wrapping.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
