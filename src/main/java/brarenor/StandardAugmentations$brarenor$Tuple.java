/*
 * Provides find, join, map and filter for brarenor.Tuple values as static methods that take the
 * tuple as their first argument. The calls on the tuple, its iterator, the closures and the string
 * builder go through dynamically linked call sites instead of direct Java calls. Each private
 * helper owns one slot of the shared Linkage.cells array. On first use it asks a runtime bootstrap
 * method (method invocation, operator, closure or function call support) for a call site, stores
 * the outcome, and then invokes the site's target with an exact type. The bootstrap handles sit in
 * further slots and are shared by every helper of the same kind; a site is linked only when first
 * reached, and a failed link is stored instead of retried.
 */
package brarenor;

import fr.insalyon.citi.golo.runtime.ClosureCallSupport;
import fr.insalyon.citi.golo.runtime.FunctionCallSupport;
import fr.insalyon.citi.golo.runtime.MethodInvocationSupport;
import fr.insalyon.citi.golo.runtime.OperatorSupport;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Augmentations applied to the <code>brarenor.Tuple</code> class.
 *
 * These augmentations are defined in the <code>brarenor.StandardAugmentations</code> module.
 *
 * @see brarenor.StandardAugmentations
 */
public class StandardAugmentations$brarenor$Tuple {

  /**
   * Returns the first element matching the given <code>predicate</code>.
   */
  public static Object find(Object self, Object predicate) {
    // The tuple's iterator, hasNext and next are each reached through their own call site. hasNext
    // must yield a Boolean, because its result is cast before unboxing.
    for (Object iter = findIterator(self); ((Boolean) findHasNext(iter)).booleanValue(); ) {
      Object item = findNext(iter);
      // predicate must be a MethodHandle, or the cast throws before the closure site is used. Its
      // result is unboxed the same way, so it must return a Boolean.
      if (((Boolean) findPredicate((MethodHandle) predicate, item)).booleanValue()) {
        // Returns at the first match, so later elements are never passed to the predicate.
        return item;
      }
    }
    // Reached when no element matches, including for an empty tuple. A matching element that is
    // itself null gives the same result, so callers can't tell the two cases apart.
    return null;
  }

  /**
   * Creates a joined string representation of the tuple using the given <code>separator</code>.
   */
  public static Object join(Object self, Object separator) {
    // The size and the index i stay boxed objects and are compared and incremented through
    // operator sites rather than with int arithmetic.
    Object size = joinSize(self);
    // Zero elements give the empty string without ever touching the separator.
    if (((Boolean) joinIsEmpty(size, 0)).booleanValue()) {
      return "";
    } if (((Boolean) joinIsSingle(size, 1)).booleanValue()) {
      // A single element is returned as its own toString, again without the separator.
      return joinSingleToString(joinOnlyElement(self, 0));
    }
    // With two or more elements, the builder is seeded with the text of element 0. The loop
    // therefore starts at index 1 and puts the separator before each later element, which leaves
    // no separator at either end.
    Object buffer = newBuilder(joinInitialText(joinInitialElement(self, 0)));
    Object i = 1;
    // For elements 1, 2, 3 and separator ", ": the buffer holds "1"; i=1 appends ", 2"; i=2
    // appends ", 3"; i=3 is not less than 3, so the loop ends with "1, 2, 3".
    while (((Boolean) joinLessThan(i, size)).booleanValue()) {
      // The separator is appended first, and its result (the builder that append returns) then
      // receives the element text. Elements are fetched by index through get, so each step relies
      // on the tuple's indexed access.
      joinAppendElement(joinAppendSeparator(buffer, separator), joinElementText(joinElementAt(self, i)));
      i = joinIncrement(i, 1);
    }
    // The builder's toString is the returned value.
    return joinResult(buffer);
  }

  /**
   * Creates a tuple of mapped values, transformed by the given <code>mapper</code>.
   */
  public static Object map(Object self, Object mapper) {
    // Mapped values are gathered in a LinkedList in iteration order, then turned into an array and
    // a new tuple, so the source tuple is left as it was.
    LinkedList list = new LinkedList();
    Object iter = mapIterator(self);
    while (((Boolean) mapHasNext(iter)).booleanValue()) {
      Object item = mapNext(iter);
      // mapper is cast to MethodHandle and called once per element. Its result is added as it is,
      // and the value returned by add is dropped.
      mapAdd(list, mapApply((MethodHandle) mapper, item));
    }
    // An empty tuple reaches here with an empty list, so fromArray receives a zero-length array.
    return mapResult(mapToArray(list));
  }

