package fr.insalyon.citi.golo.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Links closure calls: the closure is the site's first argument, and the others are passed to it.
 */
public final class ClosureCallSupport {

  /**
   * The invoker converts the arguments and the result as MethodHandle.invoke does, so any closure
   * whose arity fits can be called; the name is only a label.
   */
  public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    // The invoker puts its own MethodHandle parameter in front, so the site's first parameter is
    // dropped before it is built. A site of (MethodHandle, Object)Object gets an invoker of that
    // same type.
    return new ConstantCallSite(MethodHandles.invoker(type.dropParameterTypes(0, 1)));
  }
}
