package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;

import java.util.Locale;

/**
 * Data node subtypes are used to configure formatting and validation information that represents
 * data model node values. A data model node uses a data node subtype in order to determine the
 * information that is needed to display and validate the node's value.
 */
public class DataNodeSubtype
{
	private String mName;
	private DataModelNodeDataType mDataType;
	private DataModelNodeValidation mValidation;
	private AbstractValueFormat mInputFormat;
	private AbstractValueFormat mOutputFormat;
	private AbstractValueFormat mEditFormat;
	private String mDescription;

	public DataNodeSubtype(String aName)
	{
		// A subtype created by name only has the TEXT data type.
		this(aName, DataModelNodeDataType.TEXT);
	}

	public DataNodeSubtype(String aName, DataModelNodeDataType aDataType)
	{
		mName = aName;
		mDataType = aDataType;
		// Every new subtype starts with an empty validation, so getValidation is non-null unless
		// setValidation(null) is called.
		mValidation = new DataModelNodeValidation();
	}

	public void setName(String aName)
	{
		mName = aName;
	}

	/**
	 * Retrieves the name of this subtype.
	 * @return the name of the subtype
	 */
	public String getName()
	{
		return mName;
	}

	public DataModelNodeDataType getDataType()
	{
		return mDataType;
	}

	public void setDataType(DataModelNodeDataType aDataType)
	{
		mDataType = aDataType;
	}

	/**
	 * Retrieves the validation constraints that must be taken into account when validating a data model node value that is associated with this data node subtype.
	 * @return a validation object as stored inside the data node subtype
	 */
	public DataModelNodeValidation getValidation()
	{
		return mValidation;
	}

	public void setValidation(DataModelNodeValidation aValidation)
	{
		mValidation = aValidation;
	}

	/**
	 * Retrieves the input format of this subtype.
	 * @return the input format to be used; may be null
	 */
	public AbstractValueFormat getInputFormat()
	{
		return mInputFormat;
	}

	public void setInputFormat(AbstractValueFormat aInputFormat)
	{
		mInputFormat = aInputFormat;
	}

	/**
	 * Retrieves the output format of this subtype.
	 * @return the output format to be used; may be null
	 */
	public AbstractValueFormat getOutputFormat()
	{
		return mOutputFormat;
	}

	public void setOutputFormat(AbstractValueFormat aOutputFormat)
	{
		mOutputFormat = aOutputFormat;
	}

	/**
	 * Retrieves the edit format of this subtype.
	 * @return the edit format to be used; may be null
	 */
	public AbstractValueFormat getEditFormat()
	{
		return mEditFormat;
	}

	public void setEditFormat(AbstractValueFormat aEditFormat)
	{
		mEditFormat = aEditFormat;
	}

	public void setDescription(String aDescription)
	{
		mDescription = aDescription;
	}

	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * Sets the validation script to be used to validate data model node values to the given value.
	 * Nothing happens if this subtype has no validation.
	 * @param aScript the validation script, may be null
	 */
	public void setValidationScript(String aScript)
	{
		// This guards against a validation cleared through setValidation(null).
		if (mValidation != null)
		{
			mValidation.setScript(aScript);
		}
	}

	/**
	 * Creates a default format for editing values of this subtype's data type.
	 * @return a default format
	 */
	public AbstractValueFormat createDefaultEditFormat()
	{
		// The data type is read at call time, so a later setDataType changes the result. The
		// locale is always US.
		return DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mDataType, false, Locale.US);
	}

	/**
	 * Creates a clone instance of this data node subtype.
	 * @return the clone instance; never null
	 */
	public DataNodeSubtype cloneSubtype()
	{
		// The constructor creates a fresh empty validation; it stays if this subtype has none.
		// Formats and validation are cloned so edits to the copy leave this subtype untouched.
		DataNodeSubtype ret = new DataNodeSubtype(mName, mDataType);
		ret.setDescription(mDescription);
		if (mOutputFormat != null)
		{
			ret.setOutputFormat(mOutputFormat.clone());
		}
		if (mInputFormat != null)
		{
			ret.setInputFormat(mInputFormat.clone());
		}
		if (mEditFormat != null)
		{
			ret.setEditFormat(mEditFormat.clone());
		}
		if (mValidation != null)
		{
			ret.setValidation(mValidation.clone());
		}
		return ret;
	}
}
