/*
 * Adds numeric parsing and formatting operations for a string receiver, each forwarded to a
 * dynamically linked call site instead of a direct Java call. Every public method calls one
 * private helper, which reads its own slot in Linkage.cells, links a CallSite there on first use
 * through a cached bootstrap handle, then calls the site's target with invokeExact. Bootstrap
 * handles live in slots of the same array, so a helper fills the bootstrap slot before its own. A
 * cached link failure makes every later call through that slot rethrow the same error.
 */
package brarenor;

import fr.insalyon.citi.golo.runtime.FunctionCallSupport;
import fr.insalyon.citi.golo.runtime.MethodInvocationSupport;
import fr.insalyon.citi.golo.runtime.OperatorSupport;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StandardAugmentations$java$lang$String {
  /**
   * Links through cell 11, while toInteger links the same function name through cell 3, so the two
   * methods hold separate call sites that are linked and cached independently.
   */
  public static Object toInt(Object self) {
    return parseIntAgain(self);
  }
  public static Object toLong(Object self) {
    return parseLong(self);
  }
  public static Object toFloat(Object self) {
    return parseFloat(self);
  }
  public static Object toDouble(Object self) {
    return parseDouble(self);
  }
  public static Object toInteger(Object self) {
    return parseInt(self);
  }
  /**
   * Exactly one argument is unwrapped and passed alone; any other count, zero included, passes the
   * whole array. For example format("%s-%s", a, b) has length 2 and reaches formatArray with {a,
   * b}, while format("%s", a) reaches formatString with a.
   */
  public static Object format(Object self, Object... args) {
    // The operator site returns Object, so the cast and unboxing throw ClassCastException on a
    // non-Boolean and NullPointerException on null.
    if ((Boolean) equals(length(args), 1)) {
      return formatString(self, get(args, 0));
    } else {
      return formatArray(self, args);
    }
  }
  public static String[] $imports() {
    return new String[] { "brarenor", "brarenor.Predefined", "brarenor.StandardAugmentations" };
  }

  /**
   * A null cell means not yet linked, so the site is built and stored with keep, which returns
   * whichever outcome was stored first. A LinkageError from building is stored in place of a site,
   * so this and every later call rethrow it from get(). Other Errors are not caught here and leave
   * the cell empty, so the next call links again.
   */
  private static Object parseLong(Object p0) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "java#lang#Long#parseLong", unaryObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(0, null, t); }
    }
    // The (Object) cast makes the call descriptor (Object)Object, which invokeExact requires to
    // equal the target type that site() checked at link time; pass rethrows anything the target
    // throws unchanged.
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Cell 1 is shared by every function-call helper; a reflective lookup failure is turned into a
   * LinkageError by failure() so it can be cached like any other link error.
   */
  private static MethodHandle functionBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FunctionCallSupport.class, "bootstrap", functionBootstrapType()), null);
      } catch (ReflectiveOperationException t) { linked = Linkage.keep(1, null, Linkage.failure(t)); } catch (LinkageError t) { linked = Linkage.keep(1, null, t); }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType functionBootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }

  private static MethodType unaryObjectType() { return MethodType.methodType(Object.class, new Class<?>[] { Object.class }); }

  private static Object parseFloat(Object p0) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "java#lang#Float#parseFloat", unaryObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(2, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Object parseInt(Object p0) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "java#lang#Integer#parseInt", unaryObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(3, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Object equals(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(operatorBootstrap(), MethodHandles.lookup(), "equals", binaryObjectType(), 2), null);
      } catch (LinkageError t) { linked = Linkage.keep(4, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodHandle operatorBootstrap() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, MethodHandles.lookup().findStatic(OperatorSupport.class, "bootstrap", operatorBootstrapType()), null);
      } catch (ReflectiveOperationException t) { linked = Linkage.keep(5, null, Linkage.failure(t)); } catch (LinkageError t) { linked = Linkage.keep(5, null, t); }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Differs from functionBootstrapType only by the trailing int; methodInvocationBootstrap reuses
   * it because its bootstrap is looked up with the same shape.
   */
  private static MethodType operatorBootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, int.class }); }

  private static MethodType binaryObjectType() { return MethodType.methodType(Object.class, new Class<?>[] { Object.class, Object.class }); }

  private static Object length(Object p0) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(methodInvocationBootstrap(), MethodHandles.lookup(), "length", unaryObjectType(), 0), null);
      } catch (LinkageError t) { linked = Linkage.keep(6, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodHandle methodInvocationBootstrap() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, MethodHandles.lookup().findStatic(MethodInvocationSupport.class, "bootstrap", operatorBootstrapType()), null);
      } catch (ReflectiveOperationException t) { linked = Linkage.keep(7, null, Linkage.failure(t)); } catch (LinkageError t) { linked = Linkage.keep(7, null, t); }
    }
    return (MethodHandle) linked.get();
  }

  private static Object formatString(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "java#lang#String#format", binaryObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(8, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Object get(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(methodInvocationBootstrap(), MethodHandles.lookup(), "get", binaryObjectType(), 0), null);
      } catch (LinkageError t) { linked = Linkage.keep(9, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Object formatArray(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "java#lang#String#format", binaryObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(10, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Object parseIntAgain(Object p0) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "java#lang#Integer#parseInt", unaryObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(11, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static Object parseDouble(Object p0) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "java#lang#Double#parseDouble", unaryObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(12, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable t) { throw Linkage.pass(t); }
  }


  /**
   * Holds one linking outcome, either a value (a CallSite or bootstrap handle) or the LinkageError
   * raised while producing it; a stored outcome is never replaced.
   */
  private static final class Linkage {
    /**
     * One cell per helper, indexes 0 to 12; a new helper needs a free index and a larger length,
     * or cells.get throws IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

    /**
     * compareAndSet only fills an empty cell, so when threads race, each caller gets back the
     * first stored outcome, even if its own attempt produced a different site or error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() { if (error != null) { throw error; } return value; }

    /**
     * Accepts the bootstrap result only if it is a CallSite whose current target has exactly the
     * requested type in arguments[2]. Errors pass through; any other throwable, including the two
     * raised here, becomes a BootstrapMethodError, which callers catch as a LinkageError and
     * cache.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) { throw new ClassCastException(); }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
        return made;
      } catch (Error t) { throw t; } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
     * result through an identity handle for the class in arguments[2], so a result of another type
     * ends as a BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error t) { throw t; } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the error class follows the exception
     * class, defaulting to IncompatibleClassChangeError, with the original cause, or the exception
     * itself when there is none. For example a NoSuchMethodException without a cause becomes a
     * NoSuchMethodError with the same message, caused by that exception.
     */
    static LinkageError failure(ReflectiveOperationException t) {
      if (t.getCause() instanceof LinkageError) { return (LinkageError) t.getCause(); }
      LinkageError e = new IncompatibleClassChangeError(t.getMessage());
      if (t instanceof IllegalAccessException) { e = new IllegalAccessError(t.getMessage()); }
      if (t instanceof NoSuchMethodException) { e = new NoSuchMethodError(t.getMessage()); }
      if (t instanceof NoSuchFieldException) { e = new NoSuchFieldError(t.getMessage()); }
      e.initCause(t.getCause() == null ? t : t.getCause());
      return e;
    }

    /**
     * Throws its argument unchanged; the unchecked cast lets checked exceptions escape without
     * wrapping, and the RuntimeException return type lets callers write throw pass(t) although it
     * never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }
}
