package de.dorrevia.mtext.api;

import java.text.MessageFormat;

/**
* Thrown if a meta data key is not defined for the project or does not allow multiple instances.
*/
public class MetadataNotDefinedException extends DocumentRuntimeException
{

	public MetadataNotDefinedException(
		Document aDocument, String keyName, String project )
	{
		// MessageFormat treats single quotes as escapes, so an apostrophe added to the pattern
		// must be doubled. The project name fills {1}.
		super(
			MessageFormat.format(
				"Meta data key \"{0}\" is not defined in project.metadata of the project \"{1}\"",
				keyName, project ), aDocument );
		mKeyName = keyName;
	}

	public MetadataNotDefinedException(
		Document document, String keyName, String project, int requestedValues,
		int definedNonMultipleInstanceValues )
	{
		// MessageFormat formats the int arguments with locale grouping, so 1500 may appear as
		// "1,500". With 3 requested and 1 allowed the text ends "Assigned were 3 values but the
		// meta data only allows 1."
		super(
			MessageFormat.format(
				"Meta data key \"{0}\" does not allow multiple instances. Assigned were {1}"
				+ " values but the meta data only allows {2}.",
				keyName, requestedValues, definedNonMultipleInstanceValues ), document );
		mKeyName = keyName;
	}

	/**
	* Gets the name of the key that could not be accessed.
	* @return the key name
	*/
	public String getKeyName()
	{
		return mKeyName;
	}

	/**
	 * Assigned by both constructors after the message is built.
	 */
	private final String mKeyName;

}
