/*
 * Wraps one annotated validation method and works out its kind from its parameters. A parameter
 * carrying WithAFPNodes makes it a ParametrizedValidationMethod bound to that node type; without
 * one it becomes a SimpleValidationMethod. compile builds one list entry per parameter, in order,
 * for the subclasses' invoke to fill arguments from.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

/**
 * One @AFPValidation method
 */
abstract class CompiledValidationMethod
{
	private final CompiledValidationTask mValidationTask;
	private final Method mValidationMethod;

	public CompiledValidationMethod(CompiledValidationTask validationTask, Method validationMethod)
	{
		mValidationTask = validationTask;
		mValidationMethod = validationMethod;
	}


	public CompiledValidationTask getValidationTask()
	{
		return mValidationTask;
	}


	public Method getValidationMethod()
	{
		return mValidationMethod;
	}


	public abstract void invoke(Object taskInstance, ContextWithCache contextWithCache, AFPNode node)
			throws Exception;


	public static CompiledValidationMethod compile(Method method, CompiledValidationTask validationTask)
	{
		WithAFPNodes parametrized = null;
		Class<? extends AFPNode> parametrizedType = null;
		List<InjectProvider> compiledParameters = new ArrayList<>();

		for (Parameter parameter : method.getParameters())
		{
			Annotation[] annotations = parameter.getAnnotations();
			// Every parameter needs at least one annotation, even one that is injected by type
			// alone.
			if (annotations.length == 0)
				throw new RuntimeException("Annotation is not present for parameter: " + parameter.getName());
			boolean hasNodeAnnotation = parameter.isAnnotationPresent(WithAFPNodes.class);
			for (Annotation annotation : annotations)
			{
				if (annotation instanceof WithAFPNodes)
				{
					// A second WithAFPNodes parameter is rejected, so a method binds to at most
					// one node type.
					if (parametrizedType != null)
						throw new RuntimeException("Multiple With* annotations found");
					Class<?> type = parameter.getType();
					if (! AFPNode.class.isAssignableFrom(type))
						throw new RuntimeException("Type " + type.getName() + " is not allowed with @WithAFPNodes");
					parametrized = (WithAFPNodes) annotation;
					parametrizedType = (Class<? extends AFPNode>) type;
					// A null placeholder keeps the list index aligned with the parameter position
					// where the node is passed.
					compiledParameters.add(null);
				} 
				else if (! hasNodeAnnotation)
				{
					InjectProvider provider = InjectProvider.getForParameter(parameter.getType(), parameter);
					if (provider == null)
						throw new RuntimeException("Parameter could not be injected: " + parameter.getName());
					else
						compiledParameters.add(provider);
					// The break stops after the first annotation, so a parameter with several
					// annotations still gets exactly one provider.
					break;
				}
			}
		}

		return parametrizedType == null
				? new SimpleValidationMethod(validationTask, method, compiledParameters)
				: new ParametrizedValidationMethod(validationTask, method, compiledParameters,
						parametrizedType, parametrized);
	}

}
