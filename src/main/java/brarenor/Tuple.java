package brarenor;

import java.util.Arrays;
import java.util.Iterator;

/**
 * An immutable, ordered, fixed-size sequence of values, null included.
 */
public final class Tuple implements Iterable<Object> {

  private final Object[] values;

  private Tuple(Object[] values) {
    // The array is kept without a copy. Only fromArray calls this, and it passes a clone.
    this.values = values;
  }

  /**
   * The array is copied, so changing it later leaves the tuple as it was.
   */
  public static Tuple fromArray(Object[] values) {
    return new Tuple(values.clone());
  }

  public int size() {
    return values.length;
  }

  public Object get(int index) {
    // Throws ArrayIndexOutOfBoundsException for an index outside 0 to size() - 1.
    return values[index];
  }

  /**
   * The iterator does not support remove, which keeps the tuple immutable.
   */
  @Override
  public Iterator<Object> iterator() {
    return Arrays.asList(values).iterator();
  }
}
