package brarenor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Collection;

/**
 * The module that the standard augmentation classes belong to, with the functions they call by
 * name.
 */
public final class StandardAugmentations {

  private StandardAugmentations() {
  }

  /**
   * The loops pass an index to the closure, so a closure with no parameter gets one to ignore.
   */
  public static MethodHandle _closureWithIndexArgument(MethodHandle closure) {
    // Only a closure with no parameter is widened. One with parameters is returned as it is.
    if (closure.type().parameterCount() == 0) {
      return MethodHandles.dropArguments(closure, 0, Object.class);
    }
    return closure;
  }

  /**
   * A new, empty instance of the collection's own class, through its public no-argument
   * constructor.
   */
  public static Collection<?> _newWithSameType(Collection<?> collection) throws ReflectiveOperationException {
    // Throws NoSuchMethodException for a class without a public no-argument constructor. The
    // contents are never copied.
    return collection.getClass().getConstructor().newInstance();
  }
}
