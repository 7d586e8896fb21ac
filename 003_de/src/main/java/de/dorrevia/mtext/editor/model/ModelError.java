/*
 * Holds one immutable model error: the target variable, an optional data model node instance, an
 * error type and an optional message. The fields are final and set only by the constructors. The
 * shorter constructor delegates to the longer one. equals and hashCode both use all four fields,
 * each compared null-safely, so two errors built from equal values can stand in for each other in
 * hash-based collections.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;

public class ModelError
{
	private final VariableName mTargetVariable;
	private final DataModelNodeInstance mNodeInstance;
	private final ModelErrorType mType;
	private final String mMessage;

	ModelError( VariableName targetVariable,
			      ModelErrorType type )
	{
		// Passes null for the node instance and the message, so getNodeInstance and getMessage
		// return null for errors built this way.
		this( targetVariable, null, type, null );
	}

	ModelError( VariableName targetVariable,
			      DataModelNodeInstance nodeInstance,
			      ModelErrorType type,
			      String message )
	{
		this.mTargetVariable = targetVariable;
		this.mNodeInstance = nodeInstance;
		this.mType = type;
		this.mMessage = message;
	}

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

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the same four fields that equals compares, with null counting as 0, so any two
        // equal errors get the same hash code.
        result = prime * result + ( ( mMessage == null ) ? 0 : mMessage.hashCode() );
        result = prime * result + ( ( mTargetVariable == null ) ? 0 : mTargetVariable.hashCode() );
        result = prime * result + ( ( mNodeInstance == null ) ? 0 : mNodeInstance.hashCode() );
        result = prime * result + ( ( mType == null ) ? 0 : mType.hashCode() );
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        // Requires the exact same runtime class, so an instance of a subclass never equals a plain
        // ModelError, even with identical field values.
        if ( this.getClass() != obj.getClass() )
        {
            return false;
        }
        final ModelError other = (ModelError)obj;
        // Each field follows the same pattern: null equals only null, and any other value is
        // compared with its own equals.
        if ( mMessage == null )
        {
            if ( other.mMessage != null )
            {
                return false;
            }
        }
        else if ( !mMessage.equals( other.mMessage ) )
        {
            return false;
        }
        if ( mTargetVariable == null )
        {
            if ( other.mTargetVariable != null )
            {
                return false;
            }
        }
        else if ( !mTargetVariable.equals( other.mTargetVariable ) )
        {
            return false;
        }
        if ( mNodeInstance == null )
        {
            if ( other.mNodeInstance != null )
            {
                return false;
            }
        }
        else if ( !mNodeInstance.equals( other.mNodeInstance ) )
        {
            return false;
        }
        if ( mType == null )
        {
            if ( other.mType != null )
            {
                return false;
            }
        }
        else if ( !mType.equals( other.mType ) )
        {
            return false;
        }
        return true;
    }
}
