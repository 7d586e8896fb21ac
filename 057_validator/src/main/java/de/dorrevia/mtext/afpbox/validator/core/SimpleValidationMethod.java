/*
 * Models a validation method that is called once without a node, with every argument taken from
 * its provider.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.validator.tasks.Exceptions;

import java.lang.reflect.Method;
import java.util.List;

class SimpleValidationMethod extends CompiledValidationMethod {
	private final List<InjectProvider> mCompiledParameters;

	SimpleValidationMethod(CompiledValidationTask validationTask, Method method, List<InjectProvider> compiledParameters) {
		super(validationTask, method);
		mCompiledParameters = compiledParameters;
	}

	void invoke(Object taskInstance, ContextWithCache contextWithCache) throws Exception {
		// Delegates with a null node, which the overriding invoke asserts.
		invoke(taskInstance, contextWithCache, null);
	}

	@Override
	public void invoke(Object taskInstance, ContextWithCache contextWithCache, AFPNode node) throws Exception {
		assert node == null;

		// Every argument comes from its provider in parameter order; unlike the parametrized
		// variant, no slot is filled with a node.
		Object[] args = mCompiledParameters.stream().map(Exceptions.uncheckedFunction(p -> p.getValue(contextWithCache))).toArray();

		Method validationMethod = getValidationMethod();

		validationMethod.invoke(taskInstance, args);
	}

}
