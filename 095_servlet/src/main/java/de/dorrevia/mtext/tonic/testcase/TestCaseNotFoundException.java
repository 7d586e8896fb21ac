package de.dorrevia.mtext.tonic.testcase;

/**
 * Thrown when a named test case (a data source set of a test document) can't be found.
 */
public class TestCaseNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TestCaseNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
