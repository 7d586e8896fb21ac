/*
 * Writes a DecimalFormatSymbols value as a "DecimalFormatSymbols" element that carries its decimal
 * and grouping separators as two attributes. Both are characters, which CharacterConverter turns
 * into attribute text. The element gets no children or text of its own.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.CharacterConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DecimalFormatSymbolsSerializer extends AbstractSerializer<DecimalFormatSymbols>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<DecimalFormatSymbols>
	{
		@Override
		public DecimalFormatSymbolsSerializer createSerializer()
		{
			return new DecimalFormatSymbolsSerializer();
		}
	}

	public DecimalFormatSymbolsSerializer()
	{
		super("DecimalFormatSymbols");
	}
	
	@Override
	protected void serializeAttributes(DecimalFormatSymbols value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);
	
		// Each separator gets its own CharacterConverter instance. The names decimalSeparator and
		// groupingSeparator are the keys under which the characters appear in the output.
		serializeAttribute("decimalSeparator", new CharacterConverter(), value.getDecimalSeparator(), output);
		serializeAttribute("groupingSeparator", new CharacterConverter(), value.getGroupingSeparator(), output);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
