/*
 * Writes an InlineImageParam as an "InlineImageParam" element whose name is an attribute and whose
 * expression script is merged into the same element rather than nested. The attribute, text and
 * element hooks each forward the script to the matching serializeAdopted call after the base
 * output. The script's attributes, text and children thus appear as parts of this element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineImageParamSerializer extends AbstractSerializer<InlineImageParam>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<InlineImageParam>
	{
		@Override
		public InlineImageParamSerializer createSerializer()
		{
			return new InlineImageParamSerializer();
		}
	}

	public InlineImageParamSerializer()
	{
		super("InlineImageParam");
	}
	
	@Override
	protected void serializeAttributes(InlineImageParam value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);
	
		// The name is written plainly, without a converter, and before the script's adopted
		// attributes.
		serializeAttribute("name", value.getName(), output);
		
		// The script gets no wrapper element of its own. Each of the three adopted calls
		// contributes one part of the script, so dropping any of them would leave that part out of
		// the output.
		serializeAdoptedAttributes(value.getExpressionScript(), output, context);
	}
	
	@Override
	protected void serializeElementText(InlineImageParam value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElementText(value, output, context);
	
		serializeAdoptedElementText(value.getExpressionScript(), output, context);
	}
	
	@Override
	protected void serializeElements(InlineImageParam value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElements(value, output, context);
	
		serializeAdoptedElements(value.getExpressionScript(), output, context);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
