package fr.insalyon.citi.golo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.junit.jupiter.api.Test;

/**
 * Links a two-operand operator site for each call, then checks numeric promotion, null-tolerant
 * equals and the errors for other operands.
 */
class OperatorSupportTest {

  private static Object apply(String operator, Object left, Object right) throws Throwable {
    return OperatorSupport.bootstrap(MethodHandles.lookup(), operator, MethodType.genericMethodType(2), 2)
        .dynamicInvoker().invoke(left, right);
  }

  @Test
  void mixedNumbersArePromotedAsInJava() throws Throwable {
    assertEquals(3, apply("plus", 1, 2));
    // A short and a byte both rank as INT, so the sum is Integer 3.
    assertEquals(3, apply("plus", (short) 1, (byte) 2));
    assertEquals(2L, apply("plus", 1L, 1));
    assertEquals(1.5f, apply("minus", 2.5f, 1));
    // A Float with a Double ranks as DOUBLE, so the result is the Double 0.5.
    assertEquals(0.5, apply("minus", 2.5f, 2.0));
    assertEquals(true, apply("less", 1, 2.5));
    assertEquals(true, apply("lessorequals", 3L, 3));
    assertEquals(false, apply("more", 3, 3.5f));
    assertEquals(true, apply("moreorequals", 4, 3L));
    // Both values round to the same double, so only the exact long comparison finds them unequal.
    assertEquals(true, apply("less", Long.MAX_VALUE - 1, Long.MAX_VALUE));
  }

  @Test
  void equalsTakesNullAndAnyClass() throws Throwable {
    assertEquals(true, apply("equals", null, null));
    assertEquals(false, apply("equals", null, 1));
    assertEquals(false, apply("equals", 1, null));
    assertEquals(true, apply("equals", "a", "a"));
    // Integer.equals is false for a Long even when the values match.
    assertEquals(false, apply("equals", 1, 1L));
  }

  @Test
  void otherOperandsAreRejectedByName() {
    Exception error = assertThrows(IllegalArgumentException.class, () -> apply("less", "a", 1));
    assertTrue(error.getMessage().contains("less"));
    assertTrue(error.getMessage().contains("java.lang.String"));
    assertTrue(error.getMessage().contains("java.lang.Integer"));
    // A null operand ranks -1, so plus throws IllegalArgumentException rather than
    // NullPointerException.
    assertThrows(IllegalArgumentException.class, () -> apply("plus", null, 1));
  }
}
