package de.dorrevia.mtext.fop.render.pdf;

import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Values of the &lt;form-fields-merging&gt; option of the PDF renderer: whether form fields that
 * share an ID become kids of one field.
 */
public enum FormFieldMerging
{
	/** fields with the same ID are merged into one field with one value */
	MERGE("merge"),
	/** every field stays a field of its own */
	NONE("none");

	private final String mOption;

	private FormFieldMerging(String option)
	{
		this.mOption = option;
	}

	/**
	 * Parses the option value (case-insensitive).
	 * 
	 * @param option the value of the configuration element.
	 * @return the matching value.
	 * @throws ConfigurationException if the value is unknown.
	 */
	public static FormFieldMerging parseOption(String option) throws ConfigurationException
	{
		for (FormFieldMerging value : values())
		{
			if (value.mOption.equalsIgnoreCase(option == null ? null : option.trim()))
			{
				return value;
			}
		}
		throw new ConfigurationException("Invalid value for form-fields-merging: '" + option + "'. Valid values are 'merge' and 'none'.");
	}
}
