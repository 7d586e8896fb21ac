/*
 * Deserializes a ParExtensionDef, whose builder is created from a ParElement parent, while
 * ExtensionDefDeserializer handles the shared parts. The builder cast, the reported class and the
 * instanceof check all describe that one parent type and must be kept in agreement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ParExtensionDefDeserializer extends ExtensionDefDeserializer<ParExtensionDef, ParExtensionDef.Builder>
{
	// Factory class
	// ---------------------------------------------------------------------------------------------

	public static class Factory implements AbstractDeserializer.DeserializerFactory<ParExtensionDef>
	{

		@Override
		public ParExtensionDefDeserializer createDeserializer()
		{
			return new ParExtensionDefDeserializer();
		}
	}

	// Constructor
	// ---------------------------------------------------------------------------------------------

	public ParExtensionDefDeserializer()
	{
		super("ParExtensionDef");
	}

	@Override
	protected ParExtensionDef.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for any parent that checkParentObject would reject.
		return ParExtensionDef.builder((ParElement) parent);
	}

	@Override
	protected Class<?> getParentObjectClass()
	{
		return ParElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof ParElement;
	}
}
