package brarenor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;

/**
 * Functions that every module imports.
 */
public final class Predefined {

  private Predefined() {
  }

  /**
   * Gives an instance of the interface whose single abstract method calls the target.
   */
  public static <T> T asInterfaceInstance(Class<T> interfaceType, MethodHandle target) {
    // The interface must have a single abstract method. MethodHandleProxies throws
    // IllegalArgumentException for any other.
    return MethodHandleProxies.asInterfaceInstance(interfaceType, target);
  }

  public static Class<?> objectArrayType() {
    return Object[].class;
  }
}
