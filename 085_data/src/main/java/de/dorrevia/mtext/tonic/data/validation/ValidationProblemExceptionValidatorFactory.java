/*
 * Holds a replaceable singleton that builds a DataValidator for a given Language; callers reach it
 * through getInstance, so an instance passed to setInstance decides what is created.
 */
package de.dorrevia.mtext.tonic.data.validation;

import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Language;

public class ValidationProblemExceptionValidatorFactory
{
	private static ValidationProblemExceptionValidatorFactory INSTANCE =
		new ValidationProblemExceptionValidatorFactory();

	public static ValidationProblemExceptionValidatorFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Affects only later getInstance calls; validators already created stay as they were.
	 */
	public static void setInstance(ValidationProblemExceptionValidatorFactory instance)
	{
		INSTANCE = instance;
	}

	public DataValidator createValidationProblemExceptionValidator(Language lang)
	{
		return new DataValidator(lang);
	}

}