  /**
   * Creates a tuple of filtered values, using the given <code>predicate</code>.
   */
  public static Object filter(Object self, Object predicate) {
    // Kept elements are collected in iteration order, so the result keeps their relative order.
    LinkedList list = new LinkedList();
    Object iter = filterIterator(self);
    while (((Boolean) filterHasNext(iter)).booleanValue()) {
      Object item = filterNext(iter);
      // The predicate goes through the closure site and must return a Boolean. A false result
      // drops the element, and each kept element is added exactly once.
      if (((Boolean) filterTest((MethodHandle) predicate, item)).booleanValue()) {
        filterAdd(list, item);
      }
    }
    // As in map, the list becomes an array that the function site brarenor#Tuple#fromArray turns
    // into the result.
    return filterResult(filterToArray(list));
  }

  /**
   * Returns the modules imported by this augmentation file.
   */
  public static String[] $imports() {
    // A new array is built on each call, so a caller changing it does not affect later calls.
    return new String[] {
      "brarenor",
      "brarenor.Predefined",
      "brarenor.StandardAugmentations"
    };
  }

  /**
   * Links the dynamic iterator call on first use. The method invocation bootstrap receives this
   * class's lookup, the name, the (Object)Object site type and a trailing int, and the outcome
   * goes into cell 0. If methodInvocationHandle holds a failure, its LinkageError is thrown while
   * the arguments are built and is caught here too, so cell 0 then keeps that same error.
   */
  private static Object findIterator(Object p0) {
    // Cells start as null. A non-null cell means linking was already tried, whether it succeeded
    // or failed, so later calls skip linking entirely.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // keep returns whatever the cell finally holds. If another thread linked first, its
        // Linkage is used and this one is discarded.
        linked = Linkage.keep(0, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "iterator", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(0, null, _failure);
      }
    }
    try {
      // invokeExact needs the call type to match the target exactly, here (Object)Object, which
      // site has already checked; the (Object) cast fixes the call's return type. A stored failure
      // makes get throw the LinkageError, which the catch below rethrows unchanged.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      // pass rethrows any Throwable from the target as it is, checked ones included, without
      // wrapping.
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Resolves MethodInvocationSupport.bootstrap once into cell 1. Every method-call site uses this
   * handle, so a failure here is shared by all of them.
   */
  private static MethodHandle methodInvocationHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(MethodInvocationSupport.class, "bootstrap", methodInvocationType()), null);
      } catch (ReflectiveOperationException _failure) {
        // A reflective failure is turned into the matching LinkageError, so it can be stored and
        // thrown like any other linking error.
        linked = Linkage.keep(1, null, Linkage.failure(_failure));
      } catch (LinkageError _failure) {
        linked = Linkage.keep(1, null, _failure);
      }
    }
    // Throws the stored error if the lookup failed.
    return (MethodHandle) linked.get();
  }

  /**
   * Bootstrap signature (Lookup, String, MethodType, int) returning CallSite, used by both the
   * method invocation bootstrap and the operator bootstrap.
   */
  private static MethodType methodInvocationType() {
    Class<?>[] _parameters = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      int.class
    };
    return MethodType.methodType(CallSite.class, _parameters);
  }

  /**
   * Site type for one-argument calls: (Object)Object.
   */
  private static MethodType objectType() {
    Class<?>[] _parameters = { Object.class };
    return MethodType.methodType(Object.class, _parameters);
  }

  /**
   * Cell 2 belongs to find alone. map and filter link their own hasNext sites in cells 24 and 31,
   * so each site keeps its own linked target.
   */
  private static Object findHasNext(Object p0) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "hasNext", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(2, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 3: next on find's iterator.
   */
  private static Object findNext(Object p0) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "next", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(3, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Closure site in cell 4 with type (MethodHandle, Object)Object. The closure itself is passed as
   * the first argument, and the bootstrap gets no trailing int, unlike the method and operator
   * sites.
   */
  private static Object findPredicate(MethodHandle p0, Object p1) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(closureHandle(), MethodHandles.lookup(), "pred", closureCallType()), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(4, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Resolves ClosureCallSupport.bootstrap once into cell 5, shared by the closure sites of find,
   * map and filter.
   */
  private static MethodHandle closureHandle() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, MethodHandles.lookup().findStatic(ClosureCallSupport.class, "bootstrap", closureType()), null);
      } catch (ReflectiveOperationException _failure) {
        linked = Linkage.keep(5, null, Linkage.failure(_failure));
      } catch (LinkageError _failure) {
        linked = Linkage.keep(5, null, _failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Three-parameter bootstrap signature (Lookup, String, MethodType) returning CallSite, shared by
   * the closure and function bootstraps.
   */
  private static MethodType closureType() {
    Class<?>[] _parameters = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, _parameters);
  }

  /**
   * Site type for calling a closure on one value.
   */
  private static MethodType closureCallType() {
    Class<?>[] _parameters = {
      MethodHandle.class,
      Object.class
    };
    return MethodType.methodType(Object.class, _parameters);
  }

  /**
   * Cell 6: size of the tuple for join.
   */
  private static Object joinSize(Object p0) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "size", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(6, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Operator site "equals" in cell 7, used to compare the size with 0. It is linked with the
   * (Object, Object)Object type and a trailing int 2, and join unboxes its result as a Boolean.
   */
  private static Object joinIsEmpty(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(operatorHandle(), MethodHandles.lookup(), "equals", binaryType(), 2), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(7, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Resolves OperatorSupport.bootstrap into cell 8, using the same four-parameter signature as
   * method invocation.
   */
  private static MethodHandle operatorHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(OperatorSupport.class, "bootstrap", methodInvocationType()), null);
      } catch (ReflectiveOperationException _failure) {
        linked = Linkage.keep(8, null, Linkage.failure(_failure));
      } catch (LinkageError _failure) {
        linked = Linkage.keep(8, null, _failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Site type for two-argument calls: (Object, Object)Object.
   */
  private static MethodType binaryType() {
    Class<?>[] _parameters = {
      Object.class,
      Object.class
    };
    return MethodType.methodType(Object.class, _parameters);
  }

  /**
   * Second "equals" site, in cell 9, for the size-equals-1 test. It is separate from cell 7, so
   * each comparison keeps its own linked target.
   */
  private static Object joinIsSingle(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(operatorHandle(), MethodHandles.lookup(), "equals", binaryType(), 2), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(9, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 10: toString of the sole element in the one-element case.
   */
  private static Object joinSingleToString(Object p0) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "toString", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(10, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 11: get(0) on the tuple in the one-element case.
   */
  private static Object joinOnlyElement(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "get", binaryType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(11, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Function site named java#lang#StringBuilder in cell 12, called with the first element's text.
   * Its result is the buffer that join appends to.
   */
  private static Object newBuilder(Object p0) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(functionHandle(), MethodHandles.lookup(), "java#lang#StringBuilder", objectType()), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(12, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Resolves FunctionCallSupport.bootstrap into cell 13. Function sites use the three-parameter
   * signature, so they pass no trailing int.
   */
  private static MethodHandle functionHandle() {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, MethodHandles.lookup().findStatic(FunctionCallSupport.class, "bootstrap", closureType()), null);
      } catch (ReflectiveOperationException _failure) {
        linked = Linkage.keep(13, null, Linkage.failure(_failure));
      } catch (LinkageError _failure) {
        linked = Linkage.keep(13, null, _failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 14: text of element 0, which seeds the builder.
   */
  private static Object joinInitialText(Object p0) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "toString", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(14, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 15: element 0, fetched for the seed.
   */
  private static Object joinInitialElement(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "get", binaryType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(15, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Operator "less" in cell 16: the i < size test of join's loop.
   */
  private static Object joinLessThan(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, Linkage.site(operatorHandle(), MethodHandles.lookup(), "less", binaryType(), 2), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(16, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Operator "plus" in cell 17, which advances i by 1. The sum is a new boxed value that is
   * assigned back to i.
   */
  private static Object joinIncrement(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, Linkage.site(operatorHandle(), MethodHandles.lookup(), "plus", binaryType(), 2), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(17, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 18: appends the element text to the builder returned by the separator append.
   */
  private static Object joinAppendElement(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "append", binaryType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(18, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 19: appends the separator. Its result feeds cell 18, so the separator always goes in
   * before the element.
   */
  private static Object joinAppendSeparator(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "append", binaryType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(19, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 20: text of the element at index i.
   */
  private static Object joinElementText(Object p0) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "toString", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(20, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 21: get(i) on the tuple inside join's loop.
   */
  private static Object joinElementAt(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "get", binaryType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(21, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 22: toString of the finished builder.
   */
  private static Object joinResult(Object p0) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "toString", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(22, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cells 23 to 29 serve map: iterator, hasNext, next, add, the mapper closure, fromArray and
   * toArray.
   */
  private static Object mapIterator(Object p0) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "iterator", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(23, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 24: hasNext for map's loop, which the caller unboxes as a Boolean.
   */
  private static Object mapHasNext(Object p0) {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "hasNext", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(24, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  private static Object mapNext(Object p0) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "next", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(25, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 26: add on the LinkedList; map ignores the result.
   */
  private static Object mapAdd(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "add", binaryType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(26, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Closure site in cell 27, which invokes the mapper on one element. Its value becomes the mapped
   * element.
   */
  private static Object mapApply(MethodHandle p0, Object p1) {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27, Linkage.site(closureHandle(), MethodHandles.lookup(), "func", closureCallType()), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(27, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  private static Object mapResult(Object p0) {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        // The collected array is turned back into a tuple through the function site
        // brarenor#Tuple#fromArray.
        linked = Linkage.keep(28, Linkage.site(functionHandle(), MethodHandles.lookup(), "brarenor#Tuple#fromArray", objectType()), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(28, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 29: toArray on the LinkedList, whose array holds the mapped values in the list's order.
   */
  private static Object mapToArray(Object p0) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "toArray", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(29, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cells 30 to 36 serve filter in the same way as map's cells, except that add is called only for
   * kept elements.
   */
  private static Object filterIterator(Object p0) {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "iterator", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(30, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  private static Object filterHasNext(Object p0) {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "hasNext", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(31, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  private static Object filterNext(Object p0) {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "next", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(32, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Closure site in cell 33, which tests one element with the predicate.
   */
  private static Object filterTest(MethodHandle p0, Object p1) {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33, Linkage.site(closureHandle(), MethodHandles.lookup(), "func", closureCallType()), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(33, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 34: add, for kept elements only.
   */
  private static Object filterAdd(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "add", binaryType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(34, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 35: the same fromArray function site as map's cell 28, but linked separately.
   */
  private static Object filterResult(Object p0) {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35, Linkage.site(functionHandle(), MethodHandles.lookup(), "brarenor#Tuple#fromArray", objectType()), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(35, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Cell 36, the last of the 37 cells.
   */
  private static Object filterToArray(Object p0) {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36, Linkage.site(methodInvocationHandle(), MethodHandles.lookup(), "toArray", objectType(), 0), null);
      } catch (LinkageError _failure) {
        linked = Linkage.keep(36, null, _failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable _throwable) {
      throw Linkage.<RuntimeException>pass(_throwable);
    }
  }

  /**
   * Lazily linked call sites and bootstrap handles, one cell per site; a linkage failure is kept and rethrown on each use.
   */
  private static final class Linkage {

    /**
     * Exactly 37 slots, one per helper above (indices 0 to 36). A new helper needs a new index and
     * a larger length; without that, get with its index throws IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);

    /**
     * Holds the linked CallSite or MethodHandle, or null when linking failed.
     */
    final Object value;
    /**
     * Non-null exactly when linking failed, in which case get throws it.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty cell, so the first Linkage stored wins and is never
     * replaced. Reading the cell back returns that winner to every racing caller.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the same stored error object on every call, so one failed link fails each later use
     * of that site in the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments are the lookup, the name, the site type and any further bootstrap arguments,
     * so arguments[2] is the MethodType the site must have.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object made;
      try {
        // invokeWithArguments adapts the arguments to the bootstrap's parameter types, boxing and
        // unboxing as needed, for example the trailing int.
        made = bootstrap.invokeWithArguments(arguments);
        // A bootstrap that returns null, or anything other than a CallSite, is rejected here.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target type must equal the requested site type, because the helpers call invokeExact
        // on it with exactly that type.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError. A cause that is already a LinkageError
     * is returned as it is; otherwise a new error is chosen by the exception's type.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the default for any other ReflectiveOperationException,
      // such as ClassNotFoundException.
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
      // The new error's cause is the exception's own cause when present, and otherwise the
      // exception itself. For example, a NoSuchMethodException without a cause gives a
      // NoSuchMethodError with the same message whose cause is that exception.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * The cast to T is unchecked and erased, so nothing is checked at run time and t is rethrown
     * as it is, checked or not. The RuntimeException return type lets callers write throw pass(t),
     * which keeps each helper valid Java even though pass never returns normally.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
