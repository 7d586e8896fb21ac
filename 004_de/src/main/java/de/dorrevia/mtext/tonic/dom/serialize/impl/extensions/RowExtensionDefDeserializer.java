/*
 * Deserializes a RowExtensionDef, whose builder is created from a RowElement parent, while
 * ExtensionDefDeserializer handles the shared parts. The builder cast, the reported class and the
 * instanceof check all describe that single parent type and must change together.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class RowExtensionDefDeserializer extends ExtensionDefDeserializer<RowExtensionDef, RowExtensionDef.Builder>
{
	// Factory class
	// ---------------------------------------------------------------------------------------------

	public static class Factory implements AbstractDeserializer.DeserializerFactory<RowExtensionDef>
	{

		@Override
		public RowExtensionDefDeserializer createDeserializer()
		{
			return new RowExtensionDefDeserializer();
		}
	}

	// Constructor
	// ---------------------------------------------------------------------------------------------

	public RowExtensionDefDeserializer()
	{
		super("RowExtensionDef");
	}

	@Override
	protected RowExtensionDef.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for any parent that checkParentObject would reject.
		return RowExtensionDef.builder((RowElement) parent);
	}

	@Override
	protected Class<?> getParentObjectClass()
	{
		return RowElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof RowElement;
	}

}
