/*
 * Decorates an Operation through the base decorator class; because the constructor is private,
 * wrap is the only way to create one, and getWrapped returns the inner operation that the base
 * class holds.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class PropertyOperation extends AbstractOperationDecorator
{
	public static Operation wrap( Operation operation )
	{
		return new PropertyOperation( operation );
	}

	private PropertyOperation( Operation operation )
	{
		super( operation );
	}

	public Operation getWrapped()
	{
		return getOperation();
	}
}
