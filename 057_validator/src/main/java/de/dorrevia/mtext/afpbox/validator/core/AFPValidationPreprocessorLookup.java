package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.validator.AFPValidationPreprocessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

public class AFPValidationPreprocessorLookup
{
	private static final List<AFPValidationPreprocessor<?>> PRE_PROCESSORS;

	/**
	 * Preprocessors are loaded once, when the class is first initialized. The list cannot change
	 * afterwards and may be empty.
	 */
	static
	{
		List<AFPValidationPreprocessor<?>> preProcessors = new ArrayList<>();

		ServiceLoader.load(AFPValidationPreprocessor.class)
				.forEach(preProcessors::add);

		PRE_PROCESSORS = Collections.unmodifiableList(preProcessors);
	}

	/**
	 * Returns a list of all available validation preprocessors
	 * 
	 * @return a list of all available validation preprocessors
	 */
	public static List<AFPValidationPreprocessor<?>> getPreProcessors()
	{
		return PRE_PROCESSORS;
	}

}
