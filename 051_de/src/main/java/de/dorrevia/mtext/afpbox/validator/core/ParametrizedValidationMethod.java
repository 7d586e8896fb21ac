/*
 * A validation method that receives the visited node: the node fills the null slot in its
 * parameter list, and the other slots are resolved through their providers on each call. Its
 * WithAFPNodes annotation decides where the method is registered and, through matchesParent, under
 * which parent nodes it runs.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.Exceptions;

import java.lang.reflect.Method;
import java.util.List;

class ParametrizedValidationMethod extends CompiledValidationMethod {

  private final List<InjectProvider> mCompiledParameters;
  private final Class<? extends AFPNode> mParametrizedType;
  private final WithAFPNodes mAnnotation;

  ParametrizedValidationMethod(CompiledValidationTask validationTask, Method method,
      List<InjectProvider> compiledParameters, Class<? extends AFPNode> parametrizedType,
      WithAFPNodes anno) {
    super(validationTask, method);
    mCompiledParameters = compiledParameters;
    mParametrizedType = parametrizedType;
    mAnnotation = anno;
  }

  WithAFPNodes getAnnotation() {
    return mAnnotation;
  }

  Class<? extends AFPNode> getParametrizedType() {
    return mParametrizedType;
  }

  boolean matchesParent(int parentId) {
    // No parent restriction matches every parent, including the -1 given for the root.
    if (mAnnotation.parent().length == 0) {
      return true;

    } else {
      // Example: with parent {5, 7}, parentId 7 returns true and parentId 3 returns false.
      for (int id : mAnnotation.parent()) {
        if (parentId == id) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void invoke(Object taskInstance, ContextWithCache contextWithCache,
      AFPNode node) throws Exception {
    assert node != null;

    // A null entry marks the node slot; all other arguments are fetched fresh from the context for
    // this call.
    Object[] args = mCompiledParameters.stream()
        .map(Exceptions.uncheckedFunction(p -> p == null ? node : p.getValue(contextWithCache)))
        .toArray();

    Method validationMethod = getValidationMethod();
    validationMethod.invoke(taskInstance, args);
  }

}
