package fr.insalyon.citi.golo.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Links method calls on the first argument: array length and get, the receiver's public methods,
 * then the augmentations of the caller's imports.
 */
public final class MethodInvocationSupport {

  /**
   * The caller's imports are read once, at link time, and bound into the site together with the
   * method name.
   */
  public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type, int flag)
      throws ReflectiveOperationException {
    MethodHandle invoke = MethodHandles.lookup().findStatic(MethodInvocationSupport.class, "invoke",
        MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, String[].class, Object[].class));
    String[] imports = FunctionCallSupport.imports(caller.lookupClass());
    return new ConstantCallSite(MethodHandles.insertArguments(invoke, 0, caller, name, imports)
        .asCollector(Object[].class, type.parameterCount()).asType(type));
  }

  // The method is found for each call, since receivers of one site vary in class.
  private static Object invoke(MethodHandles.Lookup caller, String name, String[] imports, Object[] arguments)
      throws Throwable {
    // The receiver is the first argument. A null receiver throws NullPointerException here, before
    // any lookup.
    Class<?> receiverType = arguments[0].getClass();
    Object[] rest = Arrays.copyOfRange(arguments, 1, arguments.length);
    // Arrays have no length or get method, so these two calls are answered directly: length on an
    // int[3] gives 3.
    if (receiverType.isArray() && name.equals("length") && rest.length == 0) {
      return Array.getLength(arguments[0]);
    }
    if (receiverType.isArray() && name.equals("get") && rest.length == 1) {
      // The index must be an Integer. A Long index makes the cast throw ClassCastException.
      return Array.get(arguments[0], (Integer) rest[0]);
    }
    List<Method> candidates = new ArrayList<>();
    for (Method method : receiverType.getMethods()) {
      // Bridges stay: a public class inherits the public methods of a non-public superclass as
      // bridges (StringBuilder.length), and visible() resolves each to its fullest declaration.
      if (method.getName().equals(name) && !Modifier.isStatic(method.getModifiers())
          && FunctionCallSupport.accepts(method, rest)) {
        candidates.add(method);
      }
    }
    // The order of these types, the class chain and then the interfaces, decides which declaration
    // visible() takes and which augmentation class is tried first.
    Set<Class<?>> types = types(receiverType);
    if (!candidates.isEmpty()) {
      // The receiver's own public methods always win over augmentations of the same name.
      return visible(caller, FunctionCallSupport.choose(candidates, rest), types).invokeWithArguments(arguments);
    }
    for (String imported : imports) {
      for (Class<?> type : types) {
        // The class name is the import, '$', then the type's name with '$' for '.'. A String under
        // brarenor.StandardAugmentations gives brarenor.StandardAugmentations$java$lang$String.
        Class<?> augmentations = FunctionCallSupport.load(caller, imported + "$" + type.getName().replace('.', '$'));
        if (augmentations == null) {
          continue;
        }
        for (Method method : augmentations.getMethods()) {
          // The parameter count includes the receiver. Parameter types are not compared, so the
          // first static with that name and count is called.
          if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
              && method.getParameterCount() == arguments.length) {
            return caller.unreflect(method).invokeWithArguments(arguments);
          }
        }
      }
    }
    throw new NoSuchMethodError(name + " in " + receiverType.getName());
  }

  /**
   * The method as declared by the first type of the receiver that the caller can reach, since the
   * receiver's own class may not be public (an iterator, a method handle).
   */
  private static MethodHandle visible(MethodHandles.Lookup caller, Method method, Set<Class<?>> types)
      throws IllegalAccessException {
    for (Class<?> type : types) {
      try {
        // getMethod finds the public method with these parameter types as this type declares or
        // inherits it.
        Method declared = type.getMethod(method.getName(), method.getParameterTypes());
        // findVirtual still dispatches on the receiver's own class, so the reachable type only
        // sets access.
        return caller.findVirtual(type, declared.getName(),
            MethodType.methodType(declared.getReturnType(), declared.getParameterTypes()));
      } catch (NoSuchMethodException | IllegalAccessException e) {
        // Not declared there, or not reachable: try the next supertype.
      }
    }
    throw new IllegalAccessException(method.toString());
  }

  /** The class, its superclasses, then all their interfaces. */
  private static Set<Class<?>> types(Class<?> type) {
    Set<Class<?>> types = new LinkedHashSet<>();
    // The walk ends at Object, so Object always comes before any interface.
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      types.add(current);
    }
    // A copy is walked because interfaces() adds to the set.
    for (Class<?> current : new ArrayList<>(types)) {
      interfaces(current, types);
    }
    return types;
  }

  private static void interfaces(Class<?> type, Set<Class<?>> types) {
    for (Class<?> implemented : type.getInterfaces()) {
      // add is false for an interface seen already, which ends the recursion on shared
      // superinterfaces.
      if (types.add(implemented)) {
        interfaces(implemented, types);
      }
    }
  }
}
