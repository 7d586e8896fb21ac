/*
 * Rebuilds a StyleCollection from its serialized element by registering one child processor per
 * element name: one for a Constants element and one for each of 27 style element types. The
 * Constants child is stored with setProp under the key Constants. Every style child, whatever its
 * concrete type, goes through addProp under the shared key Children. After the children are read,
 * createDeserializedObject fetches both keys and passes them to the StyleCollection constructor.
 * The names registered here must match what StyleCollectionSerializer writes, because this class
 * maps no other element name to either key.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.DocumentStyle;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Its only working state is what the inherited setProp, addProp and getProp calls hold between
 * reading child elements and building the result.
 */
public class StyleCollectionDeserializer extends AbstractPropDeserializer<StyleCollection>
{
	/**
	 * Returns a fresh deserializer on every call, so each deserialization collects its own
	 * Constants and Children instead of adding to another run's values.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<StyleCollection>
	{
		@Override
		public StyleCollectionDeserializer createDeserializer()
		{
			return new StyleCollectionDeserializer();
		}
	}

	/**
	 * StyleCollection is the element name this deserializer is bound to, and it is the same name
	 * StyleCollectionSerializer passes to its base constructor.
	 */
	public StyleCollectionDeserializer()
	{
		super("StyleCollection");
	}

	@Override
	protected void initChildElementProcessors()
	{
		// Calling the base version first keeps the processors the parent class registers before
		// the ones below are added. Leaving it out would drop that inherited handling.
		super.initChildElementProcessors();
		// Constants is the only child stored with setProp. Its value becomes the second
		// constructor argument in createDeserializedObject.
		registerChildElementProcessor(new ChildElementProcessor<Constants>("Constants", Constants.class)
		{
			@Override
			public void processDeserializedChild(Constants child) throws SerializationException
			{
				setProp("Constants", child);
			}
		});
		// From here to the end of the method, each registration binds an element name to its style
		// class and appends the deserialized object to Children. To support another style type,
		// add a block of the same shape plus its import. Without one, this class does not map that
		// element to Children.
		registerChildElementProcessor(new ChildElementProcessor<AttachmentSectionStyle>(
			"AttachmentSectionStyle", AttachmentSectionStyle.class)
		{
			@Override
			public void processDeserializedChild(AttachmentSectionStyle child) throws SerializationException
			{
				// Every style type shares the single Children key, so the collection receives one
				// mixed sequence of styles. This class does not group them by type.
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<CellStyle>("CellStyle", CellStyle.class)
		{
			@Override
			public void processDeserializedChild(CellStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<ColumnStyle>("ColumnStyle", ColumnStyle.class)
		{
			@Override
			public void processDeserializedChild(ColumnStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<ContainerStyle>("ContainerStyle", ContainerStyle.class)
		{
			@Override
			public void processDeserializedChild(ContainerStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<DocumentStyle>("DocumentStyle", DocumentStyle.class)
		{
			@Override
			public void processDeserializedChild(DocumentStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<EndnoteContainerStyle>("EndnoteContainerStyle", EndnoteContainerStyle.class)
		{
			@Override
			public void processDeserializedChild(EndnoteContainerStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<FootnoteContainerStyle>("FootnoteContainerStyle", FootnoteContainerStyle.class)
		{
			@Override
			public void processDeserializedChild(FootnoteContainerStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<ImageStyle>("ImageStyle", ImageStyle.class)
		{
			@Override
			public void processDeserializedChild(ImageStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<InlineFieldStyle>("InlineFieldStyle", InlineFieldStyle.class)
		{
			@Override
			public void processDeserializedChild(InlineFieldStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<InlineImageStyle>("InlineImageStyle", InlineImageStyle.class)
		{
			@Override
			public void processDeserializedChild(InlineImageStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainerStyle>("InlineLabelContainerStyle", InlineLabelContainerStyle.class)
		{
			@Override
			public void processDeserializedChild(InlineLabelContainerStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<InlinePushButtonStyle>("InlinePushButtonStyle", InlinePushButtonStyle.class)
		{
			@Override
			public void processDeserializedChild(InlinePushButtonStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<InlineRadioButtonStyle>("InlineRadioButtonStyle", InlineRadioButtonStyle.class)
		{
			@Override
			public void processDeserializedChild(InlineRadioButtonStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<InlineSignatureStyle>("InlineSignatureStyle", InlineSignatureStyle.class)
		{
			@Override
			public void processDeserializedChild(InlineSignatureStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<NoteStyle>("NoteStyle", NoteStyle.class)
		{
			@Override
			public void processDeserializedChild(NoteStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<NumberingStyle>("NumberingStyle", NumberingStyle.class)
		{
			@Override
			public void processDeserializedChild(NumberingStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<OptionalContainerStyle>("OptionalContainerStyle", OptionalContainerStyle.class)
		{
			@Override
			public void processDeserializedChild(OptionalContainerStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<ParStyle>("ParStyle", ParStyle.class)
		{
			@Override
			public void processDeserializedChild(ParStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<PDFFormEventsStyle>("PDFFormEventsStyle", PDFFormEventsStyle.class)
		{
			@Override
			public void processDeserializedChild(PDFFormEventsStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<PDFRadioGroupStyle>("PDFRadioGroupStyle", PDFRadioGroupStyle.class)
		{
			@Override
			public void processDeserializedChild(PDFRadioGroupStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		// RowStyle is accepted here as a direct child of the collection, and
		// TableFooterStyleDeserializer also registers it inside a footer.
		registerChildElementProcessor(new ChildElementProcessor<RowStyle>("RowStyle", RowStyle.class)
		{
			@Override
			public void processDeserializedChild(RowStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<SectionStyle>("SectionStyle", SectionStyle.class)
		{
			@Override
			public void processDeserializedChild(SectionStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<SpanStyle>("SpanStyle", SpanStyle.class)
		{
			@Override
			public void processDeserializedChild(SpanStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<StaticContainerStyle>("StaticContainerStyle", StaticContainerStyle.class)
		{
			@Override
			public void processDeserializedChild(StaticContainerStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		// The object handed in is a complete TableFooterStyle, with its own variants and nested
		// elements already read. This processor only appends it to Children.
		registerChildElementProcessor(new ChildElementProcessor<TableFooterStyle>("TableFooterStyle", TableFooterStyle.class)
		{
			@Override
			public void processDeserializedChild(TableFooterStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<TableHeaderStyle>("TableHeaderStyle", TableHeaderStyle.class)
		{
			@Override
			public void processDeserializedChild(TableHeaderStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<TableStyle>("TableStyle", TableStyle.class)
		{
			@Override
			public void processDeserializedChild(TableStyle child) throws SerializationException
			{
				addProp("Children", child);
			}
		});
	}

	@Override
	protected StyleCollection createDeserializedObject()
	{
		// Children is cast to a raw Iterable because the mixed style objects collected by addProp
		// share no element type declared here. Constants is cast to its own class. For example,
		// input with one Constants element plus a ParStyle and a SpanStyle gives a Children value
		// holding those two styles, which is passed to the constructor together with the Constants
		// object.
		return new StyleCollection((Iterable) getProp("Children"), (Constants) getProp("Constants"));
	}
}
