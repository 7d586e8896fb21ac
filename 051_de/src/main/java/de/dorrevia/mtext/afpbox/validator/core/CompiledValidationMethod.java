/*
 * Compiles one annotated task method into an invokable form by deciding, parameter by parameter,
 * how each argument is supplied. A parameter carrying WithAFPNodes becomes the slot for the
 * visited node and is recorded as a null entry in the provider list. Every other parameter gets an
 * InjectProvider built from its annotations. The result is parametrized when such a node slot
 * exists and simple otherwise, which decides whether the method later runs per node or once per
 * run.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

abstract class CompiledValidationMethod {

  private final CompiledValidationTask mValidationTask;
  private final Method mValidationMethod;

  public CompiledValidationMethod(CompiledValidationTask validationTask, Method validationMethod) {
    mValidationTask = validationTask;
    mValidationMethod = validationMethod;
  }

  public CompiledValidationTask getValidationTask() {
    return mValidationTask;
  }

  public Method getValidationMethod() {
    return mValidationMethod;
  }

  public abstract void invoke(Object taskInstance, ContextWithCache contextWithCache,
      AFPNode node) throws Exception;

  public static CompiledValidationMethod compile(Method method,
      CompiledValidationTask validationTask) {
    WithAFPNodes parametrized = null;
    Class<? extends AFPNode> parametrizedType = null;

    List<InjectProvider> parameters = new ArrayList<>();

    for (Parameter par : method.getParameters()) {
      // Each parameter must carry at least one annotation, otherwise compilation fails.
      Annotation[] annotations = par.getAnnotations();

      if (annotations.length == 0) {
        throw new RuntimeException("Annotation is not present for parameter: " + par.getName());
      }

      // When the parameter has WithAFPNodes, all of its other annotations are ignored.
      boolean hasNodeAnno = par.isAnnotationPresent(WithAFPNodes.class);
      for (Annotation anno : annotations) {
        if (anno instanceof WithAFPNodes) {
          // parametrizedType can only be set by an earlier parameter, so this rejects a second
          // node slot in the same method.
          if (parametrizedType != null) {
            throw new RuntimeException("Multiple With* annotations found");

          } else {
            Class<?> type = par.getType();
            if (!AFPNode.class.isAssignableFrom(type)) {
              throw new RuntimeException("Type " + type.getName() + " is not allowed with @"
                  + WithAFPNodes.class.getSimpleName());

            } else {
              parametrized = (WithAFPNodes) anno;
              parametrizedType = (Class<? extends AFPNode>) type;

              parameters.add(null);
            }
          }

        } else if (!hasNodeAnno) {
          // This resolves from all of the parameter's annotations at once, so the loop breaks
          // afterwards to avoid adding the same parameter twice; null means none of them is an
          // inject annotation.
          InjectProvider value = InjectProvider.getForParameter(par.getType(), par);
          if (value == null) {
            throw new RuntimeException("Parameter could not be injected: " + par.getName());
          }

          parameters.add(value);
          break;
        }
      }
    }

    // Keeps the provider list in parameter order, with the null node slot at its position.
    return parametrizedType == null ? new SimpleValidationMethod(validationTask, method, parameters)
        : new ParametrizedValidationMethod(validationTask, method, parameters, parametrizedType,
            parametrized);
  }

}
