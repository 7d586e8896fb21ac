/*
 * Deserializes a ContainerExtension whose builder is made from a PartRef parent. On top of the
 * children ExtensionDeserializer registers, it maps ten element names to the DOM classes that may
 * appear as its content. These are containers, images, notes, numberings, paragraphs, tables,
 * container parts, container part references and selectors, and nested ContainerExtensionDef
 * elements. The parent type appears three times, as the builder cast, the reported class and the
 * instanceof check, and these must stay in agreement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtension;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ContainerExtensionDeserializer extends ExtensionDeserializer<ContainerExtension, ContainerExtension.Builder>
{
	// Factory class
	// ---------------------------------------------------------------------------------------------

	public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerExtension>
	{

		@Override
		public ContainerExtensionDeserializer createDeserializer()
		{
			return new ContainerExtensionDeserializer();
		}
	}


	// Constructor
	// ---------------------------------------------------------------------------------------------

	public ContainerExtensionDeserializer()
	{
		super("ContainerExtension");
	}


	// Deserializer overrides
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void initChildElementProcessors()
	{
		// Calling super first keeps the processors that ExtensionDeserializer registers. Each line
		// below pairs a serialized element name with the class its content is read as, so a new
		// kind of content needs both its name and its class added here.
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<>("Container", Container.class));
		registerChildElementProcessor(new ChildElementProcessor<>("ContainerExtensionDef", ContainerExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("Image", Image.class));
		registerChildElementProcessor(new ChildElementProcessor<>("Note", Note.class));
		registerChildElementProcessor(new ChildElementProcessor<>("Numbering", Numbering.class));
		registerChildElementProcessor(new ChildElementProcessor<>("Par", Par.class));
		registerChildElementProcessor(new ChildElementProcessor<>("ContainerPart", ContainerPart.class));
		registerChildElementProcessor(new ChildElementProcessor<>("ContainerPartRef", ContainerPartRef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("ContainerPartSelector", ContainerPartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor<>("Table", Table.class));
	}

	@Override
	protected ContainerExtension.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for a parent that is not a PartRef, the same case in
		// which checkParentObject returns false.
		return ContainerExtension.builder((PartRef) parent);
	}

	@Override
	protected Class<?> getParentObjectClass()
	{
		return PartRef.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof PartRef;
	}

}
