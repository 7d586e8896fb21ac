package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Preprocessed information about the {@link AFPValidationTaskSuite}s and the {@link AFPValidation} methods defined in
 * validation tasks. This class can be used to execute validations.
 */
public class CompiledValidationTaskCollection
{
	private final List<Class<?>> mValidationTasks;

	protected final Map<Integer, List<ParametrizedValidationMethod>> mHandlers;
	protected final Map<Class<? extends AFPNode>, List<ParametrizedValidationMethod>> mEveryHandlers;
	protected final List<SimpleValidationMethod> mOtherMethods;

	/**
	 * Creates a new validation collection for validation tasks
	 * 
	 * @param validationTasks
	 *            The Validation Tasks
	 */
	public CompiledValidationTaskCollection(Collection<Class<?>> validationTasks)
	{
		// Copied so that later changes to the caller's collection have no effect.
		mValidationTasks = new ArrayList<>(validationTasks);
		mHandlers = new LinkedHashMap<>();
		mEveryHandlers = new LinkedHashMap<>();
		mOtherMethods = new ArrayList<>();
		buildHandlers();
	}


	/**
	 * Builds the {@link CompiledValidationTaskCollection#mHandlers} map in order to later on quickly retrieve methods to
	 * invoke.
	 */
	private void buildHandlers()
	{
		// LinkedHashMap and list order follow the order of the given tasks, which sets the call
		// order of handlers.
		for (Class<?> validationTask : mValidationTasks)
		{
			CompiledValidationTask compiledValidationTask = new CompiledValidationTask(validationTask);

			for (CompiledValidationMethod method : compiledValidationTask.getMethods())
			{
				if (method instanceof SimpleValidationMethod)
				{
					// Methods without a node parameter run once after the tree walk.
					mOtherMethods.add((SimpleValidationMethod) method);
					continue;
				}
				else if (method instanceof ParametrizedValidationMethod)
				{
					ParametrizedValidationMethod parametrizedMethod = (ParametrizedValidationMethod) method;
					WithAFPNodes annotation = parametrizedMethod.getAnnotation();
					if (annotation.value().length == 0)
					{
						// Without node IDs the method applies to every node of the parametrized type
						mEveryHandlers.computeIfAbsent(parametrizedMethod.getParametrizedType(), k -> new ArrayList<>())
								.add(parametrizedMethod);
						continue;
					}

					// A method listing several IDs is registered under each of them, so it runs
					// for nodes of any of those types.
					for (int id : annotation.value())
					{
						mHandlers.computeIfAbsent(id, k -> new ArrayList<>())
								.add(parametrizedMethod);
					}
				}
			}
		}
	}

	/**
	 * Returns the list of validation tasks used for building this collection
	 * @return unmodifiable list of validation tasks
	 */
	public Collection<Class<?>> getValidationTasks()
	{
		return Collections.unmodifiableList(mValidationTasks);
	}
}
