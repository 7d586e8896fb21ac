/*
 * Deserializes a DocumentExtension whose builder is made from a PartRef parent, the same parent
 * type the container, paragraph and row extensions use. Besides the inherited children, it accepts
 * six kinds of document-level content: sections, attachment sections, document parts, document
 * part references and selectors, and nested DocumentExtensionDef elements. The cast, the reported
 * class and the instanceof check all name PartRef and must change together.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtension;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class DocumentExtensionDeserializer extends ExtensionDeserializer<DocumentExtension, DocumentExtension.Builder>
{
	// Factory class
	// ---------------------------------------------------------------------------------------------

	public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentExtension>
	{

		@Override
		public DocumentExtensionDeserializer createDeserializer()
		{
			return new DocumentExtensionDeserializer();
		}
	}

	// Constructor
	// ---------------------------------------------------------------------------------------------

	public DocumentExtensionDeserializer()
	{
		super("DocumentExtension");
	}

	// ExtensionDeserializer overrides
	// ---------------------------------------------------------------------------------------------


	@Override
	protected void initChildElementProcessors()
	{
		// super runs first so the processors inherited from ExtensionDeserializer stay registered.
		// Each following line ties one element name to the class its content is read as, so names
		// and classes must match what the serializer writes.
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<>("AttachmentSection", AttachmentSection.class));
		registerChildElementProcessor(new ChildElementProcessor<>("DocumentExtensionDef", DocumentExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("DocumentPart", DocumentPart.class));
		registerChildElementProcessor(new ChildElementProcessor<>("DocumentPartRef", DocumentPartRef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("DocumentPartSelector", DocumentPartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor<>("Section", Section.class));
	}

	@Override
	protected DocumentExtension.Builder createBuilder(Object parent)
	{
		// The cast throws ClassCastException for a non-PartRef parent, which checkParentObject
		// reports as false.
		return DocumentExtension.builder((PartRef) parent);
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
