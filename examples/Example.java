/*
 * Calls augmentation functions directly from Java, using method handles on this class's two static
 * methods as closures. A three-element tuple is joined and printed, mapped through tenTimes and
 * printed again with another separator. A formatted string is then printed, and lap is passed to
 * times with a count of 2.
 */
import brarenor.StandardAugmentations$brarenor$Tuple;
import brarenor.StandardAugmentations$java$lang$Number;
import brarenor.StandardAugmentations$java$lang$String;
import brarenor.Tuple;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Calls a few augmentations from Java, with static methods of this class as closures.
 */
public class Example {

  static int tenTimes(int value) {
    return value * 10;
  }

  static void lap(int index) {
    System.out.println("lap " + index);
  }

  public static void main(String[] args) throws ReflectiveOperationException {
    MethodHandles.Lookup lookup = MethodHandles.lookup();
    // The method type must match tenTimes exactly, int to int, or findStatic throws
    // NoSuchMethodException; the handle then acts as the closure handed to map.
    MethodHandle tenTimes = lookup.findStatic(Example.class, "tenTimes", MethodType.methodType(int.class, int.class));
    MethodHandle lap = lookup.findStatic(Example.class, "lap", MethodType.methodType(void.class, int.class));

    Tuple tuple = Tuple.fromArray(new Object[] {1, 2, 3});
    System.out.println(StandardAugmentations$brarenor$Tuple.join(tuple, ", "));
    Object mapped = StandardAugmentations$brarenor$Tuple.map(tuple, tenTimes);
    System.out.println(StandardAugmentations$brarenor$Tuple.join(mapped, " + "));
    System.out.println(StandardAugmentations$java$lang$String.format("%s has %d elements", "the tuple", 3));
    StandardAugmentations$java$lang$Number.times(2, lap);
  }
}
