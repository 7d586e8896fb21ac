/*
 * Reads a DocumentPart element into a DocumentPart through a builder created for its
 * DocumentElement parent. The superclass drives the read. This class adds the logicalDocument
 * attribute, sends inline or referenced output settings to the builder, and registers the element
 * names allowed as children. DocumentPart is one of those names, so parts can nest. It mirrors
 * DocumentPartSerializer, which writes the same element name, attribute and children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DocumentPartDeserializer extends PartDeserializer<DocumentPart, DocumentPart.Builder>
{

	public static class Factory implements DeserializerFactory<DocumentPart>
	{
		@Override
		public DocumentPartDeserializer createDeserializer()
		{
			return new DocumentPartDeserializer();
		}
	}

	public DocumentPartDeserializer()
	{
		super("DocumentPart");
	}


	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);
		// DocumentPartSerializer writes logicalDocument only when it is true, so false arrives as
		// a missing attribute, and BooleanConverter decides what that absence becomes.
		mBuilder.setLogicalDocument(new BooleanConverter().deconvert(input.getAttributeValue("logicalDocument")));
	}


	@Override
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();

		// Inline settings and a settings reference go to separate builder setters, matching the
		// two separate elements DocumentPartSerializer writes.
		registerChildElementProcessor(new ChildElementProcessor<OutputSettings>("OutputSettings", OutputSettings.class)
		{
			@Override
			public void processDeserializedChild(OutputSettings child) throws SerializationException
			{
				mBuilder.setOutputSettingsInline(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<OutputSettingsRef>("OutputSettingsRef",
			OutputSettingsRef.class)
		{
			@Override
			public void processDeserializedChild(OutputSettingsRef child) throws SerializationException
			{
				mBuilder.setOutputSettingsRef(child);
			}
		});

		// These child types override nothing, so ChildElementProcessor's own processing handles
		// them instead of a builder setter; each name must match the element name that child type
		// is written under.
		registerChildElementProcessor(new ChildElementProcessor("AttachmentSection", AttachmentSection.class));
		registerChildElementProcessor(new ChildElementProcessor("DocumentExtensionDef", DocumentExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor("DocumentPart", DocumentPart.class));
		registerChildElementProcessor(new ChildElementProcessor("DocumentPartRef", DocumentPartRef.class));
		registerChildElementProcessor(new ChildElementProcessor("DocumentPartSelector", DocumentPartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor("Section", Section.class));
	}

	@Override
	protected DocumentPart.Builder createBuilder(Object parent)
	{
		// The cast assumes parent is a DocumentElement, the type that getParentObjectClass and
		// checkParentObject name; any other parent makes this cast throw ClassCastException.
		return DocumentPart.builder((DocumentElement)parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return DocumentElement.class;
	}

	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof DocumentElement;
	}
}
