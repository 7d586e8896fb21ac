/*
 * Holds everything needed to build instances of one validation task class: its single public
 * constructor with an injected value for each parameter, the annotated fields to fill after
 * construction, and its AFPValidation methods. All of this is resolved once when the object is
 * built, so annotation errors surface during compilation rather than during validation.
 * createInstance then asks each InjectProvider for a value from the current ContextWithCache,
 * calls the constructor and sets the fields in the order they were collected.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidatorCrashedException;
import de.dorrevia.mtext.afpbox.validator.tasks.Exceptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

class CompiledValidationTask {

  private final Class<?> mValidationTask;
  private final Constructor<?> mConstructor;
  private final List<InjectProvider> mConstructorParameters;
  private final Map<Field, InjectProvider> mFields;
  private final List<CompiledValidationMethod> mMethods;

  public CompiledValidationTask(Class<?> validationTask) {
    mValidationTask = validationTask;

    // The constructor and fields are resolved before the methods, which receive this task so they
    // can later create instances of it.
    mConstructor = findConstructor(mValidationTask);
    mConstructorParameters = compileParameters(mConstructor.getParameters());
    mFields = compileFields(mValidationTask);
    mMethods = compileMethods(mValidationTask);
  }

  private Constructor<?> findConstructor(Class<?> validationTask) {
    // getConstructors returns only public constructors, so exactly one public constructor is
    // required and non-public ones are not counted.
    Constructor<?>[] constructors = validationTask.getConstructors();
    if (constructors.length > 1) {
      throw new RuntimeException("To many declared constructors");
    }
    if (constructors.length == 0) {
      throw new RuntimeException("No constructor");
    }
    return constructors[0];
  }

  private List<InjectProvider> compileParameters(Parameter[] parameters) {
    List<InjectProvider> compiledParameters = new ArrayList<>();

    // Every constructor parameter must be injectable; there is no fallback value.
    for (Parameter par : parameters) {
      InjectProvider value = InjectProvider.getForParameter(par.getType(), par);
      if (value == null) {
        throw new RuntimeException("Parameter could not be injected: " + par.getName());
      }

      compiledParameters.add(value);
    }

    return compiledParameters;
  }

  private List<CompiledValidationMethod> compileMethods(Class<?> validationTask) {
    List<CompiledValidationMethod> methods = new ArrayList<>();

    // getMethods covers public methods only, including inherited ones.
    for (Method m : validationTask.getMethods()) {
      if (m.isAnnotationPresent(AFPValidation.class)) {
        methods.add(CompiledValidationMethod.compile(m, this));
      }
    }

    return methods;
  }

  private Map<Field, InjectProvider> compileFields(Class<?> validationTask) {
    // Stack iterates in insertion order, so fields are collected from the task class first and
    // then from each superclass up to, but not including, Object.
    Stack<Class<?>> classes = new Stack<>();

    Class<?> parent = validationTask;
    do {
      classes.add(parent);
    } while ((parent = parent.getSuperclass()) != Object.class);

    Map<Field, InjectProvider> fields = new LinkedHashMap<>();

    for (Class<?> aClass : classes) {
      for (Field field : aClass.getDeclaredFields()) {
        InjectProvider value = InjectProvider.getForField(field.getType(), field);
        // Fields without an inject annotation are left untouched.
        if (value != null) {
          fields.put(field, value);
        }
      }
    }

    return fields;
  }

  public Object createInstance(ContextWithCache contextWithCache) throws Exception {
    // Provider exceptions are rethrown unchecked so they can pass through the stream.
    Object[] args = mConstructorParameters.stream()
        .map(Exceptions.uncheckedFunction(p -> p.getValue(contextWithCache))).toArray();

    Object taskInstance = mConstructor.newInstance(args);

    // Set fields...
    mFields.forEach((field, injectProvider) -> {
      // Needed because injected fields may be private or declared in a superclass.
      field.setAccessible(true);

      try {
        field.set(taskInstance, injectProvider.getValue(contextWithCache));

      } catch (AFPValidatorCrashedException e) {
        // Rewrapped so the message names the task class whose field could not be filled.
        throw new AFPValidatorCrashedException(String.format("Validator %s crashed: %s", mValidationTask, e.getMessage()), e);
      } catch (Exception e) {
        throw Exceptions.wrapException(e);
      }
    });

    return taskInstance;
  }

  public List<CompiledValidationMethod> getMethods() {
    return Collections.unmodifiableList(mMethods);
  }

  public Class<?> getTaskClass() {
    return mValidationTask;
  }

}
