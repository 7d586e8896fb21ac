/*
 * Writes an InlineImageParams collection as an "InlineImageParams" element that contains one child
 * per parameter, in the iteration order of getParams. No attributes or text are added.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineImageParamsSerializer extends AbstractSerializer<InlineImageParams>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<InlineImageParams>
	{
		@Override
		public InlineImageParamsSerializer createSerializer()
		{
			return new InlineImageParamsSerializer();
		}
	}

	public InlineImageParamsSerializer()
	{
		super("InlineImageParams");
	}
	
	@Override
	protected void serializeElements(InlineImageParams value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElements(value, output, context);
	
		// No wrapper name is passed, so each parameter sits directly under InlineImageParams
		// rather than inside an extra list element.
		serializeChildrenIterable(value.getParams(), output, context);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
