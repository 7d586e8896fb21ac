/*
 * Gathers the task classes of every AFPValidationTaskSuite found by ServiceLoader into one
 * unmodifiable list, once during class initialization.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.validator.AFPValidationTaskSuite;
import de.dorrevia.mtext.afpbox.validator.AFPValidatorCrashedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

public class AFPValidationTaskLookup
{
	private static final List<Class<?>> VALIDATION_TASKS;

	static
	{
		List<Class<?>> tasks = new ArrayList<>();

		ServiceLoader.load(AFPValidationTaskSuite.class)
				.forEach(suite -> tasks.addAll(suite.validationTasks()));

		VALIDATION_TASKS = Collections.unmodifiableList(tasks);
	}

	/**
	 * Returns a list of all available validation tasks
	 * 
	 * @return a list of all available validation tasks
	 */
	public static List<Class<?>> getValidationTasks()
	{
		// Finding no tasks counts as a crash on every call rather than a run with nothing to
		// check.
		if (VALIDATION_TASKS.isEmpty())
		{
			throw new AFPValidatorCrashedException("No validation tasks found!");
		}
		return VALIDATION_TASKS;
	}

}
