/*
 * Rebuilds a FootnoteContainer under any ContainerParent by feeding recognised child elements to a
 * FootnoteContainer builder. createBuilder casts the parent to ContainerParent, the type that
 * checkParentObject tests and getParentObjectClass returns. The "Style" child goes to a dedicated
 * setter. Paragraphs, tables, images, notes, numberings, nested containers, container extensions,
 * and container parts, references and selectors use the default processor handling. Apart from the
 * container and style types, the registered names are identical to those in
 * EndnoteContainerDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer implementation for FootnoteContainer.
 */
public class FootnoteContainerDeserializer extends
	NonLeafContentElementDeserializer<FootnoteContainer, FootnoteContainer.Builder>
{
	public FootnoteContainerDeserializer()
	{
		super("FootnoteContainer");
	}

	@Override
	protected FootnoteContainer.Builder createBuilder(Object parentObj)
	{
		// Throws ClassCastException for any parent that is not a ContainerParent, the case
		// checkParentObject rejects.
		return FootnoteContainer.builder((ContainerParent)parentObj);
	}

	@SuppressWarnings("unchecked")
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<FootnoteContainerStyle>("Style",
			FootnoteContainerStyle.class)
		{
			public void processDeserializedChild(FootnoteContainerStyle child) throws SerializationException
			{
				// The style is read as a FootnoteContainerStyle, which keeps footnote and endnote
				// styles distinct even though both use the element name "Style".
				mBuilder.setStyle(child);
			}
		});
		// These processors use raw types and keep the default processDeserializedChild, which is
		// why the method suppresses unchecked warnings.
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
	 * Factory that is used to create deserializers for footnote containers.
	 * 
	 * @see FootnoteContainer
	 */
	public static class Factory implements DeserializerFactory<FootnoteContainer>
	{
		@Override
		public FootnoteContainerDeserializer createDeserializer()
		{
			return new FootnoteContainerDeserializer();
		}
	}
}
