/*
 * Checks each public augmentation function, passing method handles as closures. handle() turns
 * this class's static methods into handles, insertArguments and bindTo fix some of their
 * arguments, and elements() copies a returned tuple into a list for comparison. The tests cover
 * empty input, closures that return null, return values that must be the receiver itself, and
 * closures that take no parameter.
 */
package brarenor;

import static java.lang.invoke.MethodType.methodType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brarenor.concurrent.workers.WorkerFunction;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** One test a job of the library, each through its public augmentation function. */
class StandardAugmentationsTest {

  static boolean isEven(int value) {
    return value % 2 == 0;
  }

  /**
   * The limit comes first, so greaterThan(limit) can bind it and leave a one-argument predicate.
   */
  static boolean greaterThan(int limit, int value) {
    return value > limit;
  }

  static String slash(String a, String b) {
    return a + "/" + b;
  }

  /**
   * The parameter and result types must match the static method exactly, or findStatic throws
   * NoSuchMethodException.
   */
  private static MethodHandle handle(String name, Class<?> result, Class<?>... parameters) throws ReflectiveOperationException {
    return MethodHandles.lookup().findStatic(StandardAugmentationsTest.class, name, methodType(result, parameters));
  }

  private static MethodHandle greaterThan(int limit) throws ReflectiveOperationException {
    // For example, greaterThan(2) binds limit to 2, so calling the handle with 3 returns true.
    return MethodHandles.insertArguments(handle("greaterThan", boolean.class, int.class, int.class), 0, limit);
  }

  /** A closure that adds its argument to the list. */
  private static MethodHandle adder(List<Object> seen) throws ReflectiveOperationException {
    // bindTo fixes the list as the receiver, leaving a handle that takes one Object and returns
    // true.
    return MethodHandles.lookup().findVirtual(List.class, "add", methodType(boolean.class, Object.class)).bindTo(seen);
  }

  private static Tuple tuple(Object... values) {
    return Tuple.fromArray(values);
  }

  /**
   * Casts the result to Tuple and reads it through Tuple's iterator, so a result of any other
   * class throws ClassCastException.
   */
  private static List<Object> elements(Object tuple) {
    List<Object> elements = new ArrayList<>();
    ((Tuple) tuple).forEach(elements::add);
    return elements;
  }

  @Test
  void tupleFind() throws Exception {
    MethodHandle isEven = handle("isEven", boolean.class, int.class);
    // find returns the first match, 2 rather than 4, and null when nothing matches or the tuple is
    // empty.
    assertEquals(2, StandardAugmentations$brarenor$Tuple.find(tuple(1, 2, 3, 4), isEven));
    assertNull(StandardAugmentations$brarenor$Tuple.find(tuple(1, 3), isEven));
    assertNull(StandardAugmentations$brarenor$Tuple.find(tuple(), isEven));
  }

  @Test
  void tupleJoin() {
    // The separator goes only between elements, so one element or none produces no separator.
    assertEquals("1, 2, 3", StandardAugmentations$brarenor$Tuple.join(tuple(1, 2, 3), ", "));
    assertEquals("7", StandardAugmentations$brarenor$Tuple.join(tuple(7), ", "));
    assertEquals("", StandardAugmentations$brarenor$Tuple.join(tuple(), ", "));
  }

  @Test
  void tupleMap() throws Exception {
    // Binding 10 at position 1 turns multiplyExact into a one-argument closure; an overflow would
    // throw instead of wrapping.
    MethodHandle tenTimes = MethodHandles.insertArguments(
        MethodHandles.lookup().findStatic(Math.class, "multiplyExact", methodType(int.class, int.class, int.class)), 1, 10);
    assertEquals(Arrays.asList(10, 20, 30), elements(StandardAugmentations$brarenor$Tuple.map(tuple(1, 2, 3), tenTimes)));
    // The closure ignores its argument and returns null, so map must keep null results in place.
    MethodHandle toNull = MethodHandles.dropArguments(MethodHandles.constant(Object.class, null), 0, Object.class);
    assertEquals(Arrays.asList(null, null), elements(StandardAugmentations$brarenor$Tuple.map(tuple(1, 2), toNull)));
  }

  @Test
  void tupleFilter() throws Exception {
    Object filtered = StandardAugmentations$brarenor$Tuple.filter(tuple(1, 2, 3, 4), handle("isEven", boolean.class, int.class));
    assertEquals(Arrays.asList(2, 4), elements(filtered));
  }

  @Test
  void iterableEach() throws Exception {
    List<Object> list = Arrays.asList("a", "b", "c");
    List<Object> seen = new ArrayList<>();
    // each must return the very list it was given and visit its elements in order.
    assertSame(list, StandardAugmentations$java$lang$Iterable.each(list, adder(seen)));
    assertEquals(list, seen);
  }

  @Test
  void iterableExists() throws Exception {
    assertEquals(true, StandardAugmentations$java$lang$Iterable.exists(tuple(1, 2, 3), greaterThan(2)));
    assertEquals(false, StandardAugmentations$java$lang$Iterable.exists(tuple(1, 2, 3), greaterThan(5)));
  }

  @Test
  void iterableCount() throws Exception {
    // Only 2 and 4 are even, so the count is 2.
    assertEquals(2, StandardAugmentations$java$lang$Iterable.count(tuple(1, 2, 3, 4), handle("isEven", boolean.class, int.class)));
  }

