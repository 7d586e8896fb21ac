/*
 * Rebuilds a Document from its serialized element by creating a Document builder under a RootPart
 * parent and passing each recognised child element to it. The cast in createBuilder relies on the
 * same RootPart type that checkParentObject accepts and getParentObjectClass reports. Inline
 * output settings, the settings reference and the style each have their own builder setter. The
 * part, section, attachment and extension kinds use the default processor handling. The element
 * names match those written by DocumentSerializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.dom.style.DocumentStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer implementation for Document.
 */
public class DocumentDeserializer extends NonLeafContentElementDeserializer<Document, Document.Builder>
{
	public DocumentDeserializer()
	{
		// DocumentSerializer passes the same element name to its base class, so both directions
		// agree on the element they handle.
		super("Document");
	}

	@Override
	protected Document.Builder createBuilder(Object parentObj)
	{
		// Any parent that is not a RootPart fails this cast with ClassCastException; that is
		// exactly the case checkParentObject reports as false.
		return Document.builder((RootPart)parentObj);
	}

	@SuppressWarnings("unchecked")
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<OutputSettings>("OutputSettings", OutputSettings.class)
		{
			public void processDeserializedChild(OutputSettings child) throws SerializationException
			{
				// Inline settings and a settings reference arrive as separate elements with
				// separate setters, so a document may carry either form.
				mBuilder.setOutputSettingsInline(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<OutputSettingsRef>("OutputSettingsRef",
			OutputSettingsRef.class)
		{
			public void processDeserializedChild(OutputSettingsRef child) throws SerializationException
			{
				mBuilder.setOutputSettingsRef(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<DocumentStyle>("Style", DocumentStyle.class)
		{
			public void processDeserializedChild(DocumentStyle child) throws SerializationException
			{
				mBuilder.setStyle(child);
			}
		});
		// These processors override nothing, so each of these child kinds gets the default
		// processDeserializedChild of ChildElementProcessor; their raw type is why the method
		// suppresses unchecked warnings.
		registerChildElementProcessor(new ChildElementProcessor("AttachmentSection", AttachmentSection.class));
		registerChildElementProcessor(new ChildElementProcessor("DocumentExtensionDef", DocumentExtensionDef.class));
		registerChildElementProcessor(new ChildElementProcessor("DocumentPart", DocumentPart.class));
		registerChildElementProcessor(new ChildElementProcessor("DocumentPartRef", DocumentPartRef.class));
		registerChildElementProcessor(new ChildElementProcessor("DocumentPartSelector", DocumentPartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor("Section", Section.class));
	}

	protected boolean checkParentObject(Object parentObj)
	{
		return parentObj instanceof RootPart;
	}

	protected Class<?> getParentObjectClass()
	{
		return RootPart.class;
	}

	/**
	 * Factory that is used to create deserializers for documents.
	 * 
	 * @see Document
	 */
	public static class Factory implements DeserializerFactory<Document>
	{
		@Override
		public DocumentDeserializer createDeserializer()
		{
			return new DocumentDeserializer();
		}
	}
}
