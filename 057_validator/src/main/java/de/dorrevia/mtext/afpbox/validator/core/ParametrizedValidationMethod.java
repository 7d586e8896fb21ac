/*
 * Models a validation method that is called once per matching node. Parameters that have a
 * provider get injected values, and the one without a provider receives the current node.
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

	ParametrizedValidationMethod(CompiledValidationTask validationTask, Method method, List<InjectProvider> compiledParameters, Class<? extends AFPNode> parametrizedType, WithAFPNodes annotation) {
		super(validationTask, method);
		mCompiledParameters = compiledParameters;
		mParametrizedType = parametrizedType;
		mAnnotation = annotation;
	}

	WithAFPNodes getAnnotation() {
		return mAnnotation;
	}

	Class<? extends AFPNode> getParametrizedType() {
		return mParametrizedType;
	}

	/**
	 * An empty parent list in the annotation accepts any parent; otherwise the ID must be listed.
	 * For example, parent() = {5, 7} accepts 7 and rejects 9.
	 */
	boolean matchesParent(int parentId) {
		if (mAnnotation.parent().length == 0) {
			return true;
		}

		for (int id : mAnnotation.parent()) {
			if (parentId == id) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void invoke(Object taskInstance, ContextWithCache contextWithCache, AFPNode node) throws Exception {
		assert node != null;
		// Arguments are rebuilt on each call in parameter order, and a null provider slot gets the
		// node itself. The wrapper is needed because getValue declares checked exceptions, which a
		// stream lambda cannot throw directly.
		Object[] args = mCompiledParameters.stream().map(Exceptions.uncheckedFunction((p) -> {
			return p == null ? node : p.getValue(contextWithCache);
		})).toArray();

		Method validationMethod = getValidationMethod();

		// Exceptions thrown by the validation method arrive wrapped in InvocationTargetException.
		validationMethod.invoke(taskInstance, args);
	}

}
