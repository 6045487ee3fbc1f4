/*
 * Links operator call sites to one routine that receives the operator name and two boxed operands
 * on every call. equals accepts any values, null included. Every other name needs both operands to
 * be Integer, Short, Byte, Long, Float or Double. Those operands are promoted to the wider of
 * their two ranks; plus and minus compute in that type, and less, lessorequals, more and
 * moreorequals return a Boolean. Any other name with numeric operands throws
 * UnsupportedOperationException when the site is called.
 */
package fr.insalyon.citi.golo.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Links binary operators on boxed values: arithmetic and comparisons on numbers, and equals.
 */
public final class OperatorSupport {

  // Promotion ranks, as Java widens mixed numeric operands.
  private static final int INT = 0;
  /**
   * The order matters: Math.max of the two ranks picks the wider type, so Integer with Long gives
   * LONG.
   */
  private static final int LONG = 1;
  private static final int FLOAT = 2;
  private static final int DOUBLE = 3;

  public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type, int arity)
      throws ReflectiveOperationException {
    MethodHandle apply = MethodHandles.lookup().findStatic(OperatorSupport.class, "apply",
        MethodType.methodType(Object.class, String.class, Object.class, Object.class));
    // The name is bound as the first argument, and asType adapts the (String, Object, Object) to
    // Object handle to the site's own type.
    return new ConstantCallSite(MethodHandles.insertArguments(apply, 0, name).asType(type));
  }

  private static Object apply(String name, Object left, Object right) {
    if (name.equals("equals")) {
      // Integer.equals rejects a Long, so 1 equals 1L is false.
      return left == null ? right == null : left.equals(right);
    }
    int rank = Math.max(rank(left), rank(right));
    // A null operand, or one outside the four numeric families, ranks -1; "a" less 1 fails here,
    // naming both classes.
    if (rank(left) < 0 || rank(right) < 0) {
      throw new IllegalArgumentException(name + " is not supported for " + className(left) + " and " + className(right));
    }
    Number a = (Number) left;
    Number b = (Number) right;
    switch (name) {
      case "plus":
      case "minus":
        return arithmetic(name.equals("plus"), rank, a, b);
      default:
        // Names other than plus and minus reach comparison, which rejects the ones it doesn't
        // know.
        return comparison(name, rank, a, b);
    }
  }

  private static Object arithmetic(boolean plus, int rank, Number a, Number b) {
    switch (rank) {
      case INT:
        // Short and byte operands rank as INT, so a short 1 plus a byte 2 gives Integer 3; int
        // overflow wraps as in Java.
        return plus ? a.intValue() + b.intValue() : a.intValue() - b.intValue();
      case LONG:
        return plus ? a.longValue() + b.longValue() : a.longValue() - b.longValue();
      case FLOAT:
        return plus ? a.floatValue() + b.floatValue() : a.floatValue() - b.floatValue();
      default:
        return plus ? a.doubleValue() + b.doubleValue() : a.doubleValue() - b.doubleValue();
    }
  }

  private static Object comparison(String name, int rank, Number a, Number b) {
    boolean less;
    boolean more;
    boolean equal;
    // Integral values compare exactly as longs; a float widens to double without loss.
    if (rank <= LONG) {
      long x = a.longValue();
      long y = b.longValue();
      less = x < y;
      more = x > y;
      equal = x == y;
    } else {
      double x = a.doubleValue();
      double y = b.doubleValue();
      // With NaN on either side, less, more and equal are all false, so every comparison returns
      // false.
      less = x < y;
      more = x > y;
      equal = x == y;
    }
    switch (name) {
      case "less":
        return less;
      case "lessorequals":
        return less || equal;
      case "more":
        return more;
      case "moreorequals":
        return more || equal;
      default:
        throw new UnsupportedOperationException(name);
    }
  }

  private static int rank(Object value) {
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return INT;
    } else if (value instanceof Long) {
      return LONG;
    } else if (value instanceof Float) {
      return FLOAT;
    } else if (value instanceof Double) {
      return DOUBLE;
    }
    return -1;
  }

  private static String className(Object value) {
    // Keeps the error message from failing on a null operand.
    return value == null ? "null" : value.getClass().getName();
  }
}