  @Test
  void iterableReduce() throws Exception {
    MethodHandle add = MethodHandles.lookup().findStatic(Integer.class, "sum", methodType(int.class, int.class, int.class));
    // 0 + 1 + 2 + 3 gives 6; with an empty list, reduce must return the initial value itself.
    assertEquals(6, StandardAugmentations$java$lang$Iterable.reduce(Arrays.asList(1, 2, 3), 0, add));
    Object init = 0;
    assertSame(init, StandardAugmentations$java$lang$Iterable.reduce(new ArrayList<>(), init, add));
  }

  @Test
  void numberUpTo() throws Exception {
    List<Object> seen = new ArrayList<>();
    // Both bounds are included, giving 1, 2 and 3, and upTo returns null.
    assertNull(StandardAugmentations$java$lang$Number.upTo(1, 3, adder(seen)));
    assertEquals(Arrays.asList(1, 2, 3), seen);
    AtomicInteger calls = new AtomicInteger();
    // This closure takes no parameter; the count of 3 shows it is still called once per index.
    MethodHandle noParameter = MethodHandles.lookup()
        .findVirtual(AtomicInteger.class, "incrementAndGet", methodType(int.class)).bindTo(calls);
    StandardAugmentations$java$lang$Number.upTo(1, 3, noParameter);
    assertEquals(3, calls.get());
  }

  @Test
  void numberTimes() throws Exception {
    List<Object> seen = new ArrayList<>();
    // times passes the indices 0 to n - 1, and a count of 0 calls nothing, so the size stays 3.
    StandardAugmentations$java$lang$Number.times(3, adder(seen));
    assertEquals(Arrays.asList(0, 1, 2), seen);
    StandardAugmentations$java$lang$Number.times(0, adder(seen));
    assertEquals(3, seen.size());
  }

  @Test
  void numberDownTo() throws Exception {
    List<Object> seen = new ArrayList<>();
    StandardAugmentations$java$lang$Number.downTo(3, 1, adder(seen));
    assertEquals(Arrays.asList(3, 2, 1), seen);
  }

  @Test
  void stringToNumber() {
    // assertEquals boxes 42 to Integer here, so a Long result would fail; that is why toLong is
    // checked against 42L.
    assertEquals(42, StandardAugmentations$java$lang$String.toInt("42"));
    assertEquals(42, StandardAugmentations$java$lang$String.toInteger("42"));
    assertEquals(42L, StandardAugmentations$java$lang$String.toLong("42"));
    assertEquals(1.5f, StandardAugmentations$java$lang$String.toFloat("1.5"));
    assertEquals(2.5d, StandardAugmentations$java$lang$String.toDouble("2.5"));
    assertThrows(NumberFormatException.class, () -> StandardAugmentations$java$lang$String.toInt("x"));
  }

  @Test
  void stringFormat() {
    assertEquals("a-b", StandardAugmentations$java$lang$String.format("%s-%s", "a", "b"));
    assertEquals("3 items", StandardAugmentations$java$lang$String.format("%d items", 3));
    // With no arguments after the pattern, the pattern comes back unchanged.
    assertEquals("plain", StandardAugmentations$java$lang$String.format("plain"));
  }

  @Test
  void methodHandleBindAt() throws Throwable {
    MethodHandle concat = MethodHandles.lookup().findVirtual(String.class, "concat", methodType(String.class, String.class));
    // Position 0 of concat is the receiver, so "x" becomes the string that "y" is appended to.
    MethodHandle bound = (MethodHandle) StandardAugmentations$java$lang$invoke$MethodHandle.bindAt(concat, 0, "x");
    assertEquals(1, bound.type().parameterCount());
    assertEquals("xy", bound.invoke("y"));
  }

  @Test
  void methodHandleTo() throws Exception {
    List<Object> seen = new ArrayList<>();
    // to wraps the handle as an instance of the interface, and calling apply reaches the list's
    // add.
    Object worker = StandardAugmentations$java$lang$invoke$MethodHandle.to(adder(seen), WorkerFunction.class);
    ((WorkerFunction) worker).apply("input");
    assertEquals(Arrays.asList("input"), seen);
  }

  @Test
  void methodHandleAndThen() throws Throwable {
    MethodHandle add = MethodHandles.lookup().findStatic(Math.class, "addExact", methodType(int.class, int.class, int.class));
    MethodHandle multiply = MethodHandles.lookup().findStatic(Math.class, "multiplyExact", methodType(int.class, int.class, int.class));
    // The first handle runs first: (3 + 1) * 2 gives 8, whereas the other order would give 7.
    MethodHandle composed = (MethodHandle) StandardAugmentations$java$lang$invoke$MethodHandle.andThen(
        MethodHandles.insertArguments(add, 1, 1), MethodHandles.insertArguments(multiply, 1, 2));
    assertEquals(8, (int) composed.invoke(3));
  }

  @Test
  void methodHandleSpread() throws Exception {
    MethodHandle slash = handle("slash", String.class, String.class, String.class);
    // The array's elements are passed as separate arguments, so slash receives "p" and "q".
    assertEquals("p/q", StandardAugmentations$java$lang$invoke$MethodHandle.spread(slash, new Object[] {"p", "q"}));
  }

  @Test
  void collectionNewWithSameType() {
    // Each of these classes has a public no-argument constructor; the new instance must be empty
    // even when the original is not.
    for (Collection<Integer> original : List.of(new ArrayList<>(List.of(1, 2)), new LinkedList<Integer>(), new HashSet<>(List.of(1)))) {
      Object created = StandardAugmentations$java$util$Collection.newWithSameType(original);
      assertNotSame(original, created);
      assertEquals(original.getClass(), created.getClass());
      assertTrue(((Collection<?>) created).isEmpty());
    }
  }
}
