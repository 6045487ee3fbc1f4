/*
 * Exposes one static operation, newWithSameType, that forwards its argument through a call site
 * linked lazily via FunctionCallSupport.bootstrap under the name "_newWithSameType". Linkage
 * results are cached in a two-cell atomic array: cell 1 holds the bootstrap handle and cell 0 the
 * call site, and the handle is resolved first because it is needed to build the site. Failures are
 * cached too, so a broken link rethrows the same error on every later call instead of retrying.
 */
package brarenor;

import fr.insalyon.citi.golo.runtime.FunctionCallSupport;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StandardAugmentations$java$util$Collection {

  public static Object newWithSameType(Object self) {
    try {
      return newWithSameTypeSite(self);
    } catch (Throwable t) {
      // Any Throwable, checked or not, is rethrown as is without wrapping, since pass hides it
      // from the compiler's exception checks.
      throw Linkage.pass(t);
    }
  }
  /**
   * Builds a new array on each call, listing the names this class declares as imports in a fixed
   * order.
   */
  public static String[] $imports() {
    return new String[] {
        "brarenor",
        "brarenor.Predefined",
        "brarenor.StandardAugmentations"
    };
  }

  private static Object newWithSameTypeSite(Object self) throws Throwable {
    // A null cell means no call has linked yet; the first caller links and later calls reuse the
    // cached site.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // keep returns whichever Linkage was stored first, so concurrent callers racing here all
        // end up using one shared site.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "_newWithSameType", siteType()), null);
      } catch (LinkageError e) {
        // The error is cached rather than thrown here, so get() below rethrows it now and on every
        // later call.
        linked = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the Object cast and single Object argument to match siteType exactly, or
    // it throws WrongMethodTypeException.
    return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
              FunctionCallSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are converted to a LinkageError so they can be cached and rethrown
        // like the others.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType siteType() {
    Class<?>[] parameters = {Object.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /** Provides link-time caching in case several call sites depend on the same results. */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value; this.error = error;
    }
    /** Caches the linkage provided if not already present. */
    static Linkage keep(int cell, Object value, LinkageError error) {
      // The new Linkage is stored only if the cell is still empty; a losing caller's result is
      // discarded.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    /** Returns the linkage value. */
    Object get() {
      if (error != null) { throw error; } else { return value; }
    }
    /** Calls the bootstrap method and checks its return type. */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) { throw new ClassCastException(); }
        // args[2] is the MethodType, given the lookup, name, type argument order, so the site's
        // target must have exactly the requested type.
        if (!((CallSite) site).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    /** Calls the bootstrap method and casts the result to the requested type. */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    /** Converts a reflective error into a linkage error. */
    static LinkageError failure(ReflectiveOperationException e) {
      // For example, a NoSuchMethodException becomes a NoSuchMethodError; types not listed below
      // fall back to IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
        if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); }
        if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
    }
    /** Massages an exception prior to throwing it. And also fools javac. */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so the compiler infers RuntimeException at call sites, while the
      // declared return type lets callers write throw pass(t).
      throw (T) t;
    }
  }
}
