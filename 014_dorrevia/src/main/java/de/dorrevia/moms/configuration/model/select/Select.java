/*
 * Top-level compound condition whose text operator always reads as null, with a deep copy made by
 * serializing the whole tree to bytes and reading it back.
 */
package de.dorrevia.moms.configuration.model.select;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class for Select -- a CompoundCondition without a Logical Operator.
 * 
 */
public class Select extends CompoundCondition implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public String getLogicalOperator()
	{
		// Only the string getter is overridden, so _getLogicalOperator still yields AND when no
		// operator is set.
		return null;
	}
	
	// deep copy via serialization round trip
	@SuppressFBWarnings( "SECOBDES" )
	public Select copy() throws Exception
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream( byteArrayOutputStream );
		try
		{
			// Every object reachable from this tree must be Serializable, or writeObject throws.
			objectOutputStream.writeObject( this );
		}
		finally
		{
			// Closing flushes the stream, so the buffer holds the complete object before it is
			// read back.
			objectOutputStream.close();
		}
		
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( byteArrayOutputStream.toByteArray() );
		ObjectInputStream objectInputStream = new ObjectInputStream( byteArrayInputStream );
		try
		{
			// The copy's conditions and lists are new objects, so changing them leaves this Select
			// unchanged.
			return (Select)objectInputStream.readObject();
		}
		finally
		{
			objectInputStream.close();
		}
	}
}
