/*
 * Deserializes a ContainerExtensionDef, whose builder is created from a ContainerElement parent,
 * while ExtensionDefDeserializer handles the shared parts. The three overrides all describe that
 * single parent type: its class, an instanceof check and the cast used to create the builder. They
 * must be changed together.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ContainerExtensionDefDeserializer extends ExtensionDefDeserializer<ContainerExtensionDef, ContainerExtensionDef.Builder>
{
	// Factory class
	// ---------------------------------------------------------------------------------------------

	public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerExtensionDef>
	{

		@Override
		public ContainerExtensionDefDeserializer createDeserializer()
		{
			return new ContainerExtensionDefDeserializer();
		}
	}


	// Constructor
	// ---------------------------------------------------------------------------------------------

	public ContainerExtensionDefDeserializer()
	{
		super("ContainerExtensionDef");
	}

	@Override
	protected ContainerExtensionDef.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for exactly the parents that checkParentObject
		// rejects.
		return ContainerExtensionDef.builder((ContainerElement) parent);
	}

	@Override
	protected Class<?> getParentObjectClass()
	{
		return ContainerElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof ContainerElement;
	}

}
