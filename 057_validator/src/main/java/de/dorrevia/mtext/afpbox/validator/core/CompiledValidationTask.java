/*
 * Prepares a validation task class once by reflection. It stores the class's single public
 * constructor with an InjectProvider for each constructor parameter, every injectable field found
 * along the class chain, and each annotated public method compiled by
 * CompiledValidationMethod.compile. createInstance then builds a new object on each call, filling
 * constructor arguments first and then fields from the same ContextWithCache.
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

/**
 * Class that has one or more @AFPValidation methods.
 */
class CompiledValidationTask
{
	private final Class<?> mValidationTask;
	private final Constructor<?> mConstructor;
	private final List<InjectProvider> mConstructorParameters;
	private final Map<Field, InjectProvider> mFields;
	private final List<CompiledValidationMethod> mMethods;

	/**
	 * Instantiates the task
	 * 
	 * @param validationTask
	 *            the task
	 */
	public CompiledValidationTask(Class<?> validationTask)
	{
		mValidationTask = validationTask;
		mConstructor = findConstructor(mValidationTask);
		mConstructorParameters = compileParameters(mConstructor.getParameters());
		mFields = compileFields(mValidationTask);
		mMethods = compileMethods(mValidationTask);
	}


	/**
	 * Finds the (one single possible) constructor for the validator.
	 */
	private Constructor<?> findConstructor(Class<?> validationTask)
	{
		// Only public constructors are counted, and exactly one is required.
		Constructor<?>[] constructors = validationTask.getConstructors();
		if (constructors.length > 1)
			throw new RuntimeException("To many declared constructors");
		else if (constructors.length == 0)
			throw new RuntimeException("No constructor");

		return constructors[0];
	}


	private List<InjectProvider> compileParameters(Parameter[] parameters)
	{
		List<InjectProvider> compiledParameters = new ArrayList<>();

		for (Parameter parameter : parameters)
		{
			InjectProvider provider = InjectProvider.getForParameter(parameter.getType(), parameter);
			if (provider == null)
				throw new RuntimeException("Parameter could not be injected: " + parameter.getName());
			else
				compiledParameters.add(provider);
		}

		return compiledParameters;
	}


	private List<CompiledValidationMethod> compileMethods(Class<?> validationTask)
	{
		List<CompiledValidationMethod> methods = new ArrayList<>();
		// getMethods also returns inherited public methods, so annotated methods of superclasses
		// are compiled too.
		for (Method method : validationTask.getMethods())
		{
			if (method.isAnnotationPresent(AFPValidation.class))
			{
				methods.add(CompiledValidationMethod.compile(method, this));
			}
		}

		return methods;
	}


	private Map<Field, InjectProvider> compileFields(Class<?> validationTask)
	{
		// Collects the task class and each superclass, stopping before Object. Iterating a Stack
		// goes in insertion order, so fields of the task class itself come before inherited ones.
		Stack<Class<?>> classes = new Stack<>();
		Class<?> clazz = validationTask;
		do
		{
			classes.add(clazz);
		} while ((clazz = clazz.getSuperclass()) != Object.class);

		Map<Field, InjectProvider> fields = new LinkedHashMap<>();
		for (Class<?> _class : classes)
		{
			for (Field field : _class.getDeclaredFields())
			{
				InjectProvider provider = InjectProvider.getForField(field.getType(), field);
				// Fields with no provider are left as the constructor set them.
				if (provider != null)
				{
					fields.put(field, provider);
				}
			}
		}

		return fields;
	}


	public Object createInstance(ContextWithCache contextWithCache) throws Exception
	{
		// Create instance and inject values into constructor parameters
		Object[] args = mConstructorParameters.stream()
				.map(Exceptions.uncheckedFunction(p -> p.getValue(contextWithCache)))
				.toArray();
		// The arguments are in the same order as the constructor parameters, because
		// compileParameters kept that order.
		Object instance = mConstructor.newInstance(args);

		// Inject values into class fields
		mFields.forEach((field, injectProvider) -> 
		{
			// Needed to assign private or otherwise inaccessible fields.
			field.setAccessible(true);
			try
			{
				field.set(instance, injectProvider.getValue(contextWithCache));
			}
			catch (AFPValidatorCrashedException  e)
			{
				// The rewrapped message names the task class, so a crash shows which validator
				// failed.
				throw new AFPValidatorCrashedException(String.format("Validator %s crashed: %s",
						mValidationTask, e.getMessage()), e);
			}
			catch (Exception e)
			{
				throw Exceptions.wrapException(e);
			}
		});

		return instance;
	}


	public List<CompiledValidationMethod> getMethods()
	{
		// The view is read-only; callers cannot add or remove compiled methods.
		return Collections.unmodifiableList(mMethods);
	}


	public Class<?> getTaskClass()
	{
		return mValidationTask;
	}
}
