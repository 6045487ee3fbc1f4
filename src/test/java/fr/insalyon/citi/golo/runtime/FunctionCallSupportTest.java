/*
 * Calls FunctionCallSupport.bootstrap with this class as the caller, so its $imports lists the
 * modules searched for bare names. call links a site of generic type with the arguments' arity and
 * invokes it once.
 */
package fr.insalyon.citi.golo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.junit.jupiter.api.Test;

class FunctionCallSupportTest {

  public static String[] $imports() {
    // "brarenor" names a package, so loading it as a class gives null and the search moves on to
    // Predefined.
    return new String[] {"brarenor", "brarenor.Predefined"};
  }

  /** Has the name it calls, as the augmentation helpers do; the call must not reach it. */
  public static Object objectArrayType() {
    return "the caller's own";
  }

  private static Object call(String name, Object... arguments) throws Throwable {
    return FunctionCallSupport.bootstrap(MethodHandles.lookup(), name, MethodType.genericMethodType(arguments.length))
        .dynamicInvoker().invokeWithArguments(arguments);
  }

  @Test
  void bareNameIsLookedUpInTheImportsOnly() throws Throwable {
    // The bare name resolves to Predefined.objectArrayType through the imports, not to this
    // class's own method of that name.
    assertEquals(Object[].class, call("objectArrayType"));
  }

  @Test
  void overloadIsChosenByRuntimeClass() throws Throwable {
    assertEquals("ab", call("java#lang#StringBuilder", "ab").toString());
    // 16 is an Integer, so the capacity constructor is chosen and the builder is empty; "ab" picks
    // the String constructor over CharSequence as the more specific one.
    assertEquals("", call("java#lang#StringBuilder", 16).toString());
    // The cast passes the char array as one argument, so valueOf(char[]) is chosen.
    assertEquals("ab", call("java#lang#String#valueOf", (Object) new char[] {'a', 'b'}));
  }

  @Test
  void unknownNamesFailToLink() {
    // Each name fails a different way: the class is missing, the class has no such method, or no
    // import has the bare name.
    for (String name : new String[] {"java#lang#Nothing#here", "java#lang#Math#nothing", "nothing"}) {
      Error error = assertThrows(NoSuchMethodError.class, () -> call(name, 1));
      assertTrue(error.getMessage().contains(name));
    }
  }
}
