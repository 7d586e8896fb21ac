/*
 * Immutable record of one model error: the variable it targets, an optional data-model node
 * instance, its ModelErrorType and an optional message. Both constructors are package-private, so
 * only code in this package can create errors. Equality and hashing cover all four fields and
 * treat two null fields as equal, so errors with identical content collapse in hash-based sets and
 * maps.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;

public class ModelError
{
	// ----------------------------------------------------------------------------
	// Data
	// ----------------------------------------------------------------------------

	private final VariableName mTargetVariable;

	private final DataModelNodeInstance mNodeInstance;

	private final ModelErrorType mType;

	private final String mMessage;

	// ----------------------------------------------------------------------------
	// Konstruktoren
	// ----------------------------------------------------------------------------

	ModelError(VariableName targetVariable, ModelErrorType type)
	{
		// The short form leaves node instance and message null; equals and hashCode handle those
		// nulls, and getMessage and getNodeInstance then return null.
		this(targetVariable, null, type, null);
	}

	ModelError(VariableName targetVariable, DataModelNodeInstance nodeInstance, ModelErrorType type, String message)
	{
		mTargetVariable = targetVariable;
		mNodeInstance = nodeInstance;
		mType = type;
		mMessage = message;
	}

	// ----------------------------------------------------------------------------
	// Get-/Set-Methoden
	// ----------------------------------------------------------------------------

	public String getMessage()
	{
		return mMessage;
	}

	public ModelErrorType getType()
	{
		return mType;
	}

	public VariableName getTargetVariable()
	{
		return mTargetVariable;
	}

	public DataModelNodeInstance getNodeInstance()
	{
		return mNodeInstance;
	}

	// ----------------------------------------------------------------------------

	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Standard 31-multiplier fold in the same field order as equals; a null field contributes
		// 0, so an error with only a type set hashes to 31*(31*(31*(31*1+0)+h(var))+0)+type ident,
		// because ModelErrorType hashes to its ident.
		result = prime * result + ((mMessage == null) ? 0 : mMessage.hashCode());
		result = prime * result + ((mTargetVariable == null) ? 0 : mTargetVariable.hashCode());
		result = prime * result + ((mNodeInstance == null) ? 0 : mNodeInstance.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison rather than instanceof, so an instance of a subclass never equals
		// a plain ModelError, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		final ModelError other = (ModelError) obj;
		if (mMessage == null)
		{
			if (other.mMessage != null)
				return false;
		}
		else if (!mMessage.equals(other.mMessage))
			return false;
		if (mTargetVariable == null)
		{
			if (other.mTargetVariable != null)
				return false;
		}
		else if (!mTargetVariable.equals(other.mTargetVariable))
			return false;
		if (mNodeInstance == null)
		{
			if (other.mNodeInstance != null)
				return false;
		}
		else if (!mNodeInstance.equals(other.mNodeInstance))
			return false;
		if (mType == null)
		{
			if (other.mType != null)
				return false;
		}
		else if (!mType.equals(other.mType))
			return false;
		return true;
	}
}
