/*
 * Supplies each, exists, count and reduce as static functions over an untyped collection. Every
 * call on an argument goes through a call site linked at run time: iterator, hasNext, next, size,
 * filter, the closure call and the "more" operator. Each call site is built on first use by a
 * bootstrap handle from the Golo runtime support classes and cached in the shared Linkage.cells
 * array, so later calls reuse it. A failed link is cached too, so each later call through that
 * slot rethrows the same LinkageError. Three bootstrap handles and thirteen call sites use the
 * sixteen distinct slots 0 to 15.
 */
package brarenor;

import fr.insalyon.citi.golo.runtime.ClosureCallSupport;
import fr.insalyon.citi.golo.runtime.MethodInvocationSupport;
import fr.insalyon.citi.golo.runtime.OperatorSupport;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StandardAugmentations$java$lang$Iterable {

  /**
   * Walks the receiver through its dynamically resolved iterator, hasNext and next, and calls func
   * once per element, discarding func's results. It returns the original iterable rather than a
   * new collection. func must be a MethodHandle or the cast throws ClassCastException. An empty
   * iterable returns at once without calling func.
   */
  public static Object each(Object iterable, Object func) {
    Object iterator = callIterator(iterable);
    // The unboxing cast needs hasNext to yield a Boolean; a null result throws
    // NullPointerException and any other type throws ClassCastException.
    while (((Boolean) callHasNext(iterator))) {
      Object element = callNext(iterator);
      callFunc(((MethodHandle) func), element);
    }

    return iterable;
  }

  /**
   * Builds the filtered result through the receiver's own filter method and takes its size. It
   * then returns whatever the "more" call site yields for that size and the integer 0, so a size
   * of 3 is passed as (3, 0).
   */
  public static Object exists(Object col, Object predicate) {
    return callMore(callSize(callFilter(col, predicate)), 0);
  }

  /**
   * Uses slots 10 and 11 rather than the slots 8 and 9 used by exists, even though the method
   * names match, so the two functions never share a linked call site.
   */
  public static Object count(Object col, Object predicate) {
    return callSizeOf(callFilterOf(col, predicate));
  }

  /**
   * Folds left: acc starts at init and each step replaces it with func(acc, element). For elements
   * 1, 2, 3 with init 0 and an adding func, acc goes 0, 1, 3, 6. An empty collection returns init
   * untouched without calling func.
   */
  public static Object reduce(Object col, Object init, Object func) {
    Object acc = init;
    Object iterator = callIteratorOf(col);
    while (((Boolean) callHasNextOf(iterator))) {
      Object element = callNextOf(iterator);
      acc = callFunc3(((MethodHandle) func), acc, element);
    }

    return acc;
  }

  /**
   * Returns a fresh three-element array on each call, so a caller that changes it does not affect
   * later calls.
   */
  public static String[] $imports() {
    return new String[] {"brarenor", "brarenor.Predefined", "brarenor.StandardAugmentations"};
  }

  /**
   * Reads slot 0 and links only if the slot is empty. Two threads may link at once, but keep lets
   * only the first entry into the slot and both then use that stored entry. A LinkageError during
   * linking is stored instead of thrown, so linked.get() rethrows it now and on every later call.
   */
  private static Object callIterator(Object receiver) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The argument order must match invocationBootstrapType, because site reads args[2] as the
        // expected call type.
        linked = Linkage.keep(0, Linkage.site(methodBootstrap(), MethodHandles.lookup(), "iterator", objectToObjectType(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }

    }

    try {
      // invokeExact needs the call's type to equal the target's exactly; the (Object) cast and the
      // single Object argument give (Object)Object, which site already checked against
      // objectToObjectType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      // pass always throws, so this throw never runs; it only satisfies Java's rule that the
      // method must return or throw.
      throw Linkage.pass(thrown);
    }

  }

  /**
   * Finds MethodInvocationSupport.bootstrap once and caches the handle in slot 1. A
   * ReflectiveOperationException is turned by failure into the matching LinkageError, so, for
   * example, a missing method surfaces as NoSuchMethodError on every later use.
   */
  private static MethodHandle methodBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(MethodInvocationSupport.class, "bootstrap", invocationBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }

    }

    return (MethodHandle) linked.get();
  }

  private static MethodType invocationBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType objectToObjectType() {
    Class<?>[] parameters = {Object.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static Object callHasNext(Object receiver) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(methodBootstrap(), MethodHandles.lookup(), "hasNext", objectToObjectType(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  private static Object callNext(Object receiver) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(methodBootstrap(), MethodHandles.lookup(), "next", objectToObjectType(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  /**
   * Links through the closure bootstrap, which takes no trailing int, with type (MethodHandle,
   * Object)Object. The closure handle is passed as the first argument and the element as the
   * second, using slot 4.
   */
  private static Object callFunc(MethodHandle func, Object argument) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(closureBootstrap(), MethodHandles.lookup(), "func", closureFuncType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }

    }

    try {
      // The argument list must stay (MethodHandle, Object) to match closureFuncType exactly, or
      // invokeExact throws WrongMethodTypeException.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(func, argument);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  /**
   * Caches ClosureCallSupport.bootstrap in slot 5, with the same failure handling as
   * methodBootstrap but a three-parameter bootstrap type.
   */
  private static MethodHandle closureBootstrap() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, MethodHandles.lookup().findStatic(ClosureCallSupport.class, "bootstrap", closureBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(5, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }

    }

    return (MethodHandle) linked.get();
  }

  private static MethodType closureBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType closureFuncType() {
    Class<?>[] parameters = {MethodHandle.class, Object.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Linked through the operator bootstrap with a trailing int of 2, where the method call sites
   * pass 0, and cached in slot 6.
   */
  private static Object callMore(Object left, Object right) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(operatorBootstrap(), MethodHandles.lookup(), "more", binaryObjectType(), 2), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(left, right);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  /**
   * OperatorSupport.bootstrap is looked up with the same four-parameter type as the method
   * bootstrap and cached in slot 7.
   */
  private static MethodHandle operatorBootstrap() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, MethodHandles.lookup().findStatic(OperatorSupport.class, "bootstrap", invocationBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(7, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }

    }

    return (MethodHandle) linked.get();
  }

  private static MethodType binaryObjectType() {
    Class<?>[] parameters = {Object.class, Object.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static Object callSize(Object receiver) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(methodBootstrap(), MethodHandles.lookup(), "size", objectToObjectType(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  /**
   * The two-argument call site in slot 9 passes the receiver first and the predicate second, both
   * typed Object.
   */
  private static Object callFilter(Object receiver, Object predicate) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(methodBootstrap(), MethodHandles.lookup(), "filter", binaryObjectType(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver, predicate);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  private static Object callSizeOf(Object receiver) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(methodBootstrap(), MethodHandles.lookup(), "size", objectToObjectType(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  private static Object callFilterOf(Object receiver, Object predicate) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(methodBootstrap(), MethodHandles.lookup(), "filter", binaryObjectType(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver, predicate);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  /**
   * Same linking as callIterator but in slot 12, so reduce keeps its own linked call sites apart
   * from those of each.
   */
  private static Object callIteratorOf(Object receiver) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(methodBootstrap(), MethodHandles.lookup(), "iterator", objectToObjectType(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  private static Object callHasNextOf(Object receiver) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(methodBootstrap(), MethodHandles.lookup(), "hasNext", objectToObjectType(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  private static Object callNextOf(Object receiver) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(methodBootstrap(), MethodHandles.lookup(), "next", objectToObjectType(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  /**
   * Binds a closure call with two arguments, (MethodHandle, Object, Object)Object, in slot 15. In
   * reduce, first is the running accumulator and second is the current element.
   */
  private static Object callFunc3(MethodHandle func, Object first, Object second) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(closureBootstrap(), MethodHandles.lookup(), "func", closureFunc3Type()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }

    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(func, first, second);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }

  }

  private static MethodType closureFunc3Type() {
    Class<?>[] parameters = {MethodHandle.class, Object.class, Object.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and bootstrap handles, one cell per slot; a linkage failure is kept and rethrown on each use.
  private static final class Linkage {
    /**
     * Sixteen slots, indexed 0 to 15; each is written at most once, because keep only replaces a
     * null entry.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(16);

    /**
     * Holds the CallSite or bootstrap MethodHandle on success; it is null when error is set.
     */
    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Returns whatever the slot holds after the attempt. That is the caller's new entry only if
     * the slot was still empty; otherwise a racing thread's entry wins, even a stored failure when
     * this caller succeeded.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored LinkageError on every call, so a slot that failed once keeps failing the
     * same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes bootstrap with args spread as its parameters, then requires a CallSite whose target
     * type equals args[2], the MethodType argument. Errors pass through unchanged, and any other
     * throwable, including the two checks here, is wrapped in BootstrapMethodError, a LinkageError
     * that callers then cache.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (! (result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (! ((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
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
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError, each keeping the
     * original message.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The new error's cause is the original exception's cause if it has one, else the exception
      // itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it as checked.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased at run time, so it never fails and t is thrown as is. Callers
      // infer T as RuntimeException, which lets checked throwables leave methods that declare
      // none.
      throw (T) t;
    }
  }
}
