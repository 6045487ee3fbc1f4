/*
 * Adds combinators to a method handle receiver (binding an argument, converting to an interface
 * instance, chaining a return filter, spreading an array into arguments), each forwarded to a
 * lazily linked call site. Public methods call private helpers that link a CallSite into a fixed
 * Linkage.cells slot on first use, using a cached function-call or method-invocation bootstrap,
 * then call the target with invokeExact. Link outcomes, failures included, are cached once per
 * slot and shared by all threads.
 */
package brarenor;

import fr.insalyon.citi.golo.runtime.FunctionCallSupport;
import fr.insalyon.citi.golo.runtime.MethodInvocationSupport;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StandardAugmentations$java$lang$invoke$MethodHandle {
  /**
   * Passes self as the target, then the position and the value, in that order, to the
   * insertArguments function.
   */
  public static Object bindAt(Object self, Object pos, Object value) {
    return insertArguments(self, pos, value);
  }
  /**
   * The argument order is reversed relative to this method: the interface type goes first and the
   * receiver handle second.
   */
  public static Object to(Object self, Object interfaceType) {
    return asInterfaceInstance(interfaceType, self);
  }
  /**
   * Self is the target and filter receives its return value, so filter's result is what the
   * combined handle returns.
   */
  public static Object andThen(Object self, Object filter) {
    return filterReturnValue(self, filter);
  }
  /**
   * Arguments are evaluated left to right: objectArrayType(), then length(array), then asSpreader
   * on self; for an array of 3 elements the spreader is built for 3 trailing arguments and then
   * invoked with the array.
   */
  public static Object spread(Object self, Object array) {
    return invokeWithArguments(asSpreader(self, objectArrayType(), length(array)), array);
  }
  public static String[] $imports() {
    return new String[] { "brarenor", "brarenor.Predefined", "brarenor.StandardAugmentations" };
  }

  private static Object insertArguments(Object p0, Object p1, Object p2) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "java#lang#invoke#MethodHandles#insertArguments", ternaryObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(0, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Cell 1 holds the function-call bootstrap for cells 0, 2, 3 and 7; if its lookup failed, each
   * of those helpers rethrows that cached error.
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

  private static MethodType ternaryObjectType() { return MethodType.methodType(Object.class, new Class<?>[] { Object.class, Object.class, Object.class }); }

  private static Object asInterfaceInstance(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "asInterfaceInstance", binaryObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(2, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType binaryObjectType() { return MethodType.methodType(Object.class, new Class<?>[] { Object.class, Object.class }); }

  private static Object filterReturnValue(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "java#lang#invoke#MethodHandles#filterReturnValue", binaryObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(3, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Linked with the method invocation bootstrap and trailing int 0, like asSpreader and length.
   */
  private static Object invokeWithArguments(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(methodInvocationBootstrap(), MethodHandles.lookup(), "invokeWithArguments", binaryObjectType(), 0), null);
      } catch (LinkageError t) { linked = Linkage.keep(4, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Looked up with a trailing int parameter, unlike the function-call bootstrap, so the two need
   * distinct MethodType objects.
   */
  private static MethodHandle methodInvocationBootstrap() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, MethodHandles.lookup().findStatic(MethodInvocationSupport.class, "bootstrap", methodInvocationBootstrapType()), null);
      } catch (ReflectiveOperationException t) { linked = Linkage.keep(5, null, Linkage.failure(t)); } catch (LinkageError t) { linked = Linkage.keep(5, null, t); }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType methodInvocationBootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, int.class }); }

  private static Object asSpreader(Object p0, Object p1, Object p2) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(methodInvocationBootstrap(), MethodHandles.lookup(), "asSpreader", ternaryObjectType(), 0), null);
      } catch (LinkageError t) { linked = Linkage.keep(6, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Takes no arguments, so its site must have type ()Object and invokeExact is called with none.
   */
  private static Object objectArrayType() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(functionBootstrap(), MethodHandles.lookup(), "objectArrayType", noArgObjectType()), null);
      } catch (LinkageError t) { linked = Linkage.keep(7, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType noArgObjectType() { return MethodType.methodType(Object.class, new Class<?>[] {}); }

  private static Object length(Object p0) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(methodInvocationBootstrap(), MethodHandles.lookup(), "length", unaryObjectType(), 0), null);
      } catch (LinkageError t) { linked = Linkage.keep(8, null, t); }
    }
    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType unaryObjectType() { return MethodType.methodType(Object.class, new Class<?>[] { Object.class }); }


  /**
   * Caches per-slot linking outcomes for the helpers above; the same mechanism works independently
   * in each class.
   */
  private static final class Linkage {
    /**
     * Nine cells cover indexes 0 to 8 used by the helpers and bootstrap getters.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

    /**
     * The returned value comes from a fresh read after compareAndSet, so a caller losing a race
     * uses the winner's outcome.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached error is thrown again on each call, so a failed link keeps failing without
     * retrying.
     */
    Object get() { if (error != null) { throw error; } return value; }

    /**
     * arguments[2] is the requested MethodType; a site with a different target type, or a result
     * that is not a CallSite, is rejected as a BootstrapMethodError.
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
     * Non-Error failures, including a result that does not fit the class in arguments[2], are
     * wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error t) { throw t; } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }

    /**
     * Only reflective lookup failures come here, from findStatic in the bootstrap getters; a
     * LinkageError already present as the cause takes precedence over the mapping.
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
     * Relies on type inference choosing RuntimeException for T at each call, so the helpers need
     * no throws clause.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }
}
