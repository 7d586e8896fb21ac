/*
 * Writes a TableFooterStyle in three parts: the base style elements from AbstractStyleSerializer,
 * then its variants wrapped in a Variants element, then the styles from getChildElementsStyles as
 * direct children. These match the Variants wrapper and the child names that
 * TableFooterStyleDeserializer registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TableFooterStyleSerializer extends AbstractStyleSerializer<TableFooterStyle>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<TableFooterStyle>
	{
		@Override
		public TableFooterStyleSerializer createSerializer()
		{
			return new TableFooterStyleSerializer();
		}
	}

	public TableFooterStyleSerializer()
	{
		super("TableFooterStyle");
	}

	@Override
	protected void serializeElements(TableFooterStyle value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(value, output, context);
		// The wrapper name must stay Variants, because the deserializer looks for variants only
		// inside that element.
		serializeIterable("Variants", value.getVariants(), output, context);
		serializeChildrenIterable(value.getChildElementsStyles(), output, context);
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
