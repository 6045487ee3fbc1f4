/*
 * Links method-call sites with this class as the caller, so augmentations are searched in
 * brarenor.StandardAugmentations. Each site is invoked once, with the receiver as the first
 * argument.
 */
package fr.insalyon.citi.golo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.junit.jupiter.api.Test;

class MethodInvocationSupportTest {

  public static String[] $imports() {
    return new String[] {"brarenor.StandardAugmentations"};
  }

  private static Object invoke(String name, Object... arguments) throws Throwable {
    return MethodInvocationSupport.bootstrap(MethodHandles.lookup(), name, MethodType.genericMethodType(arguments.length), 0)
        .dynamicInvoker().invokeWithArguments(arguments);
  }

  @Test
  void overloadIsChosenByRuntimeClass() throws Throwable {
    assertEquals(2, invoke("indexOf", "banana", "n"));
    // A String argument picks indexOf(String), while an Integer picks indexOf(int); both find "n"
    // at index 2.
    assertEquals(2, invoke("indexOf", "banana", (int) 'n'));
    // append(char[]) is more specific than append(Object), so the characters are appended rather
    // than the array's string form.
    assertEquals("ab", invoke("append", new StringBuilder("a"), new char[] {'b'}).toString());
  }

  @Test
  void methodInheritedFromNonPublicClassIsFound() throws Throwable {
    // length reaches StringBuilder from a non-public superclass, so it has to be resolved through
    // a type the caller can reach.
    assertEquals(2, invoke("length", new StringBuilder("ab")));
  }

  @Test
  void unknownMethodNamesTheReceiverClass() {
    Error error = assertThrows(NoSuchMethodError.class, () -> invoke("nothing", "abc"));
    assertTrue(error.getMessage().contains("nothing"));
    assertTrue(error.getMessage().contains("java.lang.String"));
  }
}
