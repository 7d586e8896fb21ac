/*
 * Rebuilds an EndnoteContainer under any ContainerParent by passing each recognised child element
 * to an EndnoteContainer builder. The cast in createBuilder depends on the ContainerParent type
 * that checkParentObject and getParentObjectClass report. Only the style has a dedicated setter.
 * Paragraphs, tables, images, notes, numberings, nested containers, container extensions, and
 * container parts, references and selectors use the default processor handling. The list matches
 * FootnoteContainerDeserializer in everything but the container and style types.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer implementation for EndnoteContainer.
 */
public class EndnoteContainerDeserializer extends
	NonLeafContentElementDeserializer<EndnoteContainer, EndnoteContainer.Builder>
{
	public EndnoteContainerDeserializer()
	{
		super("EndnoteContainer");
	}

	@Override
	protected EndnoteContainer.Builder createBuilder(Object parentObj)
	{
		// A parent that checkParentObject would reject fails this cast with ClassCastException.
		return EndnoteContainer.builder((ContainerParent)parentObj);
	}

	@SuppressWarnings("unchecked")
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<EndnoteContainerStyle>("Style",
			EndnoteContainerStyle.class)
		{
			public void processDeserializedChild(EndnoteContainerStyle child) throws SerializationException
			{
				// Here the "Style" element is typed as EndnoteContainerStyle. Each deserializer
				// gives that same element name its own style class, so the name alone does not fix
				// the type.
				mBuilder.setStyle(child);
			}
		});
		// These are raw-typed processors with no override, hence the unchecked suppression. Each
		// of these child kinds relies on the default processDeserializedChild.
		registerChildElementProcessor(new ChildElementProcessor("Container", Container.class));
		registerChildElementProcessor(new ChildElementProcessor("ContainerExtensionDef", ContainerExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor("Image", Image.class));
		registerChildElementProcessor(new ChildElementProcessor("Note", Note.class));
		registerChildElementProcessor(new ChildElementProcessor("Numbering", Numbering.class));
		registerChildElementProcessor(new ChildElementProcessor("Par", Par.class));
		registerChildElementProcessor(new ChildElementProcessor("ContainerPart", ContainerPart.class));
		registerChildElementProcessor(new ChildElementProcessor("ContainerPartRef", ContainerPartRef.class));
		registerChildElementProcessor(new ChildElementProcessor("ContainerPartSelector", ContainerPartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor("Table", Table.class));
	}

	protected boolean checkParentObject(Object parentObj)
	{
		return parentObj instanceof ContainerParent;
	}

	protected Class<?> getParentObjectClass()
	{
		return ContainerParent.class;
	}

	/**
	 * Factory that is used to create deserializers for endnote containers.
	 * 
	 * @see EndnoteContainer
	 */
	public static class Factory implements DeserializerFactory<EndnoteContainer>
	{
		@Override
		public EndnoteContainerDeserializer createDeserializer()
		{
			return new EndnoteContainerDeserializer();
		}
	}
}
