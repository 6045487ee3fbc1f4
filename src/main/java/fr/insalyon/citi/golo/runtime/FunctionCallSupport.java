package fr.insalyon.citi.golo.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Links calls to static methods and constructors named with '#' between the parts, or by a bare
 * name looked up in the caller's imports.
 */
public final class FunctionCallSupport {

  /**
   * Candidates are gathered once, at link time, and the overload among them is picked at each
   * call. A name with no '.' or '#' is searched in the imports in order, and the search stops at
   * the first import with a match.
   */
  public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type)
      throws ReflectiveOperationException {
    int arity = type.parameterCount();
    List<Executable> candidates = new ArrayList<>();
    // '#' and '.' are interchangeable, so "java#lang#Math#max" and "java.lang.Math.max" resolve
    // alike.
    String qualified = name.replace('#', '.');
    int dot = qualified.lastIndexOf('.');
    if (dot < 0) {
      // Later imports are not searched once one has a match, so import order decides between
      // functions of the same name. An import that names a package loads as null and is skipped.
      for (String imported : imports(caller.lookupClass())) {
        Class<?> owner = load(caller, imported);
        if (owner != null && statics(owner, name, arity, candidates)) {
          break;
        }
      }
    } else {
      // The whole name is tried as a class first, so "java#lang#StringBuilder" means its
      // constructors. Only when no such class loads is the last part taken as a static method, as
      // valueOf in "java#lang#String#valueOf".
      Class<?> owner = load(caller, qualified);
      if (owner != null) {
        for (Constructor<?> constructor : owner.getConstructors()) {
          if (fits(constructor, arity)) {
            candidates.add(constructor);
          }
        }
      } else if ((owner = load(caller, qualified.substring(0, dot))) != null) {
        statics(owner, qualified.substring(dot + 1), arity, candidates);
      }
    }
    // Failing at link time puts the name in the error message.
    if (candidates.isEmpty()) {
      throw new NoSuchMethodError(name);
    }
    MethodHandle call = MethodHandles.lookup().findStatic(FunctionCallSupport.class, "call",
        MethodType.methodType(Object.class, MethodHandles.Lookup.class, List.class, Object[].class));
    // Caller and candidates are bound first. The site's arity arguments are then collected into
    // the Object[], and asType boxes them to fit the site type.
    return new ConstantCallSite(MethodHandles.insertArguments(call, 0, caller, candidates)
        .asCollector(Object[].class, arity).asType(type));
  }

  // The overload is chosen at each call, since the arguments' classes may change from call to call.
  private static Object call(MethodHandles.Lookup caller, List<Executable> candidates, Object[] arguments)
      throws Throwable {
    Executable chosen = choose(candidates, arguments);
    // Unreflecting through the caller's lookup applies the caller's access, not this class's.
    MethodHandle handle = chosen instanceof Method
        ? caller.unreflect((Method) chosen) : caller.unreflectConstructor((Constructor<?>) chosen);
    // A varargs handle would collect trailing arguments itself in invokeWithArguments. Fixing the
    // arity leaves that choice to the test below.
    handle = handle.asFixedArity();
    int count = chosen.getParameterCount();
    // For format(String, Object...) called with ("%s", "a"): count is 2, there are 2 arguments,
    // and "a" is no Object[], so 2 - 2 + 1 = 1 argument is collected. Called with ("plain") alone,
    // none are, which gives an empty array.
    if (chosen.isVarArgs() && !(arguments.length == count
        && chosen.getParameterTypes()[count - 1].isInstance(arguments[count - 1]))) {
      // The trailing arguments are collected, unless the last one already is the varargs array.
      handle = handle.asCollector(chosen.getParameterTypes()[count - 1], arguments.length - count + 1);
    }
    return handle.invokeWithArguments(arguments);
  }

  /** Adds the public static methods of that name and arity; true when it found any. */
  private static boolean statics(Class<?> owner, String name, int arity, List<Executable> candidates) {
    boolean found = false;
    // getMethods also returns the public statics inherited from superclasses.
    for (Method method : owner.getMethods()) {
      if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && fits(method, arity)) {
        candidates.add(method);
        found = true;
      }
    }
    return found;
  }

  private static boolean fits(Executable executable, int arity) {
    int count = executable.getParameterCount();
    // A varargs executable with n parameters fits any arity from n - 1 up, since its array may be
    // empty. format(String, Object...) fits 1, 2 or more arguments.
    return count == arity || (executable.isVarArgs() && arity >= count - 1);
  }

  /**
   * The most specific candidate that accepts the arguments. When none does, the first one is
   * called, and the conversions of its handle report the mismatch.
   */
  static <T extends Executable> T choose(List<T> candidates, Object[] arguments) {
    T best = null;
    for (T candidate : candidates) {
      // A later candidate replaces best when every compared parameter type of it fits best's.
      // Otherwise best stays, so among incomparable candidates the earlier one wins.
      if (accepts(candidate, arguments) && (best == null || moreSpecific(candidate, best))) {
        best = candidate;
      }
    }
    return best == null ? candidates.get(0) : best;
  }

  static boolean accepts(Executable executable, Object[] arguments) {
    Class<?>[] parameters = executable.getParameterTypes();
    // The varargs array parameter is checked apart from the fixed ones.
    int fixed = executable.isVarArgs() ? parameters.length - 1 : parameters.length;
    // A varargs executable may take one argument fewer than it has parameters. Any other must
    // match the count exactly.
    if (arguments.length < fixed || (!executable.isVarArgs() && arguments.length != fixed)) {
      return false;
    }
    for (int i = 0; i < fixed; i++) {
      if (!accepts(parameters[i], arguments[i])) {
        return false;
      }
    }
    // The last argument may already be the array, as format("%s", new Object[] {"a"}), and then
    // nothing is collected.
    if (!executable.isVarArgs()
        || (arguments.length == parameters.length && accepts(parameters[fixed], arguments[fixed]))) {
      return true;
    }
    // Otherwise each trailing argument must fit the component type. With no trailing argument the
    // loop is skipped and the executable accepts.
    for (int i = fixed; i < arguments.length; i++) {
      if (!accepts(parameters[fixed].getComponentType(), arguments[i])) {
        return false;
      }
    }
    return true;
  }

  /** A boxed value matches its primitive; null matches any reference type. */
  private static boolean accepts(Class<?> parameter, Object argument) {
    return argument == null ? !parameter.isPrimitive() : box(parameter).isInstance(argument);
  }

  /**
   * Positions are compared only up to the shorter parameter list. Equal types count as more
   * specific, and String over CharSequence gives true.
   */
  private static boolean moreSpecific(Executable candidate, Executable other) {
    Class<?>[] mine = candidate.getParameterTypes();
    Class<?>[] theirs = other.getParameterTypes();
    for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
      if (!box(theirs[i]).isAssignableFrom(box(mine[i]))) {
        return false;
      }
    }
    return true;
  }

  private static Class<?> box(Class<?> type) {
    // wrap turns int.class into Integer.class and leaves reference types unchanged.
    return MethodType.methodType(type).wrap().returnType();
  }

  /** The modules named by the caller's static $imports(), in order. */
  static String[] imports(Class<?> caller) throws ReflectiveOperationException {
    // Throws NoSuchMethodException when the caller declares no public $imports(). The result must
    // be a String[] for the cast.
    return (String[]) caller.getMethod("$imports").invoke(null);
  }

  /** The class of that name, or null when there is none, as for a package named in the imports. */
  static Class<?> load(MethodHandles.Lookup caller, String name) {
    try {
      // The caller's class loader is used, so only classes it can see are found. Passing true runs
      // the class's static initializers.
      return Class.forName(name, true, caller.lookupClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
